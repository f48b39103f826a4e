package com.zalletor.core.delivery;

/**
 * One player's clip uploads: so many offers a minute, and none at all for the rest of the session
 * once they have sent too many broken ones.
 */
public final class UploadGate {

    /** Broken uploads a player may send before their uploads stop. */
    private static final int MALFORMED_LIMIT = 5;

    private final RateWindow offers;
    private int malformed;

    public UploadGate(int uploadsPerMinute) {
        this.offers = new RateWindow(uploadsPerMinute, 60_000L);
    }

    /** Null when the offer may go ahead, otherwise why not. */
    public ClipDelivery.Reason admitOffer(long nowMillis) {
        // A blocked player gets BLOCKED, not RATE, and does not use up a permit.
        if (blocked()) return ClipDelivery.Reason.BLOCKED;
        return offers.tryAcquire(nowMillis) ? null : ClipDelivery.Reason.RATE;
    }

    /** Whether this player's uploads have stopped. */
    public boolean blocked() {
        // Nothing lowers the count, so once blocked the player stays blocked for the life of this
        // gate.
        return malformed >= MALFORMED_LIMIT;
    }

    /**
     * Notes a refused upload. Broken bytes count against the player; refusals for policy, size or
     * rate do not. The count runs for the session, so {@code nowMillis} does not age it.
     *
     * @return true at the moment this refusal stops the player's uploads
     */
    public boolean noteRefusal(ClipDelivery.Reason reason, long nowMillis) {
        if (reason != ClipDelivery.Reason.HASH && reason != ClipDelivery.Reason.PARSE
                && reason != ClipDelivery.Reason.CHUNKS) {
            return false;
        }
        // Uses ==, so true is returned once, on the fifth broken upload. Later ones keep counting
        // but return false.
        return ++malformed == MALFORMED_LIMIT;
    }
}
