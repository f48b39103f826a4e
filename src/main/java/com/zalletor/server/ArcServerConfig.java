/*
 * Declares a Forge config spec with two on/off switches and six bounded integer limits, and hands
 * them out as a ServerPolicy or as single limits that fall back to the caller's default until the
 * spec is loaded. A second part polls one file for edits: watch records the path and its
 * modification time, reloadIfEdited compares the current time with that, re-parses the file, and
 * copies each differing, in-range value into the live settings. unwatch clears the path so later
 * polls return false at once.
 */
package com.zalletor.server;

import com.zalletor.ZalleTorMod;
import com.zalletor.network.ServerPolicy;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The running server's own configuration: what Arc allows between its players, and
 * the limits nobody may defeat from the client side.
 *
 * <p>Lives at {@code <world>/serverconfig/zalletor-server.toml}. The file is checked
 * for changes every 40 server ticks, and a change is applied and announced without a
 * restart.</p>
 */
public final class ArcServerConfig {

    /**
     * Built once in the static block; every read first checks isLoaded on it, so no value is read
     * before Forge has loaded this config.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue CUSTOM_ANIMATIONS;
    public static final ForgeConfigSpec.BooleanValue SHARING;

    public static final ForgeConfigSpec.IntValue MAX_CLIP_KILOBYTES;
    public static final ForgeConfigSpec.IntValue MAX_CLIPS_PER_PLAYER;
    public static final ForgeConfigSpec.IntValue MAX_STORED_KILOBYTES_PER_PLAYER;
    public static final ForgeConfigSpec.IntValue UPLOADS_PER_MINUTE;
    public static final ForgeConfigSpec.IntValue BASELINE_CHANGES_PER_MINUTE;
    public static final ForgeConfigSpec.IntValue SHARES_PER_SENDER;

    /**
     * Shared by watch, unwatch and reloadIfEdited; null means no file is being polled.
     */
    private static Path file;
    /**
     * Last modification time seen, in milliseconds; Long.MIN_VALUE stands for a missing or
     * unreadable file.
     */
    private static long seen = Long.MIN_VALUE;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // push and pop nest the keys, which is why reloadIfEdited looks them up as dotted paths
        // such as animations.customAnimations.
        b.push("animations");
        CUSTOM_ANIMATIONS = b.comment(
                "Whether players' own baseline animations reach other players.",
                "Off: everyone sees the pack defaults or vanilla on others, and still sees their own on themselves.")
                .define("customAnimations", true);
        SHARING = b.comment("Whether players can share clips with each other. Operators can always give clips.")
                .define("sharing", true);
        b.pop();

        b.push("limits");
        // Default 256, accepted 1 to 4096; this range is what the integer apply tests an edited
        // value against.
        MAX_CLIP_KILOBYTES = b.comment("The largest clip the server accepts, in KB. Lowering it never deletes stored clips; it refuses new ones.")
                .defineInRange("maxClipKilobytes", 256, 1, 4096);
        MAX_CLIPS_PER_PLAYER = b.comment("How many different clips one player's baselines may use.")
                .defineInRange("maxClipsPerPlayer", 32, 0, 1024);
        MAX_STORED_KILOBYTES_PER_PLAYER = b.comment("Their total size, in KB.")
                .defineInRange("maxStoredKilobytesPerPlayer", 4096, 0, 1048576);
        UPLOADS_PER_MINUTE = b.comment("Clip uploads one player may offer per minute.")
                .defineInRange("uploadsPerMinute", 8, 1, 600);
        BASELINE_CHANGES_PER_MINUTE = b.comment("Baseline changes one player may make per minute.")
                .defineInRange("baselineChangesPerMinute", 10, 1, 600);
        SHARES_PER_SENDER = b.comment("Share requests one player may have waiting at once.")
                .defineInRange("sharesPerSender", 5, 0, 100);
        b.pop();

        SPEC = b.build();
    }

    private ArcServerConfig() {}

    static ServerPolicy policy() {
        if (!SPEC.isLoaded()) {
            // Before a server exists there is nobody to deny anything to.
            return ServerPolicy.DEFAULTS;
        }
        return new ServerPolicy(
                CUSTOM_ANIMATIONS.get(),
                SHARING.get(),
                MAX_CLIP_KILOBYTES.get(),
                MAX_CLIPS_PER_PLAYER.get(),
                MAX_STORED_KILOBYTES_PER_PLAYER.get());
    }

    /** A limit's value, or its default while no server is running to read one from. */
    static int get(ForgeConfigSpec.IntValue value, int before) {
        // Callers pass the spec's own default here, e.g. uploadsPerMinute passes 8, so the answer
        // is the same before and after loading an untouched file.
        return SPEC.isLoaded() ? value.get() : before;
    }

    // ---------------- watching the file for changes ----------------

    static void watch(Path path) {
        file = path;
        // Taking the time now means the file as it stands at start is not treated as an edit on
        // the first poll.
        seen = modified();
    }

    static void unwatch() {
        file = null;
    }

    private static long modified() {
        try {
            return file != null && Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : Long.MIN_VALUE;
        } catch (IOException e) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Re-read the file if it has changed on disk.
     *
     * @return true if any value changed, so those currently online can be told.
     */
    static boolean reloadIfEdited() {
        if (file == null || !SPEC.isLoaded()) {
            return false;
        }
        long now = modified();
        // Equality rather than ordering, so any change of timestamp, even to an earlier one,
        // triggers a re-read.
        if (now == seen) {
            return false;
        }
        // Updated before parsing, so a file that fails to parse is not re-read every 40 ticks
        // until it is edited again.
        seen = now;
        try (CommentedFileConfig c = CommentedFileConfig.builder(file).sync().build()) {
            c.load();
            boolean changed = false;
            // Using |= instead of || keeps every later apply running after the first change is
            // found.
            changed |= apply(c, "animations.customAnimations", CUSTOM_ANIMATIONS);
            changed |= apply(c, "animations.sharing", SHARING);
            // Each key is applied on its own, so the unspecified iteration order of Map.of does
            // not affect the result.
            for (Map.Entry<String, ForgeConfigSpec.IntValue> e : Map.of(
                    "limits.maxClipKilobytes", MAX_CLIP_KILOBYTES,
                    "limits.maxClipsPerPlayer", MAX_CLIPS_PER_PLAYER,
                    "limits.maxStoredKilobytesPerPlayer", MAX_STORED_KILOBYTES_PER_PLAYER,
                    "limits.uploadsPerMinute", UPLOADS_PER_MINUTE,
                    "limits.baselineChangesPerMinute", BASELINE_CHANGES_PER_MINUTE,
                    "limits.sharesPerSender", SHARES_PER_SENDER).entrySet()) {
                changed |= apply(c, e.getKey(), e.getValue());
            }
            return changed;
        } catch (RuntimeException e) {
            // An unreadable file: keep what we have rather than reset the server.
            ZalleTorMod.LOGGER.warn("[Arc] Could not read {}; keeping the settings as they were", file, e);
            return false;
        }
    }

    private static boolean apply(Config c, String path, ForgeConfigSpec.BooleanValue value) {
        Object raw = c.get(path);
        // An absent key or a value of another type leaves the setting as it was.
        if (raw instanceof Boolean b && b != value.get()) {
            value.set(b);
            return true;
        }
        return false;
    }

    private static boolean apply(Config c, String path, ForgeConfigSpec.IntValue value) {
        Object raw = c.get(path);
        // The number is narrowed with intValue, so 12.7 is compared and stored as 12.
        if (raw instanceof Number n && n.intValue() != value.get()) {
            // Never adopt a value the config itself calls out of range.
            if (SPEC.getSpec().get(path) instanceof ForgeConfigSpec.ValueSpec v
                    && !v.test(n.intValue())) {
                return false;
            }
            // Sets the live value that policy and get read from that point on.
            value.set(n.intValue());
            return true;
        }
        return false;
    }
}
