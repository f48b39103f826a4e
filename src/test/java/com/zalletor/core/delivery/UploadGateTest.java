package com.zalletor.core.delivery;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UploadGateTest {

    @Test
    void theNinthOfferIsRateAndFiveMalformedUploadsBlock() {
        UploadGate gate = new UploadGate(8);
        for (int i = 0; i < 8; i++) assertNull(gate.admitOffer(i));
        assertEquals(ClipDelivery.Reason.RATE, gate.admitOffer(8));

        for (int i = 0; i < 4; i++) assertFalse(gate.noteRefusal(ClipDelivery.Reason.PARSE, 9));
        assertTrue(gate.noteRefusal(ClipDelivery.Reason.PARSE, 9));
        assertEquals(ClipDelivery.Reason.BLOCKED, gate.admitOffer(120_000));
    }
}
