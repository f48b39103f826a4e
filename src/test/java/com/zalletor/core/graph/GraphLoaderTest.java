/*
 * Loads animation graphs from JSON through GraphLoader and checks two cases: a well-formed
 * two-state graph keeps its id, entry and states, and a graph whose second state no transition
 * reaches is refused.
 */
package com.zalletor.core.graph;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.zalletor.core.serialization.AnimationFormatException;

class GraphLoaderTest {

    private static AnimationGraph parse(String json) throws Exception {
        // The clip lookup returns null for every id, which is enough here because these graphs
        // give states roles instead of clips.
        return GraphLoader.parse(JsonParser.parseString(json), id -> null);
    }

    @Test
    void loadsAGraphAndRefusesOneWithAnUnreachableState() throws Exception {
        AnimationGraph graph = parse("""
                {"schema_version":1,"id":"locomotion",
                 "parameters":{"speed":{"type":"float"},"on_ground":{"type":"bool","default":true}},
                 "states":{"idle":{"role":"arc:idle"},"walk":{"role":"arc:walk"}},
                 "entry":"idle",
                 "transitions":[{"from":"idle","to":"walk","when":"on_ground && speed >= 0.05"},
                                {"from":"walk","to":"idle","when":"speed < 0.05"}]}""");
        assertEquals("locomotion", graph.id());
        assertEquals("idle", graph.entry());
        assertEquals(2, graph.states().size());

        // No transitions are listed, so walk can never be reached from the entry idle and loading
        // throws AnimationFormatException.
        assertThrows(AnimationFormatException.class, () -> parse("""
                {"schema_version":1,"id":"g","states":{"idle":{"role":"arc:idle"},"walk":{"role":"arc:walk"}},
                 "entry":"idle"}"""));
    }
}
