package com.zalletor.client;

import com.zalletor.ZalleTorMod;
import com.zalletor.core.runtime.MovementProcedural;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Arc's client-local settings, persisted as {@code <gameDir>/arc/settings.json}.
 * Currently this holds the foot IK toggle.
 */
public final class ArcSettings {

    private ArcSettings() {}

    /**
     * Every read and write goes through this one path, so load and save always agree on the
     * location.
     */
    static Path file() {
        return FMLPaths.GAMEDIR.get().resolve("arc").resolve("settings.json");
    }

    /** Read the file and push the value into the runtime. A missing or unreadable file means the defaults. */
    public static void load() {
        // Off unless the file says otherwise. This holds for a missing file, a read or parse
        // failure, and a file without "foot_ik".
        boolean footIk = false;
        Path f = file();
        if (Files.isRegularFile(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                // A top level that is not an object, or a "foot_ik" Gson cannot read as a boolean,
                // throws. The catch below handles that.
                footIk = o.has("foot_ik") && o.get("foot_ik").getAsBoolean();
            } catch (IOException | RuntimeException e) {
                ZalleTorMod.LOGGER.error("[Arc] Could not read {}; using the defaults", f, e);
            }
        }
        // Runs even after a failed read, so the runtime always receives a value, even if it is
        // only the default.
        MovementProcedural.setFootIk(footIk);
    }

    /** The toggle. Applies live and persists. */
    public static void setFootIk(boolean on) {
        // Applied before the write, so a failed save cannot block the live change.
        MovementProcedural.setFootIk(on);

        JsonObject o = new JsonObject();
        // load never reads "format"; only "foot_ik" affects the result.
        o.addProperty("format", 1);
        o.addProperty("foot_ik", on);

        Path f = file();
        try {
            Files.createDirectories(f.getParent());
            Files.writeString(f, new GsonBuilder().setPrettyPrinting().create().toJson(o),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The toggle already took effect in this session; only its persistence is lost.
            ZalleTorMod.LOGGER.error("[Arc] Could not save {}", f, e);
        }
    }
}
