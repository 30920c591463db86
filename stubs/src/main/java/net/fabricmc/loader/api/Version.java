/* Stand-in for Fabric Loader's Version: only what the mods call. */
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
