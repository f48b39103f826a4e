package com.zalletor.core.serialization;

import com.zalletor.core.animation.AnimationClip;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The clips bundled in content packs, kept as JSON by their resource ID
 * ({@code <namespace>:<path>}). A clip's file lives at
 * {@code animations/<namespace>/<path>.arc.json}.
 */
public final class ContentPackClips {

    /** The asset namespace used by Arc itself. */
    public static final String ASSET_NAMESPACE = "arc";

    /** The directory that holds pack clips. */
    public static final String DIRECTORY = "animations";

    /** The suffix a pack clip file carries, on top of its clip's own name. */
    public static final String SUFFIX = ".arc.json";

    /** {@code <namespace>:<path>} — the way code names a pack clip. */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_.-]+(/[a-z0-9_.-]+)*");

    /** A valid namespace. */
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");

    /** Clip resource ID to the JSON it bundles; replaced, never mutated in place. */
    private static volatile Map<String, String> clips = Collections.emptyMap();

    private ContentPackClips() {
    }

    /** Whether {@code id} is written as a clip's resource ID. */
    public static boolean isResourceId(String id) {
        // Lower-case only: "Arc:Idle" is not a resource ID.
        return id != null && RESOURCE_ID.matcher(id).matches();
    }

    /** Whether {@code namespace} is a valid namespace. */
    public static boolean isNamespace(String namespace) {
        return namespace != null && NAMESPACE.matcher(namespace).matches();
    }

    /**
     * The clip resource ID a path stands for, or null when the path is not a
     * pack clip. The first segment after the directory is the namespace; the
     * rest is the clip's own path.
     */
    public static String idForPath(String path) {
        // Example: "animations/arc/player/idle.arc.json" strips to "arc/player/idle" and maps to
        // "arc:player/idle".
        String prefix = DIRECTORY + "/";
        if (path == null
                || !path.startsWith(prefix)
                || !path.endsWith(SUFFIX)) {
            return null;
        }
        String rest = path.substring(prefix.length(),
                path.length() - SUFFIX.length());
        int slash = rest.indexOf('/');
        // Rejects a path with no slash, an empty namespace ("animations//x.arc.json") and an empty
        // clip path ("animations/arc/.arc.json").
        if (slash <= 0 || slash == rest.length() - 1) return null;
        String id = rest.substring(0, slash) + ":" + rest.substring(slash + 1);
        // The final match rejects upper-case letters and any other character the pattern excludes.
        return isResourceId(id) ? id : null;
    }

    /** The path a clip {@code id} is stored under: the inverse of {@link #idForPath}. */
    public static String pathForId(String id) {
        if (!isResourceId(id)) {
            throw new IllegalArgumentException("Not a resource ID: " + id);
        }
        int colon = id.indexOf(':');
        // Splits at the first colon: "arc:player/idle" gives
        // "animations/arc/player/idle.arc.json".
        return DIRECTORY + "/" + id.substring(0, colon) + "/" + id.substring(colon + 1) + SUFFIX;
    }

    /**
     * Replaces the bundled clips wholesale, so an entry that is gone does not
     * linger from an earlier load.
     */
    public static void replaceAll(Map<String, String> byId) {
        // Copied, so later changes to byId are not seen. The single volatile write publishes the
        // whole map at once.
        clips = Collections.unmodifiableMap(new LinkedHashMap<>(byId));
    }

    /** Adds or replaces one bundled clip. */
    public static synchronized void put(String id, String json) {
        if (!isResourceId(id)) {
            throw new IllegalArgumentException("Not a resource ID: " + id);
        }
        // Copy-on-write: readers holding the old map never see a half-built one. Synchronized so
        // two concurrent puts cannot drop each other's entry.
        Map<String, String> next = new LinkedHashMap<>(clips);
        next.put(id, json);
        clips = Collections.unmodifiableMap(next);
    }

    /** The raw JSON a resource ID bundles, or null when there is none. */
    public static String json(String id) {
        return clips.get(id);
    }

    /** Whether a clip is bundled under {@code id}. */
    public static boolean has(String id) {
        return clips.containsKey(id);
    }

    /** The bundled clip IDs, sorted. */
    public static List<String> ids() {
        List<String> ids = new ArrayList<>(clips.keySet());
        Collections.sort(ids);
        return ids;
    }

    /**
     * The clip a resource ID names, parsed fresh from its JSON, so editing it
     * never touches the bundled data. A broken entry logs and reads as missing.
     */
    public static AnimationClip load(String id) {
        String json = clips.get(id);
        if (json == null) return null;
        try {
            AnimationClip clip = AnimationSerializer.fromJson(JsonParser.parseString(json).getAsJsonObject());
            // Whatever ID the JSON carries is overwritten with the resource ID it was bundled
            // under.
            clip.setId(id);
            return clip;
        } catch (AnimationFormatException | RuntimeException e) {
            System.err.println("[Arc] Could not load pack clip " + id
                    + " (" + pathForId(id) + "): " + e.getMessage());
            return null;
        }
    }
}
