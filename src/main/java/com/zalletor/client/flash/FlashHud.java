/*
 * Draws the recording badge at the top left while FlashRecorder reports recording: elapsed and
 * maximum time as m:ss on a backdrop, scaled down, beside a red dot that blinks.
 */
package com.zalletor.client.flash;

import com.zalletor.client.screen.theme.Tokens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * The recording indicator: a blinking red dot beside a timer while recording.
 */
public final class FlashHud {

    private FlashHud() {}

    private static final float HUD_SCALE = 0.6F;

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        if (!FlashRecorder.isRecording()) return;
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;

        int ticks = FlashRecorder.ticks();
        String text = clock(ticks) + " / " + clock(FlashRecorder.MAX_TICKS);

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(4, 4, 0);
        g.m_280168_().m_85841_(HUD_SCALE, HUD_SCALE, 1);

        // The backdrop spans the 9-pixel text offset, the text itself and 3 more pixels.
        int bgW = 9 + font.m_92895_(text) + 3;
        g.m_280509_(-3, -2, bgW, font.f_92710_, Tokens.HUD_BACKDROP);

        // Wall-clock time counted in 500 ms halves: the dot shows for one half-second and hides
        // for the next.
        boolean blinkOn = (System.currentTimeMillis() / 500) % 2 == 0;
        if (blinkOn) {
            g.m_280509_(1, 1, 5, 6, 0xFFFF3333);
            g.m_280509_(0, 2, 6, 5, 0xFFFF3333);
        }

        g.m_280056_(font, text, 9, 0, 0xFFE6E6EA, false);
        g.m_280168_().m_85849_();
    }

    /** Tick count to {@code m:ss}. */
    public static String clock(int ticks) {
        // Assumes 20 ticks a second and drops the partial second; for example, 1234 ticks is 61 s,
        // which gives 1:01.
        int s = ticks / 20;
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }
}
