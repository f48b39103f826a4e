// Stand-in for Minecraft's Pack: a resource pack entry: its id, title, type, position and how to open it.
package net.minecraft.server.packs.repository;

import java.nio.file.Files;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;

public class Pack {
    public final String id;
    public final Component title;
    public final boolean required;
    public final PackType type;
    public final Position position;
    private final ResourcesSupplier resources;

    private Pack(String id, Component title, boolean required, ResourcesSupplier resources, PackType type, Position position) {
        this.id = id;
        this.title = title;
        this.required = required;
        this.resources = resources;
        this.type = type;
        this.position = position;
    }

    /** The pack, or null when it has no pack.mcmeta. */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 PackType type, Position position, PackSource source) {
        PathPackResources opened = resources.open(id);
        // This stub only checks that pack.mcmeta exists and drops the source, unlike Minecraft,
        // which reads the pack's metadata and keeps its source.
        if (!Files.isRegularFile(opened.root.resolve("pack.mcmeta"))) return null;
        return new Pack(id, title, required, resources, type, position);
    }

    /** Host-side. */
    public PathPackResources open() { return resources.open(id); }

    @FunctionalInterface
    public interface ResourcesSupplier {
        PathPackResources open(String name);
    }

    public enum Position { TOP, BOTTOM }
}
