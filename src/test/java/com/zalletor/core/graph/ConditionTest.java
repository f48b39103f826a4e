/*
 * Checks that Condition.parse turns source text into a predicate over a fixed parameter table,
 * with ! binding tighter than comparisons and && binding tighter than ||. It also checks that the
 * set of trigger names is collected, and that undeclared names, ill-typed conditions and malformed
 * text throw IllegalArgumentException.
 */
package com.zalletor.core.graph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConditionTest {

    private static final Map<String, ParamType> PARAMS = Map.of(
            "a", ParamType.BOOL, "b", ParamType.BOOL, "c", ParamType.BOOL,
            "speed", ParamType.FLOAT, "jump", ParamType.TRIGGER);

    /** a = true, b = false, c = false, speed = -0.25, jump = false. */
    private static final Condition.Values VALUES = new Condition.Values() {
        // Only "a" reads true, so every other bool and the trigger read false, and every float
        // reads -0.25, which lets each case be traced by hand.
        @Override public boolean truth(String p) { return p.equals("a"); }
        @Override public double number(String p) { return -0.25; }
    };

    private static boolean holds(String source) {
        return Condition.parse(source, PARAMS).test(VALUES);
    }

    @Test
    void andBindsTighterThanOrAndNotTighterThanAnd() {
        assertTrue(holds("a || b && c"));       // a || (b && c)
        assertFalse(holds("(a || b) && c"));
        assertFalse(holds("!a && b || c"));     // ((!a) && b) || c
        assertTrue(holds("!(b || c) && a"));
        // Both sides hold because -0.25 < 0 and -0.25 >= -0.25, so >= accepts equality.
        assertTrue(holds("speed < 0 && speed >= -0.25"));
        assertFalse(holds("!speed < 0"));       // ! applies to the comparison
        // jump occurs twice but is reported once, and the bool a is not a trigger, so only jump is
        // listed.
        assertEquals(Set.of("jump"), Condition.parse("jump && a || jump", PARAMS).triggers());
    }

    @Test
    void anUndeclaredNameOrAnIllTypedConditionIsRefused() {
        // These cover an undeclared name, a float used as a truth value, a bool compared with a
        // number, and syntax that is cut short or not part of the grammar.
        for (String bad : new String[] {"sprinting", "speed", "a < 1", "speed > 0 &&", "(a", "a & b", "speed -1 > 0"}) {
            assertThrows(IllegalArgumentException.class, () -> Condition.parse(bad, PARAMS), bad);
        }
    }
}
