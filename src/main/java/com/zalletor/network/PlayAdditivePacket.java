package com.zalletor.network;

import com.zalletor.client.delivery.ClientDelivery;
import com.zalletor.client.flash.FlashRecorder;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.delivery.ClipDelivery;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.OverlayMask;
import com.zalletor.core.serialization.AnimationSerializer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C packet to activate an additive overlay on a player, by saved asset.
 *
 * Uses the same {@code asset_id} + {@code content_hash} identity as {@link PlayAnimationPacket},
 * verified on receipt before anything plays.
 *
 * `slot`, `weight`, `mask`, `rate`, `loop` are sent exactly as the caller passed them and forwarded
 * to `PlayerAnimationController.playAdditive` unchanged.
 */
public class PlayAdditivePacket {

    private final UUID playerUUID;
    private final String slot;

    /** Saved-animation identifier, verified against {@link #contentHash} on receipt. */
    private final String assetId;
    private final String contentHash;
    private final float weight;
    private final OverlayMask mask;
    private final float rate;
    private final boolean loop;

    /** Forwarded to {@code playAdditive}; negative means the runtime's default. */
    private final float blendSeconds;

    /** Empty when no delivery hash is attached. Appended last, so a packet without it still
     *  decodes. */
    private final String deliveryHash;

    public PlayAdditivePacket(UUID playerUUID, String slot, AnimationClip clip, float weight,
                              OverlayMask mask, float rate, boolean loop, float blendSeconds) {
        this.playerUUID = playerUUID;
        this.slot = slot;
        this.assetId = clip.getId();
        // The hash comes from the clip's serialized JSON, the same way resolveVerified recomputes
        // it on receipt. Any change here must match there.
        this.contentHash = AnimationSerializer.toJson(clip).get("content_hash").getAsString();
        this.weight = weight;
        this.mask = mask;
        this.rate = rate;
        this.loop = loop;
        this.blendSeconds = blendSeconds;
        // Whatever deliveryHash returns here is what decode later checks with isHash.
        this.deliveryHash = ClipDelivery.deliveryHash(clip);
    }

    public PlayAdditivePacket(FriendlyByteBuf buf) {
        this.playerUUID = buf.m_130259_();
        // The 64, 256 and 128 bounds must match encode field for field, or every later field is
        // read out of step.
        this.slot = buf.m_130136_(64);
        this.assetId = buf.m_130136_(256);
        this.contentHash = buf.m_130136_(128);
        this.weight = buf.readFloat();
        // The mask byte indexes the enum by ordinal, so OverlayMask constants can only be
        // appended.
        this.mask = OverlayMask.values()[buf.readByte()];
        this.rate = buf.readFloat();
        this.loop = buf.readBoolean();
        this.blendSeconds = buf.readFloat();
        // The delivery hash is optional trailing data; a packet without it ends "fetch nothing".
        String tail = buf.isReadable() ? buf.m_130136_(64) : "";
        // A trailer that is present but not a valid hash is treated like a missing one.
        this.deliveryHash = ClipDelivery.isHash(tail) ? tail : "";
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(playerUUID);
        buf.m_130072_(slot, 64);
        buf.m_130072_(assetId, 256);
        buf.m_130072_(contentHash, 128);
        buf.writeFloat(weight);
        buf.writeByte(mask.ordinal());
        buf.writeFloat(rate);
        buf.writeBoolean(loop);
        buf.writeFloat(blendSeconds);
        // The trailer is always written, even when empty, and always last so decode can test for
        // it with isReadable.
        buf.m_130072_(deliveryHash, 64);
    }

    public static PlayAdditivePacket decode(FriendlyByteBuf buf) {
        return new PlayAdditivePacket(buf);
    }

    // === Accessors ===
    public String slot() { return slot; }
    public float weight() { return weight; }
    public OverlayMask mask() { return mask; }
    public boolean loop() { return loop; }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FlashRecorder.onArcRequest(this));
            applyHere();
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Apply on whichever side this lands. Resolves and verifies the clip like
     * {@link PlayAnimationPacket#applyHere()}, falling back to delivery by hash.
     */
    public void applyHere() {
        AnimationClip clip = PlayAnimationPacket.resolveVerified(assetId, contentHash,
                "PlayAdditivePacket", !deliveryHash.isEmpty());
        if (clip != null) {
            play(clip);
        } else if (!deliveryHash.isEmpty()) {
            // A looping additive plays whenever delivery completes; a one-shot is dropped if it
            // arrives more than a second after it was asked for.
            long asked = System.currentTimeMillis();
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientDelivery.whenAvailable(deliveryHash, delivered -> {
                        // For example, if asked at 10000 ms, a one-shot delivered at 10999 plays,
                        // and one delivered at 11000 does not.
                        if (loop || System.currentTimeMillis() - asked < 1000L) {
                            play(delivered);
                        }
                    }));
        }
    }

    private void play(AnimationClip clip) {
        AnimationRuntimeManager.getInstance().getController(playerUUID)
                .playAdditive(slot, clip, weight, mask, rate, loop,
                        blendSeconds < 0 ? null : blendSeconds);
    }
}
