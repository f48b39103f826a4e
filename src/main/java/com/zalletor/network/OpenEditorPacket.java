/*
 * Carries no data: encode writes nothing and decode returns a new instance. handle queues the work
 * onto the main thread, where DistExecutor opens the editor only on the client side, then marks
 * the packet handled.
 */
package com.zalletor.network;

import com.zalletor.client.ZalleTorClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: open the animation editor. Carries nothing. */
public class OpenEditorPacket {

    public void encode(FriendlyByteBuf buf) {
    }

    public static OpenEditorPacket decode(FriendlyByteBuf buf) {
        return new OpenEditorPacket();
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ZalleTorClient::openEditorScreen));
        ctx.get().setPacketHandled(true);
    }
}
