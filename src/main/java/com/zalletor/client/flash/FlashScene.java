package com.zalletor.client.flash;

import com.zalletor.ZalleTorMod;
import com.zalletor.client.screen.history.CameraKeyCommands;
import com.zalletor.core.camera.CameraShake;
import com.zalletor.core.camera.CameraTrack;
import com.zalletor.core.flash.FlashHeader;
import com.zalletor.core.flash.SceneFile;
import com.zalletor.core.flash.ScenePath;
import com.zalletor.forge.ForgePaths;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * The scene open in Flash mode.
 *
 * Currently exactly one <strong>actor</strong>. Everything here is mutated live and saved on
 * demand; the camera key commands work on the scene's camera track through {@link #camera}.
 */
public final class FlashScene {

    /**
     * Holds the one open scene: begin replaces it and end clears it, so at most one exists at a
     * time.
     */
    private static FlashScene current;

    public final SceneFile data;
    private File file;
    private boolean dirty;

    private FlashScene(SceneFile data, File file) {
        this.data = data;
        this.file = file;
    }

    /** The open scene, {@code null} outside of Flash mode. */
    public static FlashScene current() { return current; }

    /**
     * An opened scene file is used as is, together with its file. Otherwise a new scene is built
     * from the recording, and it has no file until the first save.
     */
    static void begin(FlashReplay replay, SceneFile opened, File file, String recordingHash) {
        if (opened != null) {
            current = new FlashScene(opened, file);
            return;
        }
        SceneFile fresh = new SceneFile();
        // replace strips every ".arcrec" in the name, not only a trailing one: "world.arcrec"
        // gives "world".
        String base = replay.file.getName().replace(".arcrec", "");
        fresh.id = FlashHeader.fileSafe(base);
        fresh.name = base;
        fresh.recordingFile = replay.file.getName();
        fresh.recordingHash = recordingHash;
        fresh.lengthTicks = replay.clock.length();
        current = new FlashScene(fresh, null);
    }

    /** Drops the scene (leaving Flash mode). */
    static void end() { current = null; }

    // ------------------------------------------------------------------
    //  The actor
    // ------------------------------------------------------------------

    /** The scene's actor, created on first use. */
    public SceneFile.Actor actor() {
        // The actor is created lazily, so callers can always use index 0. Creating it does not
        // mark the scene dirty.
        if (data.actors.isEmpty()) {
            SceneFile.Actor a = new SceneFile.Actor();
            a.id = "character";
            a.profile = "recorded";
            a.clip = ""; // without motion
            a.startTick = 0;
            a.loop = true;
            // A NaN x is the "not placed" marker that actorPlaced and toSave check.
            a.x = Double.NaN; // not placed in the world yet
            data.actors.add(a);
        }
        return data.actors.get(0);
    }

    /** Whether the actor is already placed in the world. */
    public boolean actorPlaced() {
        return !data.actors.isEmpty() && !Double.isNaN(data.actors.get(0).x);
    }

    /** Places (or moves) the actor inside the world. */
    public void placeActor(double x, double y, double z, float yaw) {
        SceneFile.Actor a = actor();
        a.x = x;
        a.y = y;
        a.z = z;
        a.yaw = yaw;
        dirty = true;
    }

    /** Sets the clip the actor performs. */
    public void setClip(String clipId, boolean loop) {
        SceneFile.Actor a = actor();
        // clipId must not be null. The same clip with the same loop flag leaves dirty untouched.
        if (clipId.equals(a.clip) && a.loop == loop) return;
        a.clip = clipId;
        a.loop = loop;
        dirty = true;
    }

    /** Sets the tick where the actor starts moving. */
    public void setStartTick(int tick) {
        SceneFile.Actor a = actor();
        // The comparison uses the raw tick, but a negative tick is stored as 0.
        if (a.startTick == tick) return;
        a.startTick = Math.max(0, tick);
        dirty = true;
    }

    // ------------------------------------------------------------------
    //  Hidden entities
    // ------------------------------------------------------------------

    /** Whether the scene hides this entity. */
    public boolean hides(UUID entity) {
        return data.hidden.contains(entity.toString());
    }

    /** Whether there is a hidden entity near a position. */
    public boolean hidesNear(double x, double y, double z) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || data.hidden.isEmpty()) return false;
        // The box reaches 1.5 blocks each way horizontally, and from 2.5 below to 0.5 above the
        // position.
        AABB around = new AABB(x - 1.5, y - 2.5, z - 1.5, x + 1.5, y + 0.5, z + 1.5);
        return !level.m_6249_((Entity) null, around, e -> hides(e.m_20148_())).isEmpty();
    }

    /** Hides (or shows again) an entity. */
    public void setHidden(UUID entity, boolean hidden) {
        // add and remove report whether the set changed, so hiding an already hidden entity leaves
        // dirty as it was.
        boolean changed = hidden ? data.hidden.add(entity.toString()) : data.hidden.remove(entity.toString());
        dirty |= changed;
    }

    /** Marks the open scene for saving. */
    void markDirty() { dirty = true; }

    // ------------------------------------------------------------------
    //  Camera
    // ------------------------------------------------------------------

    /** Host for the scene's camera track, used by the camera key commands. */
    public final CameraKeyCommands.Holder camera = new CameraKeyCommands.Holder() {
        @Override public CameraTrack track() { return data.cameraTrack; }
        @Override public void setTrack(CameraTrack t) {
            // An empty track is stored as null, the same as no track.
            data.cameraTrack = (t == null || t.isEmpty()) ? null : t;
            dirty = true;
        }
        @Override public CameraTrack.Space space() { return CameraTrack.Space.WORLD; }
    };

    // ------------------------------------------------------------------
    //  Paths and shakes
    // ------------------------------------------------------------------

    /** Replaces the whole motion path of the actor. */
    public void setPath(List<ScenePath.Key> keys) {
        SceneFile.Actor a = actor();
        a.path.clear();
        a.path.addAll(keys);
        dirty = true;
    }

    /** The shakes were changed -- keep the list sorted by tick. */
    public void shakesChanged() {
        data.shakes.sort(Comparator.comparingInt(CameraShake.Shake::tick));
        dirty = true;
    }

    // ------------------------------------------------------------------
    //  State and save
    // ------------------------------------------------------------------

    /** True if there are unsaved changes. */
    public boolean dirty() { return dirty; }

    /** The scene's name. */
    public String name() { return data.name; }

    /** Saves the scene (to its file, or a new one in the scene folder). @return error or null. */
    public String save() {
        // A scene without a file goes to "<id>.arcscene.json" in the scene folder, e.g.
        // "world.arcscene.json". A file already there with that name is overwritten.
        File out = file != null ? file : new File(ForgePaths.getSceneDirectory(), data.id + ".arcscene.json");
        try {
            Files.writeString(out.toPath(), toSave().toJson(), StandardCharsets.UTF_8);
            // file and dirty change only after a successful write. If the first save fails, the
            // scene stays without a file and still dirty.
            file = out;
            dirty = false;
            return null;
        } catch (IOException | RuntimeException e) {
            ZalleTorMod.LOGGER.error("[Arc Flash] could not save scene {}", data.id, e);
            return e.getMessage();
        }
    }

    /** The scene ready to be <strong>saved</strong>. */
    private SceneFile toSave() {
        // This builds a separate SceneFile, so unplaced actors can be left out without removing
        // them from the live scene.
        SceneFile out = new SceneFile();
        out.id = data.id;
        out.name = data.name;
        out.recordingFile = data.recordingFile;
        out.recordingHash = data.recordingHash;
        out.lengthTicks = data.lengthTicks;
        out.hidden.addAll(data.hidden);
        for (SceneFile.Actor a : data.actors)
            if (!Double.isNaN(a.x)) out.actors.add(a); // actors never placed are not saved
        out.props.addAll(data.props);
        out.cameraTrack = data.cameraTrack;
        out.shakes.addAll(data.shakes);
        return out;
    }

    /** The recording a scene refers to, in the recording folder. */
    static File recordingOf(SceneFile scene) {
        return new File(ForgePaths.getRecordingDirectory(), scene.recordingFile);
    }

    /**
     * Runs {@code change} on every scene file on disk, plus the open scene. Files for which it
     * returns true are written back.
     *
     * @return how many scene files were changed.
     */
    public static int rewriteScenes(Predicate<SceneFile> change) {
        int changed = 0;
        // listFiles gives null when the folder cannot be listed; then only the open scene is
        // passed to change.
        File[] files = ForgePaths.getSceneDirectory().listFiles((dir, name) -> name.endsWith(".arcscene.json"));
        if (files != null) for (File f : files) {
            try {
                SceneFile scene = SceneFile.parse(Files.readString(f.toPath()));
                if (change.test(scene)) {
                    Files.writeString(f.toPath(), scene.toJson(), StandardCharsets.UTF_8);
                    changed++;
                }
            } catch (IOException | RuntimeException e) {
                // A scene that fails to read, parse or write is logged and skipped, and the
                // remaining files are still processed.
                ZalleTorMod.LOGGER.warn("[Arc Flash] Could not update the scene {}: {}", f.getName(), e.getMessage());
            }
        }
        FlashScene open = current();
        // The open scene is changed in memory only. It is not written, not counted and not marked
        // dirty.
        if (open != null) change.test(open.data);
        return changed;
    }
}
