package com.zalletor.client.mixin;

import com.zalletor.client.flash.FlashTap;

import io.netty.channel.ChannelHandlerContext;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands each game packet the connection receives to {@link FlashTap}, which records it for Arc Flash. */
@Mixin(Connection.class)
public abstract class ConnectionMixin {

    @Inject(method = "channelRead0", at = @At("HEAD"))
    private void zalletor$tap(ChannelHandlerContext context, Packet<?> packet, CallbackInfo ci) {
        FlashTap.onPacket(packet);
    }
}
