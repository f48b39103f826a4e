package com.zalletor.core.runtime;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.graph.AnimationGraph;
import com.zalletor.core.graph.GraphLoader;
import com.zalletor.core.runtime.events.AnimationEventListener;
import com.zalletor.core.runtime.events.GlobalRootMotionListener;
import com.zalletor.core.serialization.AnimationStorage;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Central manager for animation runtime
 * 
 * Manages per-player animation controllers and coordinates playback, events, etc.
 * Spawning renderers and attaching bone contexts is left to platform-specific implementations
 */
public class AnimationRuntimeManager {
    /**
     * Created eagerly when the class loads; all callers share one controller map.
     */
    private static final AnimationRuntimeManager INSTANCE = new AnimationRuntimeManager();

    public static AnimationRuntimeManager getInstance() {
        return INSTANCE;
    }

    /**
     * computeIfAbsent on this map is atomic, so each UUID gets exactly one controller.
     */
    private final Map<UUID, PlayerAnimationController> playerControllers = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists let controllers iterate listeners while others are added or removed.
     */
    private final List<AnimationEventListener> globalListeners = new CopyOnWriteArrayList<>();
    private final List<GlobalRootMotionListener> globalRootMotionListeners = new CopyOnWriteArrayList<>();

    /** Hears root motion from every player controller. */
    public void addGlobalRootMotionListener(GlobalRootMotionListener listener) {
        if (listener != null) {
            globalRootMotionListeners.add(listener);
        }
    }

    public void removeGlobalRootMotionListener(GlobalRootMotionListener listener) {
        globalRootMotionListeners.remove(listener);
    }

    /**
     * Adds a listener to every existing player controller AND to controllers created later.
     */
    public void addGlobalEventListener(AnimationEventListener listener) {
        if (listener == null) {
            return;
        }
        // A listener added twice is held twice here; each remove takes off one occurrence.
        globalListeners.add(listener);
        for (PlayerAnimationController controller : playerControllers.values()) {
            controller.addEventListener(listener);
        }
    }

    public void removeGlobalEventListener(AnimationEventListener listener) {
        globalListeners.remove(listener);
        for (PlayerAnimationController controller : playerControllers.values()) {
            controller.removeEventListener(listener);
        }
    }

    /**
     * The transition table file on disk. Null means none. Re-read when the file changes.
     */
    private volatile File transitionsFile = null;
    private TransitionTable transitions = TransitionTable.EMPTY;
    /**
     * Sentinel that forces a reload on the next read.
     */
    private long transitionsStamp = Long.MIN_VALUE;

    public void setTransitionsFile(File file) {
        // Locked together with transitions(), so the file and its stamp change as one.
        synchronized (this) {
            transitionsFile = file;
            transitionsStamp = Long.MIN_VALUE; // next read reloads
        }
    }

    /**
     * Reloads when the file changed. A missing file or one that fails to load yields an
     * empty table.
     */
    public synchronized TransitionTable transitions() {
        File file = transitionsFile;
        if (file == null) {
            return TransitionTable.EMPTY;
        }
        // The stamp mixes modification time and length: time 1000 and length 20 give 31020. An
        // edit that keeps both unchanged is not noticed. -1 marks a missing file.
        long stamp = file.isFile() ? file.lastModified() * 31L + file.length() : -1;
        if (stamp != transitionsStamp) {
            transitionsStamp = stamp;
            // A missing file yields an empty table; the table loads once the file appears.
            if (stamp == -1) {
                transitions = TransitionTable.EMPTY;
            } else {
                try {
                    transitions = TransitionTable.load(file);
                    System.out.println("[Arc] Transition table: " + transitions.size()
                            + " pair(s) from " + file);
                } catch (IOException e) {
                    // The stamp is already updated, so a refused file is not retried until it
                    // changes.
                    transitions = TransitionTable.EMPTY; // refused — do not half-apply one
                    System.err.println("[Arc] Transition table refused, running without one: "
                            + e.getMessage());
                }
            }
        }
        return transitions;
    }

    // --- authored state graphs ----------------------------------------------------------------

    private volatile File graphDirectory = null;
    private final Map<String, AnimationGraph> graphs = new ConcurrentHashMap<>();
    /** Stamp of each file AS LOADED, so a changed file is re-parsed. */
    private final Map<String, Long> graphStamps = new ConcurrentHashMap<>();

    /**
     * Only the disk caches are cleared; bundled graphs stay cached.
     */
    public void setGraphDirectory(File directory) {
        graphDirectory = directory;
        graphs.clear();
        graphStamps.clear();
    }

    /** The graphs on disk, by id — one per {@code <id>.json}. */
    public List<String> graphIds() {
        File dir = graphDirectory;
        // listFiles returns null when the path is not a readable directory, which gives an empty
        // list.
        File[] files = dir == null ? null
                : dir.listFiles((d, n) -> n.toLowerCase().endsWith(".json"));
        if (files == null) {
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        for (File f : files) {
            // Strips the five characters of ".json".
            ids.add(f.getName().substring(0, f.getName().length() - 5));
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * The graph with this id, re-loaded when its file changes. Null when there is no id, no
     * directory, or the id isn't a valid id.
     */
    public synchronized AnimationGraph graph(String id) {
        File dir = graphDirectory;
        // The pattern allows no dots or separators, so the file always resolves directly inside
        // dir.
        if (dir == null || id == null || !id.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        File file = new File(dir, id + ".json");
        if (!file.isFile()) {
            // not on disk — fall back to a bundled graph, if any
            return builtInGraph(id);
        }
        long stamp = file.isFile() ? file.lastModified() * 31L + file.length() : -1;
        Long known = graphStamps.get(id);
        // known unboxes here, so this compares values, not Long identity.
        if (known == null || known != stamp) {
            graphStamps.put(id, stamp);
            // The old graph is dropped before loading, so a failed reload leaves no graph rather
            // than a stale one.
            graphs.remove(id);
            if (stamp != -1) {
                // clips load from the graph directory's own clips/ first, then from its parent
                File clipDir = dir.getParentFile();
                File ownClips = new File(dir, "clips");
                try {
                    graphs.put(id, GraphLoader.load(file, clipId -> {
                        AnimationClip own = AnimationStorage.loadAnimation(clipId, ownClips);
                        return own != null ? own
                                : AnimationStorage.loadAnimation(clipId, clipDir);
                    }));
                    System.out.println("[Arc] Graph " + id + " loaded from " + file);
                } catch (IOException e) {
                    // refused, and no graph until the file changes
                    System.err.println("[Arc] Graph " + id + " refused: " + e.getMessage());
                }
            }
        }
        return graphs.get(id);
    }

    /** Bundled graphs by id; a missing one is cached as null. */
    private final Map<String, AnimationGraph> builtIn = new HashMap<>();

    /** A graph bundled with the mod's resources, or null. */
    private AnimationGraph builtInGraph(String id) {
        if (builtIn.containsKey(id)) {
            return builtIn.get(id);
        }
        AnimationGraph g = null;
        try (InputStream in = AnimationRuntimeManager.class
                .getResourceAsStream("/assets/arc/graphs/" + id + ".json")) {
            if (in != null) {
                // bundled graphs get no clip source
                g = GraphLoader.parse(JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)
                ), clipId -> null);
                System.out.println("[Arc] Graph " + id + " loaded from Arc's own");
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[Arc] Arc's own graph " + id + " refused: " + e.getMessage());
        }
        // A failed or absent resource caches null, so it is not looked up or parsed again.
        builtIn.put(id, g);
        return g;
    }

    /**
     * Gets or creates animation controller for a player
     */
    public PlayerAnimationController getController(UUID playerUUID) {
        // The factory runs inside computeIfAbsent, so listeners are attached before any caller
        // sees the controller.
        return playerControllers.computeIfAbsent(playerUUID, k -> {
            PlayerAnimationController controller = new PlayerAnimationController();
            // the controller asks for the current table each time, so a changed file takes effect
            controller.setTransitions(this::transitions);
            controller.addRootMotionListener((c, intent) -> {
                for (GlobalRootMotionListener globalListener : globalRootMotionListeners) {
                    // playerUUID is captured here, so global listeners learn which player moved.
                    globalListener.onRootMotion(playerUUID, c, intent);
                }
            });
            for (AnimationEventListener listener : globalListeners) {
                controller.addEventListener(listener);
            }
            return controller;
        });
    }

    /** The player's controller WITHOUT creating one, or null. */
    public PlayerAnimationController peekController(UUID playerUUID) {
        return playerControllers.get(playerUUID);
    }

    /**
     * Runs {@code action} on every live controller, without creating any.
     */
    public void forEachController(Consumer<PlayerAnimationController> action) {
        playerControllers.values().forEach(action);
    }

    /** Number of live controllers. */
    public int controllerCount() {
        return playerControllers.size();
    }

    /**
     * Plays an animation for a specific player
     */
    public void playAnimation(UUID playerUUID, AnimationClip clip, float speed, boolean loop) {
        playAnimation(playerUUID, clip, speed, loop, 0f);
    }

    /**
     * Plays an animation for a specific player, starting at the given time.
     */
    public void playAnimation(UUID playerUUID, AnimationClip clip, float speed, boolean loop, float initialTimeSeconds) {
        getController(playerUUID).play(clip, speed, loop, initialTimeSeconds);
    }

    /**
     * Plays an animation for a specific player, starting at the given time and blending in
     * over {@code blendSeconds}.
     */
    public void playAnimation(UUID playerUUID, AnimationClip clip, float speed, boolean loop,
                              float initialTimeSeconds, float blendSeconds) {
        getController(playerUUID).play(clip, speed, loop, initialTimeSeconds, blendSeconds);
    }

    /** Plays a clip on a layer. {@code blendSeconds < 0} uses the controller's play without
     *  a blend time. */
    public void playAnimation(UUID playerUUID, AnimationLayer layer, AnimationClip clip,
                              float speed, boolean loop,
                              float initialTimeSeconds, float blendSeconds) {
        PlayerAnimationController controller = getController(playerUUID);
        if (blendSeconds < 0) {
            controller.play(layer, clip, speed, loop, initialTimeSeconds);
        } else {
            controller.play(layer, clip, speed, loop, initialTimeSeconds, blendSeconds);
        }
    }

    /** Layer-only stop, {@code fadeSeconds < 0} = stop without a fade time (same sentinel as play). */
    public void stopAnimation(UUID playerUUID, AnimationLayer layer, float fadeSeconds) {
        // Looks up without creating, so stopping a player with no controller does nothing.
        PlayerAnimationController controller = playerControllers.get(playerUUID);
        if (controller == null) {
            return;
        }
        if (fadeSeconds < 0) {
            controller.stop(layer);
        } else {
            controller.stop(layer, fadeSeconds);
        }
    }

    /**
     * Stops animation for a player
     */
    public void stopAnimation(UUID playerUUID) {
        PlayerAnimationController controller = playerControllers.get(playerUUID);
        if (controller != null) {
            controller.stop();
        }
    }

    /** Stops animation for a player with a fade-out blend. */
    public void stopAnimation(UUID playerUUID, float fadeSeconds) {
        PlayerAnimationController controller = playerControllers.get(playerUUID);
        if (controller != null) {
            controller.stop(fadeSeconds);
        }
    }

    public void setRate(UUID playerUUID, float rate) {
        PlayerAnimationController controller = playerControllers.get(playerUUID);
        if (controller != null) {
            controller.setRate(rate);
        }
    }

    /**
     * Updates all active animations
     */
    public void tick(float deltaSeconds) {
        // Weakly consistent iteration: a controller created during tick may or may not tick this
        // round.
        for (PlayerAnimationController controller : playerControllers.values()) {
            controller.tick(deltaSeconds);
        }
    }

    /**
     * Clears all controllers
     */
    public void clear() {
        // Controllers are dropped without stop() being called on them; the next getController
        // creates fresh ones.
        playerControllers.clear();
    }
}
