// Stand-in for Minecraft's InventoryScreen: only its entity preview draw, which draws nothing here.
package net.minecraft.client.gui.screens.inventory;

import org.joml.Quaternionf;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen extends net.minecraft.client.gui.screens.Screen {
    public InventoryScreen() { super(Component.m_237115_("container.crafting")); }

    public static void m_280432_(GuiGraphics g, int x, int y, int size, Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) { }
}
