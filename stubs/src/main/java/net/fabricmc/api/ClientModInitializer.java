/* Stand-in for Fabric's client entrypoint: called once the client starts. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
