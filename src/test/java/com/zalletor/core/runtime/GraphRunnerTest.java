/*
 * Runs graphs loaded from JSON on the base layer of a PlayerAnimationController. It checks that a
 * transition is taken on the first tick after its condition holds, that a "*" trigger transition
 * is taken and spent once, and that an on_end transition leaves a non-looping clip when the clip
 * finishes. A second case puts the graph in place again while a directly played clip runs.
 */
package com.zalletor.core.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.graph.AnimationGraph;
import com.zalletor.core.graph.GraphLoader;

class GraphRunnerTest {

    @Test
    void aTransitionIsTakenWhenItsConditionHoldsAndATriggerIsSpentOnce() throws Exception {
        // The jump clip lasts 0.25 s, which is five ticks of 0.05 s.
        Map<String, AnimationClip> clips = Map.of(
                "idle", new AnimationClip("idle", "idle", 1f, 20f, true),
                "walk", new AnimationClip("walk", "walk", 1f, 20f, true),
                "jump", new AnimationClip("jump", "jump", 0.25f, 20f, false));
        AnimationGraph graph = GraphLoader.parse(JsonParser.parseString("""
                {"schema_version":1,"id":"g",
                 "parameters":{"speed":{"type":"float"},"jump":{"type":"trigger","buffer_ticks":2}},
                 "states":{"idle":{"clip":"idle"},"walk":{"clip":"walk"},"jump":{"clip":"jump","loop":false}},
                 "entry":"idle",
                 "transitions":[{"from":"idle","to":"walk","when":"speed >= 0.1"},
                                {"from":"walk","to":"idle","when":"speed < 0.1"},
                                {"from":"*","to":"jump","when":"jump","priority":1},
                                {"from":"jump","to":"idle","on_end":true}]}"""), clips::get);
        PlayerAnimationController c = new PlayerAnimationController();
        // Setting the graph puts the layer in its entry state at once, before any tick.
        c.setGraph(AnimationLayer.BASE, graph);
        assertEquals("idle", c.getState(AnimationLayer.BASE));
        c.tick(0.05f);
        // speed has never been set, so idle -> walk does not fire.
        assertEquals("idle", c.getState(AnimationLayer.BASE));

        c.setFloat("speed", 0.5f);
        // The transition is taken on the tick after setFloat, not inside setFloat itself.
        c.tick(0.05f);
        assertEquals("walk", c.getState(AnimationLayer.BASE));
        assertSame(clips.get("walk"), c.getCurrentClip());

        // The "*" source lets the jump trigger leave walk on the next tick.
        c.fireTrigger("jump");
        c.tick(0.05f);
        assertEquals("jump", c.getState(AnimationLayer.BASE));
        // The jump plays its 5 ticks once (the first came with the entering tick), then its end
        // leads back to idle, and on to walk.
        for (int i = 0; i < 4; i++) c.tick(0.05f);
        assertEquals("jump", c.getState(AnimationLayer.BASE));
        c.tick(0.05f);
        // The fifth tick ends the clip and on_end leads to idle; the trigger has been spent, so
        // "*" -> jump does not fire again.
        assertEquals("idle", c.getState(AnimationLayer.BASE));
        c.tick(0.05f);
        // speed is still 0.5, so idle goes straight on to walk.
        assertEquals("walk", c.getState(AnimationLayer.BASE));
    }

    /** A graph put in place while a played clip runs over the old one drives its own entry state to its end. */
    @Test
    void aGraphPutInPlaceOverAPlayedClipRunsItsEntryToItsEnd() throws Exception {
        Map<String, AnimationClip> clips = Map.of(
                "idle", new AnimationClip("idle", "idle", 1f, 20f, true),
                "jump", new AnimationClip("jump", "jump", 0.25f, 20f, false));
        AnimationGraph graph = GraphLoader.parse(JsonParser.parseString("""
                {"schema_version":1,"id":"hop",
                 "states":{"idle":{"clip":"idle"},"jump":{"clip":"jump","loop":false}},
                 "entry":"jump",
                 "transitions":[{"from":"jump","to":"idle","on_end":true}]}"""), clips::get);
        PlayerAnimationController c = new PlayerAnimationController();
        c.setGraph(AnimationLayer.BASE, graph);
        // The directly played wave clip runs over the graph on the same controller.
        c.play(new AnimationClip("wave", "wave", 1f, 20f, true), 1f, true);
        // Setting the same graph again restarts it at its entry state, jump.
        c.setGraph(AnimationLayer.BASE, graph);
        assertEquals("jump", c.getState(AnimationLayer.BASE));
        // Seven ticks are more than the jump's five, so its end has passed and on_end has moved
        // the layer to idle despite the earlier wave.
        for (int i = 0; i < 7; i++) c.tick(0.05f);
        assertEquals("idle", c.getState(AnimationLayer.BASE));
    }
}
