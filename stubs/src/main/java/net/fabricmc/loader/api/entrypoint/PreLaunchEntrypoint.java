/* Stand-in for Fabric Loader's pre-launch entrypoint: called before the game starts. */
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
