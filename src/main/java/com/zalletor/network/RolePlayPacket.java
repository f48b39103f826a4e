/*
 * Carries one player's clip playback from the server to each client. encode writes the eight
 * fields in a fixed order, and decode reads them back in that same order, rejects bad values and
 * caps the blend. handle queues a call that only runs on the client dist, where RolePlayClient
 * plays the clip.
 */
package com.zalletor.network;

import com.zalletor.client.baseline.RolePlayClient;
import com.zalletor.core.delivery.ClipDelivery;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a player played a role's clip, with its speed, loop,
 * blend and start tick. Each client plays it locally.
 */
public record RolePlayPacket(UUID player, String role, String hash,
                             boolean upper, float speed, boolean loop,
                             float blendSeconds, int startTick) {

    /**
     * The field order here must match decode exactly, and the 128 and 64 caps on role and hash
     * match its read limits.
     */
    public void encode(FriendlyByteBuf b) {
        b.m_130077_(player);
        b.m_130072_(role, 128);
        b.m_130072_(hash, 64);
        b.writeBoolean(upper);
        b.writeFloat(speed);
        b.writeBoolean(loop);
        b.writeFloat(blendSeconds);
        b.m_130130_(startTick);
    }

    public static RolePlayPacket decode(FriendlyByteBuf b) {
        UUID player = b.m_130259_();
        String role = b.m_130136_(128);
        String hash = b.m_130136_(64);
        boolean upper = b.readBoolean();
        float speed = b.readFloat();
        boolean loop = b.readBoolean();
        float blend = b.readFloat();
        int start = b.m_130242_();
        // An empty hash is accepted. A non-empty hash must pass ClipDelivery.isHash, and the role
        // must pass the ResourceLocation check.
        if (!ResourceLocation.m_135830_(role)
                || !hash.isEmpty() && !ClipDelivery.isHash(hash)) {
            throw new IllegalArgumentException("a role play names a role ID and a delivery hash");
        }
        // !(speed > 0) also rejects NaN, because NaN compares false: 0, -1 and NaN fail, 16
        // passes, and 16.5 fails. Blend only has to be finite, so a negative blend gets through.
        if (!(speed > 0) || speed > 16 || !Float.isFinite(blend) || start < 0) {
            throw new IllegalArgumentException("a role play's speed, blend and start are out of range");
        }
        // Only the top of the blend is capped: 25 becomes 10, and 3.5 stays 3.5.
        return new RolePlayPacket(player, role, hash, upper, speed, loop,
                Math.min(blend, 10f), start);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RolePlayClient.onRolePlay(this)));
        ctx.get().setPacketHandled(true);
    }
}
