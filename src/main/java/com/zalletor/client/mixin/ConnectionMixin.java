package com.zalletor.client.mixin;

import com.zalletor.client.flash.FlashTap;

import io.netty.channel.ChannelHandlerContext;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each game packet the connection receives to {@link FlashTap}, which records it for Arc Flash.
 * Packets arrive on the network thread; the tap runs on the client thread, where the recorder collects.
 */
@Mixin(Connection.class)
public abstract class ConnectionMixin {

    /**
     * At HEAD, so each packet is queued for the tap before the connection handles it.
     */
    @Inject(method = "channelRead0", at = @At("HEAD"))
    private void zalletor$tap(ChannelHandlerContext context, Packet<?> packet, CallbackInfo ci) {
        // The tap runs later on the client thread, never on the network thread; it gets the packet
        // object as received.
        Minecraft.m_91087_().execute(() -> FlashTap.onPacket(packet));
    }
}
