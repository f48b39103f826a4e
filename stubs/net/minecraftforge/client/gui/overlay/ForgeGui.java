// Stand-in for Forge's ForgeGui: the in-game HUD that draws the registered overlays.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public class ForgeGui {
    private final List<IGuiOverlay> overlays = new ArrayList<>();

    public List<IGuiOverlay> getOverlays() { return overlays; }

    /** Host: draws every overlay, in order. */
    public void render(GuiGraphics graphics, float partialTick, int width, int height) {
        for (IGuiOverlay o : overlays) o.render(this, graphics, partialTick, width, height);
    }
}
