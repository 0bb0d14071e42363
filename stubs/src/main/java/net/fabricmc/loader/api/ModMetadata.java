// Stand-in for Fabric Loader's ModMetadata, not the real thing.
package net.fabricmc.loader.api;

public interface ModMetadata {
    Version getVersion();
}
