package com.zalletor.network;

import com.zalletor.client.ClientAnimationPacketHandler;
import com.zalletor.client.delivery.ClientDelivery;
import com.zalletor.client.flash.FlashRecorder;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.delivery.ClipDelivery;
import com.zalletor.core.runtime.AnimationLayer;
import com.zalletor.core.serialization.AnimationSerializer;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.forge.ForgePaths;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C packet to trigger animation playback on a player's model.
 *
 * Carries the saved-animation identifier — `asset_id` plus `content_hash` — never a serialized
 * clip, and the receiving side both resolves the id AND verifies the hash against what it loaded
 * before handing anything to the animation runtime. When the id does not resolve locally and a
 * delivery hash is attached, the clip is fetched by that hash instead.
 */
public class PlayAnimationPacket {

    private final UUID playerUUID;

    /**
     * Saved-animation identifier, verified against {@link #contentHash} on receipt. An id the
     * receiving filesystem doesn't contain, or one whose contents no longer match what the server
     * recorded, fails loudly rather than playing something else.
     */
    private final String assetId;
    private final String contentHash;

    private final long startTick; // tick at which playback should start
    private final float speed;
    private final boolean loop;

    /** Forwarded to the client play handler — a negative value means "use the runtime's own
     *  default". */
    private final float blendSeconds;

    /** Which layer this play was sent to. */
    private final AnimationLayer layer;

    /**
     * The content hash to fetch the clip's bytes by, else empty — in which case there is nothing
     * to fetch. Appended last and decoded with an {@code isReadable} guard, so a packet without
     * it is simply short here and ends "fetch nothing".
     */
    private final String deliveryHash;

    public PlayAnimationPacket(UUID playerUUID, AnimationClip clip, float speed, boolean loop, long startTick) {
        // Here -1 stands for "use the runtime's default blend".
        this(playerUUID, clip, speed, loop, startTick, -1f);
    }

    /** @param blendSeconds cross-fade duration into this clip; negative means use the runtime's default. */
    public PlayAnimationPacket(UUID playerUUID, AnimationClip clip, float speed, boolean loop, long startTick, float blendSeconds) {
        // Callers that give no layer play on BASE.
        this(playerUUID, clip, speed, loop, startTick, blendSeconds, AnimationLayer.BASE);
    }

    /** @param layer which layer this plays on. */
    public PlayAnimationPacket(UUID playerUUID, AnimationClip clip, float speed, boolean loop,
                               long startTick, float blendSeconds, AnimationLayer layer) {
        this.layer = layer;
        this.blendSeconds = blendSeconds;
        this.playerUUID = playerUUID;
        this.assetId = clip.getId();
        // The hash comes from serializing the clip. The receiver recomputes it the same way in
        // resolveVerified and compares the two strings exactly.
        this.contentHash = AnimationSerializer.toJson(clip).get("content_hash").getAsString();
        this.speed = speed;
        this.loop = loop;
        this.startTick = startTick;
        this.deliveryHash = ClipDelivery.deliveryHash(clip);
    }

    public PlayAnimationPacket(FriendlyByteBuf buf) {
        this.playerUUID = buf.m_130259_();
        this.assetId = buf.m_130136_(256);
        this.contentHash = buf.m_130136_(128);
        this.startTick = buf.readLong();
        this.speed = buf.readFloat();
        this.loop = buf.readBoolean();
        this.blendSeconds = buf.readFloat();
        // Written as ordinal and read back through fromId, so the two must map the same numbers.
        this.layer = AnimationLayer.fromId(buf.readByte());
        // `isReadable`, not a flag: a producer that never wrote the trailer leaves it absent,
        // and absence here is not an error.
        String tail = buf.isReadable() ? buf.m_130136_(64) : "";
        // A tail that is present but not a valid hash ends up as "fetch nothing".
        this.deliveryHash = ClipDelivery.isHash(tail) ? tail : "";
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(playerUUID);
        buf.m_130072_(assetId, 256);
        buf.m_130072_(contentHash, 128);
        buf.writeLong(startTick);
        buf.writeFloat(speed);
        buf.writeBoolean(loop);
        buf.writeFloat(blendSeconds);
        // Unlike GraphControlPacket, there is no null guard here, so layer must be non-null.
        buf.writeByte(layer.ordinal());
        // The trailer must stay last. Fields added after it would be misread as the trailer by
        // decode.
        buf.m_130072_(deliveryHash, 64);
    }

    /**
     * @return the hash to fetch this clip's bytes by, or empty when there is nothing to fetch
     */
    public String deliveryHash() { return deliveryHash; }

    /** @return the layer this was sent to. */
    public AnimationLayer layer() { return layer; }

    /** @return the cross-fade in seconds; negative means use the runtime's own default. */
    public float blendSeconds() { return blendSeconds; }

    public static PlayAnimationPacket decode(FriendlyByteBuf buf) {
        return new PlayAnimationPacket(buf);
    }

    /**
     * Resolve and content-hash-verify an animation id received over PlayAnimation/PlayAdditive.
     * @return the loaded clip, or null if the id does not resolve to a file, or the file's
     * content no longer matches what the sender hashed
     */
    static AnimationClip resolveVerified(String assetId, String contentHash, String who) {
        return resolveVerified(assetId, contentHash, who, false);
    }

    /**
     * @param quiet true when the caller holds a delivery hash to fetch by; a missing file is then
     * expected and not logged.
     */
    static AnimationClip resolveVerified(String assetId, String contentHash, String who, boolean quiet) {
        // The id is resolved against this side's own animation directory, never against data in
        // the packet.
        AnimationClip clip = AnimationStorage.loadAnimation(assetId, ForgePaths.getAnimationDirectory());
        if (clip == null) {
            // Quiet only suppresses the log line. The caller still gets null and must fetch by
            // hash.
            if (quiet) return null;
            System.err.println("[Arc] " + who + ": asset \"" + assetId + "\" not found in "
                    + ForgePaths.getAnimationDirectory() + " — playback aborted, and the request "
                    + "names no delivery hash to fetch it by.");
            return null;
        }
        String actualHash;
        // A clip that fails to serialize is refused just as a hash mismatch is.
        try {
            actualHash = AnimationSerializer.toJson(clip).get("content_hash").getAsString();
        } catch (Exception e) {
            System.err.println("[Arc] " + who + ": failed to verify content_hash for asset \""
                    + assetId + "\": " + e);
            return null;
        }
        // This is an exact string comparison. Any difference in the file's content or the hash
        // format aborts playback.
        if (!contentHash.equals(actualHash)) {
            System.err.println("[Arc] " + who + ": content_hash mismatch for asset \"" + assetId
                    + "\" — expected=" + contentHash + " actual=" + actualHash
                    + " — the file on disk no longer matches what was requested; playback aborted.");
            return null;
        }
        return clip;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The recorder is notified before the clip is resolved, so it sees requests that later
            // fail.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FlashRecorder.onArcRequest(this));
            applyHere();
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Apply on whichever side this lands. Resolves the id → clip on the receiving node's own
     * filesystem and content-hash-verifies it against {@link #contentHash} before scheduling
     * playback on the client; if that fails and a delivery hash is present, playback waits for
     * the delivered clip instead.
     */
    public void applyHere() {
        final AnimationClip clip = resolveVerified(assetId, contentHash, "PlayAnimationPacket",
                !deliveryHash.isEmpty());
        if (clip == null) {
            // With no delivery hash a missing clip plays nothing. Unlike the additive one-shot, a
            // delivered clip plays however late it arrives.
            if (!deliveryHash.isEmpty()) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientDelivery.whenAvailable(deliveryHash, delivered ->
                                ClientAnimationPacketHandler.handlePlay(playerUUID, delivered, speed,
                                        loop, startTick, blendSeconds, layer)));
            }
            return;
        }
        // Playback is scheduled on the client only.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientAnimationPacketHandler.handlePlay(playerUUID, clip, speed, loop, startTick, blendSeconds, layer));
    }
}
