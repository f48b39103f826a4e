/*
 * Tests baseline assignments that map role ids to saved clips. whyNot explains why a clip cannot
 * fill a role, and write and read round-trip the assignments through a versioned JSON document.
 * The resolver picks a clip for a role by trying the chosen clip, then a pack default, then the
 * role's fallback, and finally reports vanilla. The last test replaces the global role registry's
 * contents and restores them afterwards, frozen state included.
 */
package com.zalletor.core.baseline;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.zalletor.core.animation.AnimationClip;

class BaselinesTest {

    /**
     * Two roles of different kinds; only ONCE names a fallback clip id, so LOOP falls back to the
     * game's own animation.
     */
    private static final Role LOOP = new Role("test:loop", "Walk", "T", RoleKind.LOOP, 0, false, 0, null);
    private static final Role ONCE = new Role("test:once", "Jump", "T", RoleKind.ONCE, 0, false, 0, "fallback_jump");

    private static AnimationClip clip(String id, float seconds, boolean loop) {
        return new AnimationClip(id, id, seconds, 20f, loop);
    }

    @Test
    void aLoopRoleNeedsALoopingClipAndEveryRoleAClipWithLength() {
        assertNull(Baselines.whyNot(LOOP, clip("a", 1f, true)));
        assertNull(Baselines.whyNot(ONCE, clip("a", 1f, false)));
        assertEquals("Walk needs a looping clip. Turn on Loop in the editor.", Baselines.whyNot(LOOP, clip("a", 1f, false)));
        assertEquals("That clip has no length", Baselines.whyNot(ONCE, clip("a", 0f, false)));
        // A NaN length is treated like a zero length, and a null clip still gets a reason rather
        // than an exception.
        assertEquals("That clip has no length", Baselines.whyNot(ONCE, clip("a", Float.NaN, false)));
        assertNotNull(Baselines.whyNot(ONCE, null));
    }

    @Test
    void aBaselineReadsBackAsWrittenAndAnotherFormatIsRefused() {
        Map<String, Baselines.Assignment> map = new LinkedHashMap<>();
        map.put("arc:idle", new Baselines.Assignment("Idle", 1f));
        map.put("arc:walk", new Baselines.Assignment("Swagger walk", 3f, "ab12"));
        String written = Baselines.write(map);
        assertFalse(written.contains("\"pace\": 1.0"), written); // the default pace is left out

        Map<String, Baselines.Assignment> back = Baselines.read(new StringReader(written));
        assertEquals(map, back);
        // The pace of 3 comes back as 2, yet the maps compare equal, so the cap already holds in
        // the map that was written.
        assertEquals(2f, back.get("arc:walk").pace());

        // An entry keyed by something that is not a role id is dropped silently, while an unknown
        // format version fails the whole read.
        assertEquals(Map.of(), Baselines.read(new StringReader(
                "{\"format\":1,\"roles\":{\"Not A Role\":{\"clip\":\"x\"}}}")));
        assertThrows(IllegalArgumentException.class,
                () -> Baselines.read(new StringReader("{\"format\":2,\"roles\":{}}")));
    }

    @Test
    void aRolePlaysTheChosenClipThenThePackDefaultThenItsFallbackThenVanilla() {
        // The registry is global, so its roles and frozen flag are saved here and restored in
        // finally, which keeps other tests unaffected even when an assertion fails.
        List<Role> before = RoleRegistry.all();
        boolean wasFrozen = RoleRegistry.frozen();
        RoleRegistry.clearForTests();
        try {
            RoleRegistry.register(LOOP);
            RoleRegistry.register(ONCE);
            AnimationClip mine = clip("mine", 1f, true), notLooping = clip("straight", 1f, false),
                    pack = clip("pack", 1f, true), fallback = clip("fallback_jump", 1f, false);
            Map<String, Baselines.Assignment> choices = new LinkedHashMap<>();
            Map<String, AnimationClip> saved = Map.of("mine", mine, "straight", notLooping);
            Map<String, AnimationClip> packs = new LinkedHashMap<>(Map.of("test:loop", pack));
            // The resolver takes four lookups: current choices, saved clips by name, fallback
            // clips by id and pack defaults by role id. choices and packs are live maps, so
            // editing them later changes its answers.
            RoleResolver resolver = Baselines.resolver(() -> choices, saved::get,
                    id -> id.equals("fallback_jump") ? fallback : null, packs::get);

            choices.put("test:loop", new Baselines.Assignment("mine", 1.5f));
            assertEquals(new RoleResolver.Resolved(mine, 1.5f), resolver.resolve("test:loop"));
            choices.put("test:loop", new Baselines.Assignment("straight", 1f)); // doesn't fit a loop role
            // The non-looping choice is rejected for a loop role, so the pack default takes over.
            assertSame(pack, resolver.resolve("test:loop").clip());
            packs.clear();
            assertTrue(resolver.resolve("test:loop").vanilla());  // its fallback is the game's own
            // The once role has neither a choice nor a pack entry, so its named fallback is used.
            assertSame(fallback, resolver.resolve("test:once").clip());
            // An id that was never registered resolves to vanilla.
            assertTrue(resolver.resolve("test:unknown").vanilla());
        } finally {
            RoleRegistry.clearForTests();
            before.forEach(RoleRegistry::register);
            if (wasFrozen) RoleRegistry.freeze();
        }
    }
}
