package com.zalletor.network;

import com.zalletor.client.ArcServerStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C: the server's policy and the role ids it names.
 *
 * <p>Handed to {@code ArcServerStatus} on the client only; role ids that are not valid resource
 * locations are dropped on decode.</p>
 */
public record HelloPacket(ServerPolicy policy, List<String> roles) {

    /** The largest role count the decoder accepts. */
    static final int MAX_ROLES = 256;

    /** Copies the roles so the record holds an immutable list. */
    public HelloPacket {
        // List.copyOf throws on a null list or a null element, so neither can reach the record.
        roles = List.copyOf(roles);
    }

    public void encode(FriendlyByteBuf buf) {
        policy.write(buf);
        buf.m_130130_(roles.size());
        // The 128-character bound matches the one decode reads with.
        for (String role : roles) buf.m_130072_(role, 128);
    }

    /**
     * Rejects a role count outside {@code [0, MAX_ROLES]} before allocating anything for it.
     */
    public static HelloPacket decode(FriendlyByteBuf buf) {
        ServerPolicy policy = ServerPolicy.read(buf);
        int n = buf.m_130242_();
        // The count is checked before the ArrayList is sized by it, so a huge count is rejected
        // without preallocating.
        if (n < 0 || n > MAX_ROLES) {
            throw new IllegalArgumentException("Hello names " + n + " roles");
        }
        List<String> roles = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String id = buf.m_130136_(128);
            // Invalid ids are skipped without a log line, so the list can be shorter than n.
            if (ResourceLocation.m_135830_(id)) roles.add(id);
        }
        return new HelloPacket(policy, Collections.unmodifiableList(roles));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Registered to run on the network thread. The work is queued and runs only on the client.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ArcServerStatus.onHello(this)));
        ctx.get().setPacketHandled(true);
    }
}
