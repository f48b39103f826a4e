/*
 * Holds the accent colour choice as static state: either a preset's fixed ARGB, or, when preset is
 * null, a custom hue turned into a colour by hsv with fixed saturation and value. Each setter, and
 * load, ends by calling changed, which pushes colour() and the everywhere flag into Tokens so the
 * live palette follows every change. load reads a JSON file under the game directory and save
 * writes the same keys back; save does not push anything to the palette.
 */
package com.zalletor.client.screen.theme;

import com.zalletor.ZalleTorMod;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.fml.loading.FMLPaths;

/** A user-customisable UI accent colour: a preset, or a custom hue. */
public final class Accent {
    private Accent() {
    }

    /** Saturation and value used for a custom hue. */
    public static final float CUSTOM_S = 0.55f, CUSTOM_V = 1f;

    public enum Preset {
        PEARL("Pearl", 0xFFE4E4EC),
        EMBER("Ember", 0xFFFF8A4C),
        MINT("Mint", 0xFF43D9A8),
        SKY("Sky", 0xFF5AB4FF),
        ROSE("Rose", 0xFFFF6B95),
        GOLD("Gold", 0xFFF5C451),
        VIOLET("Violet", 0xFFB478FF);

        public final String label;
        public final int argb;

        Preset(String label, int argb) {
            this.label = label;
            this.argb = argb;
        }
    }

    /**
     * A null preset means custom-hue mode; colour() then derives the colour from hue.
     */
    private static Preset preset = Preset.PEARL;
    /**
     * choose leaves hue alone, so returning to custom mode restores the last hue, and save always
     * writes it.
     */
    private static float hue = 0.6f;
    /** Whether the 3D stage is tinted in the accent. */
    private static boolean tintStage = true;
    /** Whether the accent is applied everywhere; passed on to {@link Tokens#applyAccent}. */
    private static boolean everywhere = true;

    public static Preset preset() {
        return preset;
    }

    public static float hue() {
        return hue;
    }

    public static boolean tintsStage() {
        return tintStage;
    }

    public static boolean everywhere() {
        return everywhere;
    }

    public static int colour() {
        return preset != null ? preset.argb : hsv(hue, CUSTOM_S, CUSTOM_V);
    }

    public static void choose(Preset p) {
        preset = p;
        changed();
    }

    public static void chooseHue(float h) {
        preset = null;
        // Clamped to [0,1]; for example 1.3 becomes 1, which hsv maps to the same red as 0 because
        // it uses only the fractional part.
        hue = Math.max(0f, Math.min(1f, h));
        changed();
    }

    public static void setTintStage(boolean on) {
        tintStage = on;
        changed();
    }

    public static void setEverywhere(boolean on) {
        everywhere = on;
        changed();
    }

    /** Pushes the current accent into the live palette in {@link Tokens}. */
    private static void changed() {
        Tokens.applyAccent(colour(), everywhere);
    }

    /** HSV, each in [0,1], to the opaque ARGB the rest of the palette uses. */
    public static int hsv(float h, float s, float v) {
        // The fractional hue times six gives a sector and a position within it. For the default
        // 0.6: f=3.6, sector 3, fraction 0.6; with s=0.55 and v=1, p=0.45 and q=0.67, giving
        // r=0.45, g=0.67, b=1, which packs to 0xFF73ABFF.
        float f = (h - (float) Math.floor(h)) * 6f;
        // The modulo keeps the sector in 0..5 even if float rounding lets floor(f) reach 6.
        int i = (int) Math.floor(f) % 6;
        f -= (float) Math.floor(f);
        float p = v * (1f - s);
        float q = v * (1f - s * f);
        float t = v * (1f - s * (1f - f));
        float r, g, b;
        switch (i) {
            case 0 -> {
                r = v;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = v;
                b = p;
            }
            case 2 -> {
                r = p;
                g = v;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = v;
            }
            case 4 -> {
                r = t;
                g = p;
                b = v;
            }
            default -> {
                r = v;
                g = p;
                b = q;
            }
        }
        // Each channel is scaled to 0..255 and rounded, and alpha is forced opaque.
        return 0xFF000000 | Math.round(r * 255f) << 16 | Math.round(g * 255f) << 8 | Math.round(b * 255f);
    }

    static Path file() {
        return FMLPaths.GAMEDIR.get().resolve("arc").resolve("theme.json");
    }

    /** Reads the saved choice, if any, and applies it. */
    public static void load() {
        Path f = file();
        if (Files.isRegularFile(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                var o = JsonParser.parseReader(r).getAsJsonObject();
                // A missing accent key is treated as pearl.
                String name = o.has("accent") ? o.get("accent").getAsString() : "pearl";
                // Cleared first so an unmatched name leaves it null; names are compared in lower
                // case, as save writes them.
                preset = null;
                for (Preset p : Preset.values()) {
                    if (p.name().toLowerCase(Locale.ROOT).equals(name)) {
                        preset = p;
                    }
                }
                if (o.has("hue")) {
                    hue = Math.max(0f, Math.min(1f, o.get("hue").getAsFloat()));
                }
                // "custom" keeps the null preset so the hue applies; any other unknown name falls
                // back to Pearl.
                if (preset == null && !"custom".equals(name)) {
                    preset = Preset.PEARL;
                }
                // Absent flags default to true.
                tintStage = !o.has("tint_stage") || o.get("tint_stage").getAsBoolean();
                everywhere = !o.has("everywhere") || o.get("everywhere").getAsBoolean();
            } catch (IOException | RuntimeException e) {
                ZalleTorMod.LOGGER.error("[Arc] Could not read {}; using the default accent", f, e);
                preset = Preset.PEARL;
            }
        }
        // Runs even when no file exists, so the palette always receives the current state.
        changed();
    }

    public static void save() {
        var o = new JsonObject();
        o.addProperty("format", 1);
        o.addProperty("accent", preset == null ? "custom" : preset.name().toLowerCase(Locale.ROOT));
        // Hue is stored rounded to three decimals.
        o.addProperty("hue", (float) Math.round(hue * 1000f) / 1000f);
        o.addProperty("tint_stage", tintStage);
        o.addProperty("everywhere", everywhere);
        Path f = file();
        try {
            // Creates the parent directory first so the write does not fail on a first save.
            Files.createDirectories(f.getParent());
            Files.writeString(f, new GsonBuilder().setPrettyPrinting().create().toJson(o),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            ZalleTorMod.LOGGER.error("[Arc] Could not save {}", f, e);
        }
    }
}
