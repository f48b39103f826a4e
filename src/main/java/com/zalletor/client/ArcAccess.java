package com.zalletor.client;

import com.zalletor.client.baseline.StageScreen;
import com.zalletor.client.flash.ArcFlashScreen;
import com.zalletor.client.flash.FlashRecorder;
import com.zalletor.client.flash.FlashReplay;
import com.zalletor.client.library.LibraryScreen;
import com.zalletor.client.screen.AnimationEditorScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Gates the Arc tools to creative mode.
 */
public final class ArcAccess {

    /** Shown when an Arc tool is refused. */
    public static final String DENIED = "§7[Arc] §fArc tools need creative mode";

    /**
     * No instances; every check goes through the static methods.
     */
    private ArcAccess() {}

    /**
     * True without a player, in creative, or while a Flash replay is active.
     */
    public static boolean allowed() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null
                || mc.f_91074_.m_7500_()
                // A running replay is allowed in any game mode.
                || FlashReplay.isActive();
    }

    /**
     * Checks access for an Arc action and tells the player, on the action bar,
     * when it is refused.
     */
    public static boolean check() {
        // A false result makes the caller drop the action; the command handlers turn it into a
        // return of 0.
        if (allowed()) return true;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237113_(DENIED), true);
        }
        return false;
    }

    /**
     * Outside creative, stops a running recording and closes any open Arc
     * screen.
     */
    public static void tick() {
        // While access holds this returns at once. Otherwise it runs on every call, but it only
        // messages the player on a call that actually stopped or closed something.
        if (allowed()) return;

        Minecraft mc = Minecraft.m_91087_();
        boolean closed = false;
        if (FlashRecorder.isRecording()) {
            FlashRecorder.stop(null);
            closed = true;
        }
        // Each check reads the current screen again, since closing one screen can leave another in
        // its place.
        if (mc.f_91080_ instanceof StageScreen stage) {
            stage.m_7379_();
        }
        if (mc.f_91080_ instanceof LibraryScreen library) {
            library.m_7379_();
            closed = true;
        }
        if (mc.f_91080_ instanceof AnimationEditorScreen editor) {
            editor.closeForGameMode();
            closed = true;
        } else if (mc.f_91080_ instanceof ArcFlashScreen) {
            // Arc Flash screens other than the editor are simply cleared, with no close hook of
            // their own.
            mc.m_91152_(null);
            closed = true;
        }
        if (closed && mc.f_91074_ != null) {
            // Tell the player why, in chat.
            mc.f_91074_.m_5661_(Component.m_237113_(DENIED), false);
        }
    }
}
