// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: tab-list entries added or changed, with the actions that apply.
package net.minecraft.network.protocol.game;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.GameType;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    private final EnumSet<Action> actions;
    public final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) {
        this.actions = actions;
        this.entries = entries;
    }

    public ClientboundPlayerInfoUpdatePacket(FriendlyByteBuf buf) {
        actions = EnumSet.noneOf(Action.class);
        for (int n = buf.m_130242_(); n > 0; n--) actions.add(Action.values()[buf.readByte()]);
        entries = buf.readList(() -> new Entry(buf.m_130259_(), buf.m_130136_(16), GameType.values()[buf.readByte()], buf.m_130242_()));
    }

    /**
     * Every entry carries all four fields whatever the actions, while the game writes the actions
     * as a bit set and only the fields each action needs.
     */
    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeList(actions, a -> buf.writeByte(a.ordinal()));
        buf.writeList(entries, e -> {
            buf.m_130077_(e.profileId());
            buf.m_130072_(e.name(), 16);
            buf.writeByte(e.gameMode().ordinal());
            buf.m_130130_(e.latency());
        });
    }

    public EnumSet<Action> m_246097_() { return actions; }

    public enum Action { ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY }

    public record Entry(UUID profileId, String name, GameType gameMode, int latency) { }
}
