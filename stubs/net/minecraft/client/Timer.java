// Stand-in for Minecraft's Timer: turns elapsed milliseconds into whole ticks and a partial tick.
package net.minecraft.client;

public class Timer {
    public float f_92518_;
    public float f_92519_;
    private long f_92520_;
    private final float f_92521_;

    public Timer(float ticksPerSecond, long now) {
        f_92521_ = 1000.0F / ticksPerSecond;
        f_92520_ = now;
    }

    /** The whole ticks passed since the last call; the rest stays as the partial tick. */
    public int m_92525_(long timeMillis) {
        f_92519_ = (timeMillis - f_92520_) / f_92521_;
        f_92520_ = timeMillis;
        f_92518_ += f_92519_;
        int ticks = (int) f_92518_;
        f_92518_ -= ticks;
        return ticks;
    }
}
