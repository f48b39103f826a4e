package com.zalletor.core.runtime;

import com.zalletor.core.animation.BlendStyle;
import com.zalletor.core.serialization.AnimationFormatException;
import com.zalletor.core.serialization.AnimationSerializer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The per-{@code (from, to)} transition overrides, keyed by clip ids.
 *
 * <p>There is deliberately <em>no default style</em> in this table: an edge with nothing set is simply not
 * here, and the caller supplies the fallback.
 */
public final class TransitionTable {

    /** The table file's fixed name. */
    public static final String FILE_NAME = "transitions.json";

    /** The only {@code "schema_version"} this reader accepts. */
    public static final int SCHEMA_VERSION = 1;

    public static final String VANILLA = "vanilla";

    /**
     * One edge's authored edit. A {@code null} field was not set for that edge; an entry exists only where
     * at least one was set.
     */
    public record Entry(Integer ticks, BlendStyle style) {
    }

    /** The empty table: every transition falls back. */
    public static final TransitionTable EMPTY = new TransitionTable(Collections.emptyMap(), null);

    private final Map<String, Entry> entries;
    private final String contentHash;

    private TransitionTable(final Map<String, Entry> entries, final String contentHash) {
        this.entries = entries;
        this.contentHash = contentHash;
    }

    private static String key(final String from, final String to) {
        // Joined with a NUL character so that no pair of ids can produce the same key.
        return from + "\0" + to;
    }

    /**
     * What an edge was authored to, or null when nothing was set for it or either argument is null.
     */
    public Entry lookup(final String fromClip, final String toClip) {
        // Null ids never match an edge.
        if (fromClip == null || toClip == null) return null;
        return this.entries.get(key(fromClip, toClip));
    }

    /** The number of overridden edges. */
    public int size() {
        return this.entries.size();
    }

    /**
     * The hash of the table's {@code "transitions"} list, as {@link AnimationSerializer#canonicalHash}
     * defines it. Null only for {@link #EMPTY}.
     */
    public String getContentHash() {
        return this.contentHash;
    }

    public static TransitionTable load(final File file) throws IOException {
        try (final Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            final JsonElement root;
            try {
                // Any runtime failure from the parser is reported under the file's name.
                root = JsonParser.parseReader(reader);
            } catch (final RuntimeException e) {
                throw new AnimationFormatException(file.getName() + " is not valid JSON: " + e.getMessage());
            }
            return parse(root);
        }
    }

    /**
     * Reads a table from a parsed JSON tree.
     *
     * @throws AnimationFormatException naming what is wrong, and its location
     */
    public static TransitionTable parse(final JsonElement rootElement) throws AnimationFormatException {
        if (rootElement == null || !rootElement.isJsonObject()) {
            throw new AnimationFormatException("the transition table must be a JSON object");
        }
        final JsonObject root = rootElement.getAsJsonObject();
        if (!root.has("schema_version") || !root.get("schema_version").isJsonPrimitive()
                || root.get("schema_version").getAsInt() != SCHEMA_VERSION) {
            throw new AnimationFormatException("the transition table needs \"schema_version\": "
                    + SCHEMA_VERSION + ", found " + root.get("schema_version"));
        }
        if (!root.has("transitions") || !root.get("transitions").isJsonArray()) {
            throw new AnimationFormatException("the transition table needs a \"transitions\" list");
        }
        final JsonArray list = root.getAsJsonArray("transitions");

        // A declared hash must match the list's content; a table without one loads on trust.
        final String declared = root.has("content_hash") ? root.get("content_hash").getAsString() : null;
        // The hash is computed even when none is declared, so any parsed table has a non-null
        // content hash.
        final String actual = AnimationSerializer.canonicalHash(list);
        if (declared != null && !declared.equals(actual)) {
            throw new AnimationFormatException(
                    "the transition table's content_hash does not match its content: declared=" + declared
                            + " actual=" + actual + " - remove the content_hash line, or set it to the actual value");
        }

        final Map<String, Entry> entries = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            // Positions in messages are 1-based. The ids are appended once they have been read.
            String where = "transition " + (i + 1);
            final JsonElement element = list.get(i);
            if (!element.isJsonObject()) {
                throw new AnimationFormatException(where + " must be an object, found " + element);
            }
            final JsonObject entry = element.getAsJsonObject();
            final String from = requireId(entry, "from", where);
            final String to = requireId(entry, "to", where);
            where = where + " (" + from + " -> " + to + ")";

            Integer ticks = null;
            if (entry.has("ticks")) {
                final JsonElement t = entry.get("ticks");
                // Whole-valued numbers such as 3.0 pass. Fractions, strings and other non-numbers
                // are rejected.
                if (!t.isJsonPrimitive() || !t.getAsJsonPrimitive().isNumber()
                        || t.getAsDouble() != Math.rint(t.getAsDouble())) {
                    throw new AnimationFormatException(where + ": \"ticks\" must be a whole number, found " + t);
                }
                ticks = t.getAsInt();
                // Zero ticks is allowed.
                if (ticks < 0) {
                    throw new AnimationFormatException(where + ": \"ticks\" must be 0 or more, found " + ticks);
                }
            }

            BlendStyle style = null;
            if (entry.has("style")) {
                final JsonElement s = entry.get("style");
                // A non-primitive style, or a name fromJsonName does not accept, ends up null and
                // is reported below.
                style = s.isJsonPrimitive() ? BlendStyle.fromJsonName(s.getAsString()) : null;
                if (style == null) {
                    throw new AnimationFormatException(where
                            + ": \"style\" must be \"snap\" or \"flow\", found " + s);
                }
            }

            // Every stored Entry therefore has at least one field set.
            if (ticks == null && style == null) {
                throw new AnimationFormatException(where + " sets neither \"ticks\" nor \"style\"");
            }
            // The same from and to pair may appear only once. The reversed pair is a separate
            // edge.
            if (entries.put(key(from, to), new Entry(ticks, style)) != null) {
                throw new AnimationFormatException(where + " is listed twice");
            }
        }
        // The map is unmodifiable, so lookups cannot change the table after parsing.
        return new TransitionTable(Collections.unmodifiableMap(entries), actual);
    }

    private static String requireId(final JsonObject entry, final String field, final String where)
            throws AnimationFormatException {
        final JsonElement value = entry.get(field);
        // Ids must be non-blank JSON strings. Numbers and other types are rejected.
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                && !value.getAsString().isBlank()) {
            return value.getAsString();
        }
        throw new AnimationFormatException(where + " needs a clip id in \"" + field + "\", found "
                + value);
    }

}
