// Stand-in for Minecraft's PathPackResources: a resource pack read from a folder (assets/<namespace>/<path>).
package net.minecraft.server.packs;

import java.nio.file.Path;

public class PathPackResources {
    public final String name;
    public final Path root;
    public final boolean builtin;

    public PathPackResources(String name, Path root, boolean builtin) {
        this.name = name;
        this.root = root;
        this.builtin = builtin;
    }
}
