// Stand-in for Minecraft's ClientLevel: the level the client shows, with its connection.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection) { this.connection = connection; }

    public void m_104627_(int id, Entity entity) { entities.put(id, entity); }

    public void m_104630_(int id, AbstractClientPlayer player) { entities.put(id, player); }

    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity e = entities.remove(id);
        if (e != null) e.setRemoved(reason);
    }

    public Iterable<Entity> m_104735_() { return new ArrayList<>(entities.values()); }

    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    /** Ticks the entities. */
    public void m_104804_() {
        // Every live entity ticks on its own, passengers included; Minecraft's ClientLevel skips
        // passengers here and ticks them through their vehicle.
        for (Entity e : new ArrayList<>(entities.values())) if (!e.m_213877_()) e.m_8119_();
    }

    /** Leaves the level: the connection closes. */
    public void m_7462_() {
        if (connection != null) connection.m_104910_().disconnect("left the level");
    }
}
