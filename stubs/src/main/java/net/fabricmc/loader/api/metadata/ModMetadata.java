/* Stand-in for Fabric Loader's ModMetadata: only what the mods call. */
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    Version getVersion();
}
