/*
 * Stand-in for Minecraft's client started through Fabric: calls every preLaunch entrypoint, then every client
 * entrypoint, then runs client ticks, 20 a second, each ending with Fabric API's END_CLIENT_TICK.
 * Arguments: <ticks> [battle.json ...]. Each battle file becomes Cobblemon's client battle for that many ticks,
 * one after another; then no battle is shown for as many ticks more.
 */
package net.minecraft.client.main;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.google.gson.Gson;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.client.MinecraftClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");

    public static void main(String[] args) throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("preLaunch", PreLaunchEntrypoint.class).forEach(PreLaunchEntrypoint::onPreLaunch);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        int ticks = Integer.parseInt(args[0]);
        MinecraftClient client = new MinecraftClient();
        for (int next = 1; next <= args.length; next++) {
            CobblemonClient.battle = next < args.length
                    ? new Gson().fromJson(Files.readString(Path.of(args[next])), ClientBattle.class) : null;
            LOG.info("Battle shown: {}, for {} ticks", next < args.length ? args[next] : "none", ticks);
            for (int tick = 0; tick < ticks; tick++) {
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                Thread.sleep(50);
            }
        }
        LOG.info("Stopping");
    }
}
