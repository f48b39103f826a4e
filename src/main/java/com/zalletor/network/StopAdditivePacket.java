/*
 * Stops one named additive slot on a player, or every additive slot when the slot is empty, with
 * an optional fade. handle queues work that first hands the packet to FlashRecorder on the client
 * dist only, then calls applyHere on whichever side received it.
 */
package com.zalletor.network;

import com.zalletor.client.flash.FlashRecorder;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.PlayerAnimationController;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Stop one additive slot (or all of them) on a player, optionally fading out. */
public class StopAdditivePacket {

    private final UUID playerUUID;
    private final String slot;
    private final float fadeSeconds;

    public StopAdditivePacket(UUID playerUUID, String slot, float fadeSeconds) {
        this.playerUUID = playerUUID;
        // Null becomes empty so that encode has a string to write. Empty means every slot.
        this.slot = slot == null ? "" : slot;
        this.fadeSeconds = fadeSeconds;
    }

    public StopAdditivePacket(FriendlyByteBuf buf) {
        this.playerUUID = buf.m_130259_();
        this.slot = buf.m_130136_(64);
        this.fadeSeconds = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(playerUUID);
        buf.m_130072_(slot, 64);
        buf.writeFloat(fadeSeconds);
    }

    public static StopAdditivePacket decode(FriendlyByteBuf buf) {
        return new StopAdditivePacket(buf);
    }

    public String slot() {
        return slot;
    }

    public float fadeSeconds() {
        return fadeSeconds;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FlashRecorder.onArcRequest(this));
            applyHere();
        });
        ctx.get().setPacketHandled(true);
    }

    public void applyHere() {
        PlayerAnimationController controller =
                AnimationRuntimeManager.getInstance().peekController(playerUUID);
        // If no controller is returned for this player, there is nothing to stop.
        if (controller == null) return;
        // Any negative fade, such as -1, is passed on as null. Zero and above pass unchanged, so
        // 0.5 stays 0.5.
        Float fade = fadeSeconds < 0f ? null : fadeSeconds;
        if (slot.isEmpty()) {
            controller.stopAllAdditive(fade);
        } else {
            controller.stopAdditive(slot, fade);
        }
    }
}
