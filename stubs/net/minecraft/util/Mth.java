// Stand-in for Minecraft's Mth: the math helpers the mod calls (lerps, floors, angle wrapping).
package net.minecraft.util;

public class Mth {
    public static double m_14139_(double delta, double from, double to) { return from + delta * (to - from); }

    /** Lerp between two angles in degrees, the short way round. */
    public static float m_14189_(float delta, float from, float to) { return from + delta * m_14177_(to - from); }

    public static int m_14143_(float value) { return (int) Math.floor(value); }

    public static float m_14177_(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double m_14175_(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
}
