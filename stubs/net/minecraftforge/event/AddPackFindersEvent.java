// Stand-in for Forge's AddPackFindersEvent: posted on the mod bus while a pack repository is built,
// for one pack type; the sources added here are kept for the repository to ask.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraftforge.eventbus.api.Event;

public class AddPackFindersEvent extends Event {
    private final PackType packType;
    private final List<RepositorySource> sources = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) { this.packType = packType; }

    public PackType getPackType() { return packType; }

    public void addRepositorySource(RepositorySource source) { sources.add(source); }

    public List<RepositorySource> getSources() { return sources; }
}
