/*
 * Drives ShareBook with explicit tick times: offer returns a String reason when it refuses and a
 * Request when it accepts, answer gives the request back only to its recipient and only once, and
 * expire returns the requests whose lifetime has run out.
 */
package com.zalletor.core.share;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ShareBookTest {

    private static final UUID ANN = UUID.randomUUID(), BOB = UUID.randomUUID(), CY = UUID.randomUUID();

    private static Object offer(ShareBook book, UUID from, UUID to, long now) {
        return book.offer(from, "from", to, "to", "hash", "clip", 1f, false, now, 2);
    }

    @Test
    void aShareWaitsForItsRecipientAloneUntilItsLifetimeEnds() {
        ShareBook book = new ShareBook();
        assertInstanceOf(String.class, offer(book, ANN, ANN, 0));                   // not to oneself
        ShareBook.Request toBob = (ShareBook.Request) offer(book, ANN, BOB, 0);
        assertInstanceOf(String.class, offer(book, ANN, CY, ShareBook.SENDER_GAP_TICKS - 1)); // too soon
        ShareBook.Request toCy = (ShareBook.Request) offer(book, ANN, CY, ShareBook.SENDER_GAP_TICKS);
        assertInstanceOf(String.class, offer(book, ANN, CY, 10 * ShareBook.SENDER_GAP_TICKS)); // two waiting

        assertNull(book.answer(CY, toBob.id()));
        assertSame(toBob, book.answer(BOB, toBob.id()));
        assertNull(book.answer(BOB, toBob.id())); // answered once

        // toBob is answered, so only toCy, offered at SENDER_GAP_TICKS, remains; it expires
        // exactly LIFETIME_TICKS later, not a tick before.
        long end = ShareBook.SENDER_GAP_TICKS + ShareBook.LIFETIME_TICKS;
        assertEquals(List.of(), book.expire(end - 1));
        assertEquals(List.of(toCy), book.expire(end));
        assertTrue(book.pending().isEmpty());
    }
}
