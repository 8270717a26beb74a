// Stand-in for Fabric Loader (stubs/, see README): the `client` entrypoint.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
