package com.zalletor.core.flash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SelfStateTest {

    @Test
    void aStateSurvivesEncoding() {
        SelfState state = new SelfState(12.5, 64.0, -3.25, 91.5f, -20f, 95f, 88f, true);
        assertEquals(state, SelfState.decode(state.encode()));
    }
}
