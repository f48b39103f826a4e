/*
 * Stops one animation layer on a player through AnimationRuntimeManager, with an optional fade.
 * handle queues work that on the client dist first passes the packet to
 * FlashRecorder.onArcRequest, then runs applyHere on either side.
 */
package com.zalletor.network;

import com.zalletor.client.flash.FlashRecorder;
import com.zalletor.core.runtime.AnimationLayer;
import com.zalletor.core.runtime.AnimationRuntimeManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Stop a layer for a player, with an optional custom fade. */
public class StopAnimationPacket {

    private final UUID playerUUID;
    private final AnimationLayer layer;
    private final float fadeSeconds;

    public StopAnimationPacket(UUID playerUUID) {
        // The one-argument form targets the BASE layer with a fade of -1.
        this(playerUUID, AnimationLayer.BASE, -1f);
    }

    public StopAnimationPacket(UUID playerUUID, AnimationLayer layer, float fadeSeconds) {
        this.playerUUID = playerUUID;
        this.layer = layer;
        this.fadeSeconds = fadeSeconds;
    }

    public StopAnimationPacket(FriendlyByteBuf buf) {
        this.playerUUID = buf.m_130259_();
        // The layer travels as its ordinal in one byte and is rebuilt by AnimationLayer.fromId, so
        // the enum's order is part of the wire format.
        this.layer = AnimationLayer.fromId(buf.readByte());
        this.fadeSeconds = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(playerUUID);
        buf.writeByte(layer.ordinal());
        buf.writeFloat(fadeSeconds);
    }

    public AnimationLayer layer() {
        return layer;
    }

    public float fadeSeconds() {
        return fadeSeconds;
    }

    public static StopAnimationPacket decode(FriendlyByteBuf buf) {
        return new StopAnimationPacket(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FlashRecorder.onArcRequest(this));
            applyHere();
        });
        ctx.get().setPacketHandled(true);
    }

    public void applyHere() {
        // The fade is passed as it is, with no conversion. A negative value such as -1 reaches
        // stopAnimation unchanged.
        AnimationRuntimeManager.getInstance().stopAnimation(playerUUID, layer, fadeSeconds);
    }
}
