// Stand-in for Minecraft's Screenshot: nothing is drawn here, so no image is saved; the callback is told so.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> message) {
        message.accept(Component.m_237113_("No screenshot: nothing is drawn (" + name + ")"));
    }
}
