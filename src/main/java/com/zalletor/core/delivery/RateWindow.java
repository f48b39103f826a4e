package com.zalletor.core.delivery;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * At most so many permits in any window of time, counted over a sliding window.
 */
public final class RateWindow {

    private final int permits;
    private final long windowMillis;
    private final Deque<Long> taken = new ArrayDeque<>();

    public RateWindow(int permits, long windowMillis) {
        this.permits = permits;
        this.windowMillis = windowMillis;
    }

    /** Takes a permit if the window has one left; a refusal takes nothing. */
    public boolean tryAcquire(long nowMillis) {
        // A permit taken at t is free again at exactly t + windowMillis. With 3 permits and a
        // 60000 ms window, a fourth call at 59999 ms is refused and one at 60000 ms succeeds.
        while (!taken.isEmpty() && nowMillis - taken.peekFirst() >= windowMillis) {
            taken.pollFirst();
        }
        // A refusal records nothing, so refused attempts do not push later permits back.
        if (taken.size() >= permits) return false;
        taken.addLast(nowMillis);
        return true;
    }
}
