package com.zalletor.core.baseline;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The registry filled with the roles that can be animated. A duplicate is refused rather than left
 * to last-one-wins.
 *
 * <p>Frozen once set-up ends; a role registered after that is refused.</p>
 */
public final class RoleRegistry {

    /**
     * Neither side allows ':', so an ID has exactly one; "arc:walk" passes, "Arc:walk" and "walk"
     * don't.
     */
    private static final Pattern ROLE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /**
     * Read and written only under the class lock.
     */
    private static final Map<String, Role> ROLES = new LinkedHashMap<>();
    private static boolean frozen;

    private RoleRegistry() {}

    /** Whether the id has the form of a role ID, namespace:path in lower case. */
    public static boolean isRoleId(String id) {
        return id != null && ROLE_ID.matcher(id).matches();
    }

    /** Registers a role, and hands it back. */
    public static synchronized Role register(Role role) {
        // Tested before the duplicate check, so a late duplicate is reported as late.
        if (frozen)
            throw new IllegalStateException("Role " + role.id()
                    + " arrived after set-up; roles are registered during common set-up");
        // Refused rather than replaced, so the first registration stands.
        if (ROLES.containsKey(role.id()))
            throw new IllegalArgumentException("Role " + role.id() + " is registered twice");
        ROLES.put(role.id(), role);
        return role;
    }

    /** Closes set-up. */
    public static synchronized void freeze() {
        // Only clearForTests reopens set-up.
        frozen = true;
    }

    /** Whether set-up is closed. */
    public static synchronized boolean frozen() {
        return frozen;
    }

    /**
     * Null for an unknown ID; the resolver answers that with the game's own animation.
     */
    public static synchronized Role get(String id) {
        return ROLES.get(id);
    }

    /** Every registered role: the arc namespace first, then by group, {@code order} and name. */
    public static synchronized List<Role> all() {
        // A copy, so sorting leaves the map alone and the caller gets a snapshot.
        List<Role> roles = new ArrayList<>(ROLES.values());
        // false sorts before true, so roles whose namespace is arc come first.
        roles.sort(Comparator
                // arc first
                .comparing((Role r) -> !"arc".equals(r.namespace()))
                .thenComparing(Role::group, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(Role::order)
                .thenComparing(Role::name, String.CASE_INSENSITIVE_ORDER));
        return Collections.unmodifiableList(roles);
    }

    // --- reading a pack's roles ---------------------------------------------

    /**
     * The roles a file declares, as data; nothing is registered here. A role without a group takes
     * {@code defaultGroup}.
     */
    public static List<Role> read(Reader file, String defaultGroup) {
        JsonObject manifest = JsonParser.parseReader(file).getAsJsonObject();
        List<Role> found = new ArrayList<>();
        for (JsonElement el : manifest.getAsJsonArray("roles")) {
            JsonObject r = el.getAsJsonObject();
            String id = r.get("id").getAsString();
            // The Role constructor checks each entry; one bad entry, or an unknown kind, throws
            // and fails the whole read. A stride role with no reference_speed gets 0 and is
            // refused.
            found.add(new Role(id,
                    r.get("name").getAsString(),
                    r.has("group") ? r.get("group").getAsString() : defaultGroup,
                    RoleKind.valueOf(r.get("kind").getAsString().toUpperCase(Locale.ROOT)),
                    r.has("order") ? r.get("order").getAsInt() : 0,
                    r.has("stride") && r.get("stride").getAsBoolean(),
                    r.has("reference_speed") ? r.get("reference_speed").getAsFloat() : 0,
                    r.has("fallback") ? r.get("fallback").getAsString() : Role.VANILLA));
        }
        // Nothing is registered; the caller hands these to register.
        return found;
    }

    /** Test seam: empties the registry and reopens set-up. */
    public static synchronized void clearForTests() {
        ROLES.clear();
        frozen = false;
    }
}
