// Stand-in for Minecraft's MultiPackResourceManager: the resources of a list of folder packs, later packs on top.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PathPackResources;

public class MultiPackResourceManager implements ResourceManager {
    private final List<PathPackResources> packs;

    public MultiPackResourceManager(List<PathPackResources> packs) { this.packs = packs; }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String prefix, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (PathPackResources pack : packs) {
            // Always reads the assets folder straight from disk, whereas Minecraft's manager is
            // given a pack type that can select data instead.
            Path assets = pack.root.resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path ns : namespaces.filter(Files::isDirectory).toList()) {
                    Path base = ns.resolve(prefix);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path f : files.filter(Files::isRegularFile).toList()) {
                            String path = prefix + "/" + base.relativize(f).toString().replace('\\', '/');
                            if (!ResourceLocation.m_135830_(ns.getFileName() + ":" + path)) continue;
                            ResourceLocation id = new ResourceLocation(ns.getFileName().toString(), path);
                            if (filter.test(id)) out.put(id, new Resource(f));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }
}
