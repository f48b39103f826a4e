// Stand-in for Minecraft's ItemInHandRenderer: draws held items; nothing is drawn here.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
