// Stand-in for blaze3d's InputConstants: the keys held down, as plain state a runner sets.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    /** Host-side: key codes held down. */
    public static final Set<Integer> HELD = new HashSet<>();

    /**
     * Ignores window; reads HELD, not GLFW.
     */
    public static boolean m_84830_(long window, int key) { return HELD.contains(key); }

    /** Host-side. */
    public static boolean down(int key) { return HELD.contains(key); }

    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
