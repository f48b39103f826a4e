/*
 * Keeps pending clip-share requests in a map keyed by a rising id, along with the tick at which
 * each sender last shared. offer admits a request only after the self-share, sender gap,
 * per-sender and per-recipient checks pass. answer, expire, recipientLeft and clear take requests
 * out and return them, so the caller can report what happened to each. Every time value is a tick
 * passed in by the caller; the book reads no clock of its own.
 */
package com.zalletor.core.share;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Pending "share a clip" requests, kept in memory only.
 */
public final class ShareBook {

    /** 20 minutes. */
    public static final long LIFETIME_TICKS = 24000L;
    /** Minimum gap between two shares from the same sender. */
    public static final long SENDER_GAP_TICKS = 200L;
    /** Most requests that may wait for one recipient. */
    public static final int RECIPIENT_LIMIT = 20;

    public enum Outcome {
        WAITING("is waiting for an answer"),
        ACCEPTED("accepted"),
        DECLINED("declined"),
        EXPIRED("didn't answer in time"),
        LEFT("left before answering"),
        FAILED("couldn't be sent"),
        RESTARTED("didn't answer before the server restarted");

        public final String words;

        Outcome(String words) {
            this.words = words;
        }

        /**
         * Maps an ordinal back to its constant. There are seven constants, so any id outside 0 to
         * 6, such as 7 or -1, gives FAILED instead of throwing.
         */
        public static Outcome fromId(int id) {
            Outcome[] all = values();
            return id >= 0 && id < all.length ? all[id] : FAILED;
        }
    }

    public record Request(long id, UUID from, String fromName, UUID to,
                          String toName, String hash, String clipName, float seconds,
                          boolean loop, long sentAt) {
        /**
         * With sentAt 1000 this gives 25000, the first tick at which expire removes the request.
         */
        public long expiresAt() {
            return sentAt + LIFETIME_TICKS;
        }
    }

    /**
     * Insertion order is kept, so iteration and every returned list run from the oldest id to the
     * newest.
     */
    private final Map<Long, Request> pending = new LinkedHashMap<>();
    /**
     * Only a successful offer updates this, so a refused attempt does not restart the gap.
     */
    private final Map<UUID, Long> lastSent = new LinkedHashMap<>();
    private long nextId = 1;

    /**
     * @return the request, or why it was refused.
     */
    public Object offer(UUID from, String fromName, UUID to, String toName,
                        String hash, String clipName, float seconds, boolean loop,
                        long now, int perSender) {
        // The checks run in this order and the first failure's message is returned. Nothing is
        // stored when an offer is refused.
        if (from.equals(to)) {
            return "You can't share with yourself";
        }
        Long last = lastSent.get(from);
        // With a last share at tick 100, an offer at tick 250 is refused (gap 150) and one at tick
        // 300 passes.
        if (last != null && now - last < SENDER_GAP_TICKS) {
            return "Wait a few seconds between shares";
        }
        // The caller supplies perSender. With 0, every offer is refused here.
        if (count(r -> r.from().equals(from)) >= perSender) {
            return "You have " + perSender + " shares waiting already";
        }
        if (count(r -> r.to().equals(to)) >= RECIPIENT_LIMIT) {
            return toName + " has too many share requests waiting";
        }
        // nextId advances only on success, so ids are unique and increasing within one book.
        Request r = new Request(nextId++, from, fromName, to, toName, hash, clipName,
                seconds, loop, now);
        pending.put(r.id(), r);
        lastSent.put(from, now);
        return r;
    }

    private int count(Predicate<Request> p) {
        int n = 0;
        for (Request r : pending.values()) {
            if (p.test(r)) {
                n++;
            }
        }
        return n;
    }

    /** Only the recipient of a request can answer it. */
    public Request answer(UUID recipient, long id) {
        Request r = pending.get(id);
        // A wrong recipient gets null and the request stays pending. A found request is removed,
        // so a second answer with the same id also gets null.
        if (r == null || !r.to().equals(recipient)) {
            return null;
        }
        pending.remove(id);
        return r;
    }

    public List<Request> expire(long now) {
        List<Request> out = new ArrayList<>();
        // removeIf on the values view deletes from the map itself, collecting each dropped request
        // in the same pass.
        pending.values().removeIf(r -> {
            if (now >= r.expiresAt()) {
                out.add(r);
                return true;
            }
            return false;
        });
        return out;
    }

    /** Withdraws every request sent to a player who left. */
    public List<Request> recipientLeft(UUID player) {
        List<Request> out = new ArrayList<>();
        pending.values().removeIf(r -> {
            if (r.to().equals(player)) {
                out.add(r);
                return true;
            }
            return false;
        });
        return out;
    }

    public List<Request> clear() {
        // The values are copied before clearing, because the view would be empty afterwards.
        List<Request> out = new ArrayList<>(pending.values());
        pending.clear();
        return out;
    }

    /**
     * Returns the map's live values view, which changes as requests are added or removed.
     */
    public Collection<Request> pending() {
        return pending.values();
    }

    public List<Request> to(UUID player) {
        List<Request> out = new ArrayList<>();
        for (Request r : pending.values()) {
            if (r.to().equals(player)) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Behaves exactly like clear: every pending request is removed and returned.
     */
    public List<Request> expireAll() {
        return clear();
    }
}
