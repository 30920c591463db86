/* Stand-in for Minecraft's client, as the tick events hand it on; the mods read nothing of it. */
package net.minecraft.client;

public final class MinecraftClient {
}
