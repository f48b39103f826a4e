/*
 * Screen that hosts ArcFlashPanel inside an inset rectangle and places a Back button below it,
 * which returns to the parent screen. It passes drawing, left clicks, scrolling, keys and
 * characters to the panel first, and lets the base Screen handle what the panel does not consume.
 * The panel's confirm requests become a ConfirmScreen that comes back to this screen, and its
 * messages become system toasts.
 */
package com.zalletor.client.flash;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The Arc Flash screen: the item list panel in one inset box, with a
 * Back button below it.
 */
public final class ArcFlashScreen extends Screen {

    private final Screen parent;
    private final ArcFlashPanel panel;

    public ArcFlashScreen(Screen parent) {
        super(Component.m_237113_("Arc Flash"));
        this.parent = parent;
        this.panel = new ArcFlashPanel(new ArcFlashPanel.Host() {
            @Override
            public void confirm(String title, String message, String confirmLabel, Runnable next) {
                // The dialog's callback shows this screen again before running the action, so
                // whatever the action shows or reports appears over this screen.
                ArcFlashScreen.this.f_96541_.m_91152_(new ConfirmScreen(yes -> {
                    ArcFlashScreen.this.f_96541_.m_91152_(ArcFlashScreen.this);
                    if (yes) next.run();
                }, Component.m_237113_(title),
                        Component.m_237113_(message),
                        Component.m_237113_(confirmLabel),
                        CommonComponents.f_130656_));
            }

            @Override
            public void message(String text) {
                // Each message becomes a system toast titled "Arc Flash".
                SystemToast.m_94855_(
                        ArcFlashScreen.this.f_96541_.m_91300_(),
                        SystemToast.SystemToastIds.WORLD_BACKUP,
                        Component.m_237113_("Arc Flash"),
                        Component.m_237113_(text));
            }
        });
    }

    /** One inset rectangle for the panel, used for drawing and input alike. */
    private int[] panelRect() {
        int margin = 16;
        // For example, a 480 by 270 screen gives {16, 16, 448, 212}, whose bottom at 228 leaves
        // room for the Back button at y 234.
        return new int[] { margin, margin, f_96543_ - margin * 2, f_96544_ - margin * 2 - 26 };
    }

    @Override
    protected void m_7856_() {
        // The list is re-read each time the screen is set up, which includes returning from a
        // confirm dialog or a resize.
        panel.refresh();
        m_142416_(Button.m_253074_(
                CommonComponents.f_130660_, b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 50, f_96544_ - 16 - 20, 100, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int[] r = panelRect();
        panel.render(g, f_96547_, mouseX, mouseY, r[0], r[1], r[2], r[3]);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int[] r = panelRect();
        // Only the left button reaches the panel; other buttons go straight to the base screen.
        if (button == 0 && panel.mouseClicked((int) mouseX, (int) mouseY, r[0], r[1], r[2], r[3])) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int[] r = panelRect();
        return panel.mouseScrolled((int) mouseX, (int) mouseY, delta, r[0], r[1], r[2], r[3])
                || super.m_6050_(mouseX, mouseY, delta);
    }

    // Keys and characters go to the panel first, so the rename field gets
    // them while it edits.

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return panel.keyPressed(keyCode) || super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return panel.charTyped(codePoint) || super.m_5534_(codePoint, modifiers);
    }

    @Override
    public void m_7379_() {
        // Both Back and closing the screen return to the screen this one was opened from.
        f_96541_.m_91152_(parent);
    }
}
