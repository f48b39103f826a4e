package com.zalletor.core.flash;

/**
 * The replay's playhead: the tick shown, from 0 (the opening snapshot) to the recording's
 * length, and whether it is moving. It stops by itself at the end.
 */
public final class SceneClock {

    /**
     * What a seek has to apply: with {@code rewind} the world is rebuilt from tick 0 first;
     * then every tick from {@code from} to {@code to}, inclusive, {@code count} in all.
     */
    public record Seek(boolean rewind, int from, int to, int count) {
    }

    /**
     * Ticks run from 0 to length inclusive. advance() never returns 0 as a tick, so 0 can mean
     * "nothing to apply".
     */
    private final int length;
    private int tick = 0;
    private boolean playing = false;

    public SceneClock(int lengthTicks) {
        this.length = lengthTicks;
    }

    /** Once per tick: moves on one tick while playing and returns it, or 0 when nothing is to be applied. */
    public int advance() {
        if (!playing) return 0;
        // play() at the end (or a zero length) only stops the clock; there is no tick past the end
        // to apply.
        if (tick >= length) {
            playing = false;
            return 0;
        }
        tick++;
        // Stops on reaching the last tick but still returns it, so that tick is applied before the
        // next call returns 0.
        if (tick >= length) playing = false;
        return tick;
    }

    /** Moves the playhead to {@code target}, kept within the recording. */
    public Seek seek(int target) {
        // Clamped, so a seek of -3 lands on 0 and one past the end lands on length.
        int to = Math.max(0, Math.min(length, target));
        // Going back can't be undone tick by tick, so the world is replayed from the opening
        // snapshot. At tick 5, seek(3) gives rewind, ticks 1 to 3, count 3.
        boolean rewind = to < tick;
        int from = rewind ? 1 : tick + 1;
        tick = to;
        // Forward from 5 to 8 gives ticks 6 to 8, count 3. Seeking the current tick gives from =
        // to + 1, so count is 0.
        return new Seek(rewind, from, to, Math.max(0, to - from + 1));
    }

    /** How fast time passes in the replayed world: 1 while playing, 0 (held still) while paused. */
    public double effectiveRate() {
        return playing ? 1.0 : 0.0;
    }

    public int tick() { return tick; }

    public int length() { return length; }

    public boolean playing() { return playing; }

    public void play() { playing = true; }

    public void pause() { playing = false; }
}
