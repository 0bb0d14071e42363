// Stand-in for Fabric Loader's net.fabricmc.api.EnvType (not served by any registry here).
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
