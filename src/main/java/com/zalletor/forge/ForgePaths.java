package com.zalletor.forge;

import java.io.File;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Where Arc keeps its files, under Forge's game directory. Each folder is made when missing,
 * since callers write into it at once. Used on both sides.
 */
public final class ForgePaths {

    /**
     * Only static lookups; never instantiated.
     */
    private ForgePaths() {}

    /** The clip library: {@code <gameDir>/animations}. */
    public static File getAnimationDirectory() {
        return dir("animations");
    }

    /** Arc Flash recordings: {@code <gameDir>/arc/recordings}. */
    public static File getRecordingDirectory() {
        return dir("arc/recordings");
    }

    /** Arc Flash scenes: {@code <gameDir>/arc/scenes}. */
    public static File getSceneDirectory() {
        return dir("arc/scenes");
    }

    /** The export pack that {@code /arc export} writes into: {@code <gameDir>/arc/pack}. */
    public static File getExportPackDirectory() {
        return dir("arc/pack");
    }

    /** The user's own easing presets: {@code <gameDir>/arc/easing_presets}. */
    public static File getEasingPresetDirectory() {
        return dir("arc/easing_presets");
    }

    /**
     * A path with "/" resolves as nested folders under the game directory.
     */
    private static File dir(String path) {
        File dir = FMLPaths.GAMEDIR.get().resolve(path).toFile();
        // Makes parent folders too. A folder that already exists is left as it is.
        dir.mkdirs();
        return dir;
    }
}
