/*
 * Checks reading a role list from JSON. A role with no group takes the group name passed in, and
 * the kind parses in either case. One invalid role, here a run role marked with stride, rejects
 * the whole file.
 */
package com.zalletor.core.baseline;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class RoleRegistryTest {

    @Test
    void readsARoleListAndOneInvalidRoleRejectsTheFile() {
        List<Role> roles = RoleRegistry.read(new StringReader("""
                {"roles":[{"id":"arc:idle","name":"Idle","kind":"loop"},
                          {"id":"arc:jump","name":"Jump","group":"In the air","kind":"ONCE","order":2}]}"""), "Arc");
        assertEquals(2, roles.size());
        assertEquals("Arc", roles.get(0).group());
        assertEquals(RoleKind.ONCE, roles.get(1).kind());
        // The idle role names no fallback clip, so it falls back to vanilla.
        assertTrue(roles.get(0).fallsBackToVanilla());

        assertThrows(IllegalArgumentException.class, () -> RoleRegistry.read(new StringReader("""
                {"roles":[{"id":"arc:idle","name":"Idle","kind":"loop"},
                          {"id":"arc:run","name":"Run","kind":"loop","stride":true}]}"""), "Arc"));
    }
}
