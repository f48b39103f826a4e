// Stand-in for Forge's IModInfo: what a mod's mods.toml says of it (id, display name, version).
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** The version as written in mods.toml. */
    String getVersion();
}
