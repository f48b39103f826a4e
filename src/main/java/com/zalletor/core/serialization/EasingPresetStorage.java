package com.zalletor.core.serialization;

import com.zalletor.core.animation.EasingPreset;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Saving and loading {@link EasingPreset} curves as their own files, kept
 * apart from clips.
 *
 * <p>Each preset is one small JSON file in the presets folder, holding its
 * name, the hold flag, and the two curve handles.
 */
public final class EasingPresetStorage {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private EasingPresetStorage() {
    }

    /** The saved preset names in {@code presetDirectory}, sorted, ".json" stripped. */
    public static List<String> listPresets(File presetDirectory) {
        // Unlike the clip listing, no file is excluded here. A null from listFiles (absent folder)
        // reads as empty.
        File[] files = presetDirectory.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
        if (files == null || files.length == 0) return Collections.emptyList();
        List<String> names = new ArrayList<>();
        for (File f : files) {
            String name = f.getName();
            names.add(name.substring(0, name.length() - 5));
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Saves {@code preset} under the presets folder, overwriting a preset of
     * the same name. The filename goes through {@link
     * AnimationStorage#storageKey}.
     *
     * @return true if the file was written, false otherwise.
     */
    public static boolean savePreset(EasingPreset preset, File presetDirectory) {
        // A null, nameless or blank preset has no file to go to and is refused.
        if (preset == null || preset.name() == null || preset.name().trim().isEmpty()) return false;
        // The name is trimmed before keying, so " Soft " and "Soft" share one file. Names with the
        // same storage key overwrite each other.
        File file = new File(presetDirectory, AnimationStorage.storageKey(preset.name().trim()) + ".json");
        JsonObject root = new JsonObject();
        root.addProperty("name", preset.name().trim());
        root.addProperty("hold", preset.hold());
        root.add("p1", handleJson(preset.p1x(), preset.p1y()));
        root.add("p2", handleJson(preset.p2x(), preset.p2y()));
        try (FileWriter writer = new FileWriter(file)) {
            GSON.toJson(root, writer);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the preset saved as {@code name}, or null if it is missing or
     * malformed. The name stored in the file wins; {@code name} is used only
     * when the file has none.
     */
    public static EasingPreset loadPreset(String name, File presetDirectory) {
        File file = new File(presetDirectory, AnimationStorage.storageKey(name) + ".json");
        if (!file.exists()) return null;
        try (FileReader reader = new FileReader(file)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            float[] p1 = handle(root, "p1");
            float[] p2 = handle(root, "p2");
            // Both handles must be valid, or the whole preset is refused.
            if (p1 == null || p2 == null) return null;
            // A file without the flag reads as not hold.
            boolean hold = root.has("hold") && root.get("hold").getAsBoolean();
            String displayName = root.has("name") ? root.get("name").getAsString() : name;
            return new EasingPreset(displayName, hold, p1[0], p1[1], p2[0], p2[1]);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Deletes the preset {@code name}. @return true if a file was removed. */
    public static boolean deletePreset(String name, File presetDirectory) {
        File file = new File(presetDirectory, AnimationStorage.storageKey(name) + ".json");
        if (!file.exists()) return false;
        return file.delete();
    }

    private static JsonArray handleJson(float x, float y) {
        JsonArray a = new JsonArray();
        a.add(x);
        a.add(y);
        return a;
    }

    /**
     * Reads one handle, or null if it is missing or malformed: a half-written
     * or hand-broken preset file loads as nothing rather than as a curve
     * nobody asked for.
     */
    private static float[] handle(JsonObject root, String key) {
        if (!root.has(key) || !root.get(key).isJsonArray()) return null;
        JsonArray a = root.getAsJsonArray(key);
        if (a.size() != 2) return null;
        try {
            float x = a.get(0).getAsFloat();
            float y = a.get(1).getAsFloat();
            // x outside 0..1 is refused. y may leave 0..1 for overshoot, for example 1.4, but a
            // NaN or infinite y is refused.
            if (x < 0f || x > 1f || Float.isNaN(y) || Float.isInfinite(y)) return null;
            return new float[]{x, y};
        } catch (RuntimeException e) {
            return null;
        }
    }
}
