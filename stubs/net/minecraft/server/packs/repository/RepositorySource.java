// Stand-in for Minecraft's RepositorySource: a source of packs; asked for its packs when the pack repository is built.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> add);
}
