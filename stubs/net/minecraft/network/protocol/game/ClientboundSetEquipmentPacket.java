// Stand-in for Minecraft's ClientboundSetEquipmentPacket: what an entity wears and holds, slot by slot.
package net.minecraft.network.protocol.game;

import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) implements Packet<ClientGamePacketListener> {
    public ClientboundSetEquipmentPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readList(() -> {
            EquipmentSlot slot = EquipmentSlot.values()[buf.readByte()];
            ResourceLocation id = new ResourceLocation(buf.m_130136_(32767));
            int count = buf.m_130242_();
            Item item = Items.BY_ID.computeIfAbsent(id, Item::new);
            return Pair.of(slot, count == 0 ? ItemStack.EMPTY : new ItemStack(item, count));
        }));
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(entity);
        buf.writeList(slots, p -> {
            buf.writeByte(p.getFirst().ordinal());
            // Only the item's id and count are sent, unlike Minecraft, which writes the whole
            // stack including its tag.
            buf.m_130072_(p.getSecond().m_41720_().id.toString(), 32767);
            buf.m_130130_(p.getSecond().m_41619_() ? 0 : p.getSecond().count());
        });
    }
}
