package com.zalletor.core.runtime;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.TimelineEvent;
import com.zalletor.core.animation.TimelineEventType;
import com.zalletor.core.baseline.RoleResolver;
import com.zalletor.core.graph.AnimationGraph;
import com.zalletor.core.model.BodyAttachment;
import com.zalletor.core.model.Bone;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;
import com.zalletor.core.runtime.events.AnimationEventListener;
import com.zalletor.core.runtime.events.GraphStateListener;
import com.zalletor.core.runtime.events.RootMotionListener;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.joml.Quaternionf;

/**
 * Drives the animation system during a running game: a stack of
 * {@link AnimationLayer playable layers} plus up to {@link #MAX_OVERLAYS} additive overlays.
 *
 * {@link #playAdditive} shifts the pose additively over whatever is underneath: it holds no
 * locomotion state of its own, so it rides an action or vanilla alike.
 *
 * Every playing layer carries its own timeline and its own event dispatcher. {@link #play}
 * and the base graph write the base layer; the layer-aimed {@code play} overloads play on
 * a layer above it.
 *
 * The timeline runs in <b>sub-ticks</b>: {@link #SUB_TICKS} per game tick, so a clip can run
 * at a fractional rate. Times at the API edge are seconds, converted at 20 ticks a second
 * through {@link #subTicks(float)} and {@link #seconds(long)}.
 *
 * A host advances it with {@link #tick(float)} on the game tick and draws with
 * {@link #framePose(float)} at the render partial tick.
 */
public class PlayerAnimationController {

    /** Sub-ticks in one game tick. */
    public static final long SUB_TICKS = 1L << 16;
    /** Sub-ticks in one second (20 Hz). */
    private static final double SUB_TICKS_PER_SECOND = 20.0 * SUB_TICKS;
    /** A time within a hundredth of a tick of an integer tick is read as exactly that tick. */
    private static final double ON_TICK = 0.01;

    /** The body's default cross-fade between poses, in seconds. */
    public static final float DEFAULT_BLEND_SECONDS = 0.15f;

    /** The fastest rate accepted. */
    public static final float MAX_RATE = 10f;
    /** How long a trigger may wait to be consumed before it is forgotten: ten seconds. */
    private static final long MAX_TRIGGER_BUFFER_TICKS = 200;
    /** How far apart, and how far past the latest, vanilla poses may be and still give a speed:
     *  two ticks (a tenth of a second). */
    private static final double FRESH_TICKS = 2;

    /** A sub-tick count for {@code seconds} of timeline; a time within {@link #ON_TICK} of a
     *  whole tick lands exactly on it. */
    public static long subTicks(float seconds) {
        // The float seconds widen to double before the multiply. At 20 ticks a second, 0.15 s
        // comes out a hair above 3 ticks because of float rounding. That is within ON_TICK of 3,
        // so the result is exactly 3 × 65536 = 196608 sub-ticks. A NaN input fails the snap test,
        // and Math.round then gives 0.
        double ticks = seconds * 20.0;
        double whole = Math.rint(ticks);
        if (Math.abs(ticks - whole) < ON_TICK) return (long) whole * SUB_TICKS;
        // Off a whole tick, the count is rounded to the nearest sub-tick. For example, 0.1234 s is
        // 2.468 ticks, and 2.468 × 65536 ≈ 161742.85 rounds to 161743.
        return Math.round(ticks * SUB_TICKS);
    }

    /** Seconds for {@code subTicks} of timeline. */
    public static float seconds(long subTicks) {
        // SUB_TICKS_PER_SECOND is 20 × 65536 = 1310720, so 196608 sub-ticks read back as 0.15 s.
        return (float) (subTicks / SUB_TICKS_PER_SECOND);
    }

    /** {@code seconds} as a fractional tick count, the unit transition blends run in. */
    static double ticksOf(float seconds) {
        // Going through subTicks gives blends the same on-tick snap: 0.15 s becomes exactly 3.0
        // ticks.
        return subTicks(seconds) / (double) SUB_TICKS;
    }

    private final Map<AnimationLayer, LayerPlayer> layers = new EnumMap<>(AnimationLayer.class);

    // --- additive overlays ---

    /** The most overlays active at once; playing a new slot past this fades the oldest out. */
    public static final int MAX_OVERLAYS = 4;

    /** Active overlays by slot, in the order they were played: {@link #drawStack} lays them
     *  down in this order, so a later overlay lands on top of an earlier one. Re-using a slot
     *  moves it to the end. */
    private final LinkedHashMap<String, AdditiveOverlay> overlays = new LinkedHashMap<>();
    /** Overlays that have been stopped but are still blending out. They keep applying until
     *  they finish, and can no longer be looked up or stopped by slot. */
    private final List<AdditiveOverlay> fadingOverlays = new ArrayList<>();
    /** Subscribers to every layer's event dispatcher; each new overlay wires them in. */
    private final List<AnimationEventListener> listeners = new ArrayList<>();
    /** Graph parameters by name. */
    private final Map<String, Double> parameters = new HashMap<>();
    /** Fired triggers, stamped with the tick they fired on. */
    private final Map<String, Long> triggers = new HashMap<>();
    /** Ticks advanced so far; triggers are stamped with it. */
    private long tickCount = 0;

    private final List<RootMotionListener> rootMotionListeners = new ArrayList<>();

    private long clockSubTicks = 0;
    /** How far ahead of {@link #clockSubTicks} the frame last observed or drawn is, in ticks. */
    private double lastFrameAheadTicks = 0.0;
    /**
     * Never null, because setTransitions falls back to the empty table.
     */
    private Supplier<TransitionTable> transitions = () -> TransitionTable.EMPTY;

    /** Vanilla's last two observed poses. */
    private final Skeleton vanillaLatest = vanillaRest();
    private final Skeleton vanillaPrevious = vanillaRest();
    /** The tick each was taken at. NaN until sighted. */
    private double vanillaLatestTicks = Double.NaN;
    private double vanillaPreviousTicks = Double.NaN;

    /** The pose as of the last tick or stop; what {@link #framePose} returns when nothing poses. */
    private final Skeleton evaluatedSkeleton = new HumanoidSkeleton();
    /** The pose {@link #framePose} composes each frame. */
    private final Skeleton frameSkeleton = new HumanoidSkeleton();
    /** The upper layer's pose before it is laid over the base. */
    private final Skeleton upperScratch = new HumanoidSkeleton();

    public PlayerAnimationController() {
        for (AnimationLayer layer : AnimationLayer.PLAYABLE) layers.put(layer, new LayerPlayer(layer, this));
    }

    private LayerPlayer base() { return layers.get(AnimationLayer.BASE); }

    private LayerPlayer player(AnimationLayer layer) {
        LayerPlayer player = layers.get(layer);
        // Only PLAYABLE layers have a player; any other layer is rejected.
        if (player == null) throw new IllegalArgumentException(layer + " is not a layer clips are played on; use playAdditive");
        return player;
    }

    /** Subscribe for animation events on every layer, present and future (base and all overlays). */
    public void addEventListener(AnimationEventListener listener) {
        // Null is ignored. The list is kept so that overlays created later are wired to every
        // listener.
        if (listener == null) return;
        listeners.add(listener);
        for (LayerPlayer player : layers.values()) player.eventDispatcher.addListener(listener);
        for (AdditiveOverlay overlay : overlays.values()) overlay.eventDispatcher.addListener(listener);
    }

    public void removeEventListener(AnimationEventListener listener) {
        listeners.remove(listener);
        for (LayerPlayer player : layers.values()) player.eventDispatcher.removeListener(listener);
        for (AdditiveOverlay overlay : overlays.values()) overlay.eventDispatcher.removeListener(listener);
    }

    /** Subscribe for root motion intents. */
    public void addRootMotionListener(RootMotionListener listener) {
        if (listener != null) rootMotionListeners.add(listener);
    }

    public void removeRootMotionListener(RootMotionListener listener) {
        rootMotionListeners.remove(listener);
    }

    /** Hands a root motion intent to every root motion listener. */
    void emitRootMotion(RootMotionIntent intent) {
        for (RootMotionListener listener : rootMotionListeners) listener.onRootMotion(this, intent);
    }

    /* ------------------------------------------------------------------------
     * Graphs on the playable layers: chosen explicitly, or installed as a default.
     * ------------------------------------------------------------------------ */

    /** Layers whose graph was set explicitly with {@link #setGraph}; only {@link #releaseGraph}
     *  clears this, and {@link #setDefaultGraph} leaves these layers alone. */
    private final Set<AnimationLayer> graphChosen = EnumSet.noneOf(AnimationLayer.class);
    /** Layers whose current graph was installed by {@link #setDefaultGraph}. Cleared when
     *  {@link #setGraph} chooses that layer's graph. */
    private final Set<AnimationLayer> defaultGraph = EnumSet.noneOf(AnimationLayer.class);

    /** Drive a layer with the given graph, replacing whatever did before, including a default
     *  graph. The choice is sticky: {@link #setDefaultGraph} will not replace it until
     *  {@link #releaseGraph} frees the layer again. */
    public void setGraph(AnimationLayer layer, AnimationGraph graph) {
        // The layer is marked chosen and unmarked as default before the graph is set, so later
        // setDefaultGraph calls return early for it.
        graphChosen.add(layer);
        defaultGraph.remove(layer);
        player(layer).setGraph(graph);
    }

    /** What the graph's role bindings resolve against. Defaults to {@link RoleResolver#VANILLA}. */
    private RoleResolver roleResolver = RoleResolver.VANILLA;

    public RoleResolver roleResolver() { return roleResolver; }

    /** Switches the role vocabulary every graph runner binds against. A graph already
     *  running rebinds to the new names. Null means {@link RoleResolver#VANILLA}. */
    public void setRoleResolver(RoleResolver resolver) {
        resolver = resolver == null ? RoleResolver.VANILLA : resolver;
        // Compared by identity. Passing the resolver already in use, or null while VANILLA is in
        // use, does not rebind.
        if (resolver == roleResolver) return;
        roleResolver = resolver;
        rebindRoles();
    }

    /** Rebinds the graphs running on the base and upper layers against the current roles. */
    public void rebindRoles() {
        // Only the base and upper layers are rebound here.
        for (AnimationLayer layer : new AnimationLayer[] { AnimationLayer.BASE, AnimationLayer.UPPER }) {
            GraphRunner running = player(layer).graph();
            if (running != null) running.rebind();
        }
    }

    /** Stop honouring an explicit {@link #setGraph} choice, so {@link #setDefaultGraph} may drive
     *  the layer again. The current graph stays in place until then. */
    public void releaseGraph(AnimationLayer layer) {
        graphChosen.remove(layer);
    }

    /**
     * Installs a layer's default graph, unless {@link #setGraph} holds the layer. Installing the
     * graph already running is a no-op (compared by identity). Null drops the layer's graph only
     * if it was installed here.
     */
    public void setDefaultGraph(AnimationLayer layer, AnimationGraph graph) {
        if (graphChosen.contains(layer)) return;
        GraphRunner running = player(layer).graph();
        if (graph == null) {
            // No default any more. Drop only what was installed as a default.
            if (defaultGraph.remove(layer) && running != null) player(layer).setGraph(null);
            return;
        }
        // A graph already running is not restarted. If it got there through setGraph, the layer is
        // not marked as default either, so isDefaultGraph stays false.
        if (running != null && running.graph == graph) return;
        defaultGraph.add(layer);
        player(layer).setGraph(graph);
    }

    /** Is this layer driven by a default graph rather than an explicitly chosen one? */
    public boolean isDefaultGraph(AnimationLayer layer) {
        return defaultGraph.contains(layer) && player(layer).graph() != null;
    }

    /**
     * True when the base layer runs its default graph and nothing else is live: no requested
     * clip on the base, nothing posing on the upper layer, and no overlay.
     */
    public boolean onlyDefaultLocomotion() {
        LayerPlayer base = base();
        return isDefaultGraph(AnimationLayer.BASE)
                && !base.requestActive() && !player(AnimationLayer.UPPER).isPosing()
                && overlays.isEmpty() && fadingOverlays.isEmpty();
    }

    /* ------------------------------------------------------------------------
     * Head and arm follow: eases the head and/or the arms toward vanilla's pose by a weight,
     * with no clip and no graph. Each followed bone is composed in the frame of what it
     * hangs from: root and body for a bone attached to the body, else the root alone.
     * ------------------------------------------------------------------------ */

    private boolean followHead = false;
    private boolean followArms = false;
    private double headWeight = 0.0;
    private double armWeight = 0.0;
    private final Skeleton followScratch = new HumanoidSkeleton();

    /** Turns the head and arm follow on or off. Off by default. */
    public void setFollow(boolean head, boolean arms) {
        followHead = head;
        followArms = arms;
    }

    /** Steps a follow weight toward 1 when on and toward 0 when off, clamped, taking
     *  {@link #FOLLOW_TICKS} to go all the way either way. */
    private static double eased(double weight, boolean on, double aheadTicks) {
        // A step is aheadTicks divided by FOLLOW_TICKS, so one whole tick moves a third of the
        // way: 0, 1/3, 2/3, 1 over three ticks. The weight is clamped to 0..1 at both ends.
        double step = aheadTicks / FOLLOW_TICKS;
        return Math.max(0, Math.min(1, on ? weight + step : weight - step));
    }

    /** Blend the followed bones toward vanilla's pose. No-op when neither weight is above zero. */
    private void applyFollow(Skeleton out, double aheadTicks) {
        // The stored weights advance only in tick. Here they are stepped by the fraction of a tick
        // drawn ahead, but not stored. So a frame drawn half a tick past a stored 1/3 uses 1/2.
        // When called from tick or a stop, aheadTicks is 0 and the stored weights are used as they
        // are.
        double head = eased(headWeight, followHead, aheadTicks);
        double arms = eased(armWeight, followArms, aheadTicks);
        if (head <= 0 && arms <= 0) return;

        // Vanilla's pose sampled at this frame.
        vanillaAt(followScratch, nowTicks(aheadTicks));

        // The two carrier frames of the drawn pose: the root, and root times body.
        Quaternionf root = new Quaternionf(out.getBone(BoneType.ROOT).getLocalTransform().rotation);
        // Both carriers are copies, because Quaternionf.mul changes its receiver and would
        // otherwise alter the drawn root's rotation.
        Quaternionf rootBody = new Quaternionf(root).mul(out.getBone(BoneType.BODY).getLocalTransform().rotation);

        if (head > 0) follow(out, BoneType.HEAD, root, rootBody, (float) head);
        if (arms > 0) {
            for (BoneType arm : new BoneType[] { BoneType.LEFT_ARM, BoneType.RIGHT_ARM }) follow(out, arm, root, rootBody, (float) arms);
            // Following arms also straighten the forearms toward identity by the same weight.
            for (BoneType forearm : new BoneType[] { BoneType.LEFT_FOREARM, BoneType.RIGHT_FOREARM }) {
                Transform t = out.getBone(forearm).getLocalTransform();
                // new Quaternionf() is the identity rotation, so at full arm weight the forearms
                // are left unbent.
                t.setFromQuaternion(Transform.slerpShortestPath(t.getRotationQuaternion(), new Quaternionf(), (float) arms));
            }
        }
    }

    private void follow(Skeleton out, BoneType bone, Quaternionf root, Quaternionf rootBody, float weight) {
        Quaternionf vanilla = followScratch.getBone(bone).getLocalTransform().rotation;
        // Re-express vanilla's rotation under the carrier this bone hangs from.
        Quaternionf carrier = out.getAttachedToBody().contains(bone) ? rootBody : root;
        // The inverted carrier times vanilla's rotation is the local rotation that gives back
        // vanilla's rotation once composed under the carrier. It is inverted on a copy, so the
        // shared carrier is left untouched.
        Quaternionf local = new Quaternionf(carrier).invert().mul(vanilla);

        Transform t = out.getBone(bone).getLocalTransform();
        t.setFromQuaternion(Transform.slerpShortestPath(t.getRotationQuaternion(), local, weight));
    }

    /* ------------------------------------------------------------------------
     * Read-back of the live state.
     * ------------------------------------------------------------------------ */

    /** The graph running on a layer, or null. */
    public AnimationGraph getGraph(AnimationLayer layer) {
        GraphRunner runner = player(layer).graph();
        return runner == null ? null : runner.graph;
    }

    /** The current state's name on a layer, or null. */
    public String getState(AnimationLayer layer) {
        GraphRunner runner = player(layer).graph();
        return runner == null ? null : runner.state();
    }

    /** Force a layer's graph into {@code state} with the given blend (null uses the default). */
    public void forceState(AnimationLayer layer, String state, Float blendSeconds) {
        player(layer).forceState(state, blendSeconds);
    }

    /* --- Movement procedural layer. --- */
    private final MovementProcedural procedural = new MovementProcedural(this);

    /** The movement procedural. */
    public MovementProcedural procedural() { return procedural; }

    /** Seed the movement procedural with the world position and facing. */
    public void setWorldFrame(double x, double y, double z, float yaw) {
        procedural.setFrame(new MovementProcedural.WorldFrame(x, y, z, yaw));
    }

    /** Passes a yaw change (degrees) to the movement procedural. */
    public void noteYawChange(float degrees) { procedural.noteYawChange(degrees); }

    /** The base graph's current state, or null when no graph drives the base layer. */
    AnimationGraph.State baseState() {
        GraphRunner runner = base().graph();
        return runner == null ? null : runner.currentState();
    }

    /** Whether a graph drives the base layer while a requested clip plays on it directly. */
    boolean baseDirectPlay() {
        return base().graph() != null && base().requestActive();
    }

    /** The base layer's normalised time. */
    double baseNormalizedTime() {
        return base().normalizedTime();
    }

    /* --- Parameters. A name set with setFloat/setBool is claimed, and sensed values no longer
     * overwrite it until it is released. --- */
    private final Set<String> owned = new HashSet<>();

    /** Sets a parameter and claims it. */
    public void setFloat(String name, float value) { owned.add(name); parameters.put(name, (double) value); }
    /**
     * Booleans are stored as 1.0 and 0.0 in the same map as floats, so getFloat can read them too.
     */
    public void setBool(String name, boolean value) { owned.add(name); parameters.put(name, value ? 1.0 : 0.0); }

    /** Releases a claimed parameter, so sensed values write it again. */
    public void releaseParam(String name) { owned.remove(name); }

    /** Whether a parameter is claimed. */
    public boolean paramOwned(String name) { return owned.contains(name); }

    /** Values sensed from the entity only write a parameter nobody has claimed. */
    public void senseFloat(String name, float value) { if (!owned.contains(name)) parameters.put(name, (double) value); }
    public void senseBool(String name, boolean value) { if (!owned.contains(name)) parameters.put(name, value ? 1.0 : 0.0); }

    /** Fires a trigger, stamped with the current tick. It stays live until consumed or forgotten
     *  after {@link #MAX_TRIGGER_BUFFER_TICKS}. */
    public void fireTrigger(String name) { triggers.put(name, tickCount); }

    public float getFloat(String name, float otherwise) {
        Double v = parameters.get(name); return v == null ? otherwise : v.floatValue();
    }

    public boolean getBool(String name, boolean otherwise) {
        // Any non-zero value reads true, including NaN, since NaN != 0.
        Double v = parameters.get(name); return v == null ? otherwise : v != 0;
    }

    /** The parameter's value, or {@code otherwise} when it was never set. */
    double parameterOr(String name, double otherwise) {
        Double v = parameters.get(name);
        return v == null ? otherwise : v;
    }

    /** A trigger fired within the last {@code bufferTicks}. */
    boolean triggerLive(String name, int bufferTicks) {
        Long at = triggers.get(name);
        // The bound is inclusive: with a buffer of 5, a trigger fired while tickCount is 10 stays
        // live through tickCount 15. tick forgets any trigger older than MAX_TRIGGER_BUFFER_TICKS,
        // so a buffer above 200 behaves as 200.
        return at != null && (tickCount - at) <= bufferTicks;
    }

    /** Forgets a trigger once it has been used. */
    void consumeTrigger(String name) { triggers.remove(name); }

    /* --- State enter/exit hooks. --- */
    private final List<GraphStateListener> stateListeners = new ArrayList<>();

    public void addStateListener(GraphStateListener listener) { if (listener != null) stateListeners.add(listener); }
    public void removeStateListener(GraphStateListener listener) { stateListeners.remove(listener); }

    /** Fired by a layer's runner as it arrives at / leaves a state. */
    void notifyStateEnter(AnimationLayer layer, String state) {
        for (GraphStateListener l : stateListeners) l.onStateEnter(this, layer, state);
    }

    void notifyStateExit(AnimationLayer layer, String state) {
        for (GraphStateListener l : stateListeners) l.onStateExit(this, layer, state);
    }

    /* --- Transition table: supplied by whoever hosts the controller. --- */

    /** Supply the table the graphs blend and transition by; null means the empty table. */
    public void setTransitions(Supplier<TransitionTable> transitions) {
        this.transitions = transitions == null ? (() -> TransitionTable.EMPTY) : transitions;
    }

    /** Plays {@code clip} on the base layer. */
    public void play(AnimationClip clip, float speed, boolean loop) {
        play(clip, speed, loop, 0f);
    }

    /** As above, starting from {@code initialTimeSeconds} into the timeline. */
    public void play(AnimationClip clip, float speed, boolean loop, float initialTimeSeconds) {
        play(AnimationLayer.BASE, clip, speed, loop, initialTimeSeconds);
    }

    /** As above, blending in over {@code blendSeconds} instead of the clip's authored length. */
    public void play(AnimationClip clip, float speed, boolean loop,
                              float initialTimeSeconds, float blendSeconds) {
        play(AnimationLayer.BASE, clip, speed, loop, initialTimeSeconds, blendSeconds);
    }

    /* --- Layer-aimed playback. --- */

    /** Plays {@code clip} on {@code layer}. For {@link AnimationLayer#BASE} this is {@link #play}. */
    public void play(AnimationLayer layer, AnimationClip clip, float speed, boolean loop) {
        play(layer, clip, speed, loop, 0f);
    }

    public void play(AnimationLayer layer, AnimationClip clip, float speed, boolean loop,
                              float initialTimeSeconds) {
        player(layer).start(clip, speed, loop, initialTimeSeconds, null);
    }

    /** As {@link #play(AnimationLayer, AnimationClip, float, boolean, float)}, blending in over
     *  {@code blendSeconds} instead of the clip's authored length. */
    public void play(AnimationLayer layer, AnimationClip clip, float speed, boolean loop,
                              float initialTimeSeconds, float blendSeconds) {
        // A negative or NaN blend is rejected rather than read as the default.
        if (!(blendSeconds >= 0)) {
            throw new IllegalArgumentException("blend must be 0 seconds or more, not " + blendSeconds);
        }
        player(layer).start(clip, speed, loop, initialTimeSeconds, blendSeconds);
    }

    /** Hands the base layer back. */
    public void stop() {
        stop(AnimationLayer.BASE);
    }

    /** As {@link #stop()}, fading over {@code fadeSeconds}. */
    public void stop(float fadeSeconds) {
        stop(AnimationLayer.BASE, fadeSeconds);
    }

    /** Stops a layer, handing it back. */
    public void stop(AnimationLayer layer) {
        player(layer).handBack(null);
        afterStop();
    }

    /** As {@link #stop(AnimationLayer)}, fading over {@code fadeSeconds}. */
    public void stop(AnimationLayer layer, float fadeSeconds) {
        // Written as a negated check so a NaN fade is rejected too.
        if (!(fadeSeconds >= 0)) {
            throw new IllegalArgumentException("fade must be 0 seconds or more, not " + fadeSeconds);
        }
        player(layer).handBack(fadeSeconds);
        afterStop();
    }

    private void afterStop() {
        // Refreshed at once, because framePose returns the evaluated pose when nothing poses.
        // Without this it would show the last tick's pose instead of the stopped state. The pose
        // is drawn at the tick itself, with aheadTicks 0.
        if (isPosing()) drawStack(evaluatedSkeleton, 0, false);
        else evaluatedSkeleton.resetPose();
    }

    /* ------------------------------------------------------------------------
     * Additive overlays.
     *
     * playAdditive shifts the pose by an authored offset over everything else. Stopping one
     * fades it out, and re-triggering a slot fades the old one out while the new one blends in.
     * ------------------------------------------------------------------------ */

    /**
     * Layers an overlay clip over the pose. The slot names it for stopping, and a fresh slot
     * lands on top of the overlays already playing; at {@link #MAX_OVERLAYS} the oldest fades out
     * over its own blend-out. Re-using a slot does not stack on it: the old overlay fades out over
     * the new one's blend-in while the new one blends in.
     *
     * @param weight strength, 0 to 1; anything else is rejected.
     * @param rate multiplies the clip's speed, 0 to {@value PlayerAnimationController#MAX_RATE};
     *             anything else is rejected. 1 plays it as authored.
     * @param loop when the overlay runs out, start it again.
     * @param blendSeconds fade in over this duration; {@code null} uses the clip's authored
     *             blend-in, or the blend style's default.
     */
    public void playAdditive(String slot, AnimationClip clip, float weight,
                                      OverlayMask mask, float rate, boolean loop,
                                      Float blendSeconds) {
        if (slot == null || slot.isBlank()) {
            throw new IllegalArgumentException("an overlay needs a slot name");
        }
        // The range checks are negated so that NaN fails them and is rejected.
        if (!(weight >= 0 && weight <= 1)) {
            throw new IllegalArgumentException("overlay weight must be 0 to 1, not " + weight);
        }
        if (!(rate >= 0 && rate <= MAX_RATE)) {
            throw new IllegalArgumentException("rate must be 0 to " + MAX_RATE + ", not " + rate);
        }
        if (blendSeconds != null && !(blendSeconds >= 0)) {
            throw new IllegalArgumentException("blend must be 0 seconds or more, not " + blendSeconds);
        }
        // Stamped at the last observed or drawn frame, so an overlay started between ticks begins
        // at that frame's time.
        double now = nowTicks(lastFrameAheadTicks);
        // An explicit blend wins, then the clip's own blend windows, then the style's default.
        double in = (blendSeconds != null) ? ticksOf(blendSeconds)
                : (clip.getBlendInTicks() != null) ? clip.getBlendInTicks()
                : clip.getBlendStyle().defaultTicks;
        double out = (clip.getBlendOutTicks() != null) ? clip.getBlendOutTicks()
                : clip.getBlendStyle().defaultTicks;
        // Re-using a slot lets the previous overlay fade out rather than stacking on it;
        // at the cap, the oldest overlay fades out over its own blend-out.
        AdditiveOverlay previous = overlays.remove(slot);
        if (previous != null) {
            // The old overlay fades out over the new one's blend-in, so the two cross-fade over
            // the same span.
            previous.stop(in, now);
            fadingOverlays.add(previous);
        } else if (overlays.size() >= MAX_OVERLAYS) {
            // The first entry in insertion order is the oldest overlay still active.
            Iterator<AdditiveOverlay> oldest = overlays.values().iterator();
            AdditiveOverlay cut = oldest.next();
            oldest.remove();
            cut.stop(outTicksOf(cut.clip), now);
            fadingOverlays.add(cut);
        }

        AdditiveOverlay overlay = new AdditiveOverlay(this, slot, clip, weight, mask, rate, loop, in, out, now);
        // Listeners are attached before the overlay is stored and its events are bound.
        for (AnimationEventListener l : listeners) overlay.eventDispatcher.addListener(l);
        overlays.put(slot, overlay);
        overlay.bindEvents();
    }

    /**
     * Stops a named overlay, fading out over {@code fadeSeconds} when given and over the clip's
     * own blend-out when not. Other overlays play on. No-op for a slot that is not playing.
     *
     * @param fadeSeconds override the fade-out (negative means 0); {@code null} uses the clip's
     *                    authored blend-out.
     */
    public void stopAdditive(String slot, Float fadeSeconds) {
        AdditiveOverlay overlay = overlays.remove(slot);
        if (overlay == null) return;
        // A negative fade is clamped to 0. A NaN fade also comes out as 0 ticks, since subTicks
        // turns NaN into 0.
        double ticks = (fadeSeconds != null) ? ticksOf(Math.max(0, fadeSeconds)) : outTicksOf(overlay.clip);
        overlay.stop(ticks, nowTicks(lastFrameAheadTicks));
        fadingOverlays.add(overlay);
    }

    /** Stops every playing overlay at once, fading each out over {@code fadeSeconds} when given. */
    public void stopAllAdditive(Float fadeSeconds) {
        // The slots are copied first, because stopAdditive removes from overlays while they are
        // being iterated.
        for (String slot : new ArrayList<>(overlays.keySet())) stopAdditive(slot, fadeSeconds);
    }

    /** Whether an overlay is currently active on the given slot. */
    public boolean isAdditivePlaying(String slot) {
        return overlays.containsKey(slot);
    }

    /** A clip's own fade-out, in ticks: its authored blend-out, or the style's default. */
    private static double outTicksOf(AnimationClip clip) {
        return (clip.getBlendOutTicks() != null) ? clip.getBlendOutTicks()
                : clip.getBlendStyle().defaultTicks;
    }

    /** Whether the base layer is playing. */
    public boolean isPlaying() {
        return base().isPlaying();
    }

    /** Whether a given layer is currently playing a clip. */
    public boolean isPlaying(AnimationLayer layer) {
        return player(layer).isPlaying();
    }

    /** Whether any layer holds a pose or any overlay, active or fading, is present. */
    public boolean isPosing() {
        for (LayerPlayer player : layers.values()) if (player.isPosing()) return true;
        return !overlays.isEmpty() || !fadingOverlays.isEmpty();
    }

    /** Whether a given layer is currently holding a pose. */
    public boolean isPosing(AnimationLayer layer) {
        return player(layer).isPosing();
    }

    /** Set the base layer's playback rate (0 to {@value #MAX_RATE}x). */
    public void setRate(float rate) {
        setRate(AnimationLayer.BASE, rate);
    }

    public void setRate(AnimationLayer layer, float rate) {
        // The negated range check rejects NaN as well as out-of-range rates.
        if (!(rate >= 0 && rate <= MAX_RATE)) {
            throw new IllegalArgumentException("rate must be 0 to " + MAX_RATE + ", not " + rate);
        }
        player(layer).setRate(rate);
    }

    public float getRate() {
        return base().rate();
    }

    /* --- Playhead times of the base layer or a given layer. --- */
    public float getCurrentTimeSeconds() {
        return seconds(base().currentSubTicks());
    }

    public float getCurrentTimeSeconds(AnimationLayer layer) {
        return seconds(player(layer).currentSubTicks());
    }

    public long getCurrentTimeSubTicks() {
        return base().currentSubTicks();
    }

    /** The clip on the base layer, or null. */
    public AnimationClip getCurrentClip() {
        return base().currentClip();
    }

    public AnimationClip getCurrentClip(AnimationLayer layer) {
        return player(layer).currentClip();
    }

    /** The layer and clip driving the camera, and the clip time in seconds. */
    public record CameraSource(AnimationLayer layer, AnimationClip clip, float seconds) {}

    /**
     * Which clip drives the camera this frame: the first playable layer, in
     * {@link AnimationLayer#PLAYABLE} order, playing a clip with camera content. Null when none.
     */
    public CameraSource cameraSource(float secondsIntoTick) {
        // Negative offsets are clamped, and the first PLAYABLE layer with camera content wins.
        double ahead = Math.max(0, secondsIntoTick) * 20.0;
        for (AnimationLayer layer : AnimationLayer.PLAYABLE) {
            LayerPlayer player = layers.get(layer);
            AnimationClip clip = player.currentClip();
            if (player.isPlaying() && clip != null && hasCamera(clip)) {
                return new CameraSource(layer, clip, player.clipSeconds(ahead));
            }
        }
        return null;
    }

    /** A clip has camera content when it has a camera track or a {@code CAMERA_SHAKE} event. */
    public static boolean hasCamera(AnimationClip clip) {
        if (clip.getCameraTrack() != null) return true;
        for (TimelineEvent event : clip.getEvents()) {
            if (event.getType() == TimelineEventType.CAMERA_SHAKE) return true;
        }
        return false;
    }

    /** Longest cross-fade across any playable layer, in ticks. */
    public double cameraBlendTicks() {
        double ticks = 0;
        for (AnimationLayer layer : AnimationLayer.PLAYABLE) {
            // Starting from 0, so the result is never negative.
            ticks = Math.max(ticks, layers.get(layer).blendTicks());
        }
        return ticks;
    }

    /* ------------------------------------------------------------------------
     * Tick / sample
     * ------------------------------------------------------------------------ */

    /**
     * Records vanilla's pose for this frame, stamped at the clock {@code secondsIntoTick} past the
     * last tick. The first sighting is passed on to every layer.
     */
    public void observeVanilla(Skeleton pose, float secondsIntoTick) {
        // Stored for playAdditive and stopAdditive, which stamp at this frame's time until the
        // next tick resets it.
        lastFrameAheadTicks = Math.max(0, secondsIntoTick * 20.0);
        double at = nowTicks(lastFrameAheadTicks);

        // Only a later time shifts the latest pose back to previous; a repeat just replaces it.
        boolean first = Double.isNaN(vanillaLatestTicks);
        // The 1.0e-6 tick margin treats a second observation in the same frame as a repeat. So the
        // previous pose always sits at an earlier time than the latest, and the gap
        // vanillaSpeedKnown checks stays positive. On the first sighting the rest pose moves into
        // previous with a NaN time, so no speed is known until a second, later sighting.
        if (first || at > vanillaLatestTicks + 1.0e-6) {
            PoseBlend.copyPose(vanillaLatest, vanillaPrevious);
            vanillaPreviousTicks = vanillaLatestTicks;
        }
        PoseBlend.copyPose(pose, vanillaLatest);
        // Set after the copy, so the stored pose carries NONE whatever the passed pose was
        // attached to.
        vanillaLatest.setAttachedToBody(BodyAttachment.NONE);
        vanillaLatestTicks = at;

        // Only the first sighting is passed on, together with the offset it was observed at.
        if (first) for (LayerPlayer player : layers.values()) player.firstSighting(lastFrameAheadTicks);
    }

    /**
     * Advances the clock, the follow weights, triggers, every layer, the movement procedural and
     * the overlays by {@code deltaSeconds}, then refreshes the evaluated pose.
     */
    public void tick(float deltaSeconds) {
        // At 1310720 sub-ticks a second, a 0.05 s tick is 65536 sub-ticks. A zero or negative
        // delta still reaches the layers and overlays, but the follow weights, triggers and
        // procedural do not step.
        long deltaSubTicks = Math.round(deltaSeconds * SUB_TICKS_PER_SECOND);
        clockSubTicks += deltaSubTicks;
        // A tick is the present, not a frame partway through it.
        lastFrameAheadTicks = 0.0;
        // Follow weights and triggers step only when time moved.
        if (deltaSubTicks > 0) {
            headWeight = eased(headWeight, followHead, 1.0);
            armWeight = eased(armWeight, followArms, 1.0);
            // tickCount counts tick calls in which time moved, not elapsed ticks. A single call
            // that advances two ticks ages triggers by only one.
            tickCount++;
            // A trigger that has waited out the buffer is forgotten.
            triggers.values().removeIf(at -> tickCount - at > MAX_TRIGGER_BUFFER_TICKS);
        }
        for (AnimationLayer layer : AnimationLayer.PLAYABLE) player(layer).tick(deltaSubTicks);
        // The movement procedural steps after the layers, and only when time moved.
        if (deltaSubTicks > 0) procedural.tick();
        // Overlays tick at the present; one that starts stopping moves to the fading list.
        double now = nowTicks(0.0);
        Iterator<AdditiveOverlay> it = overlays.values().iterator();
        while (it.hasNext()) {
            AdditiveOverlay overlay = it.next();
            overlay.tick(deltaSubTicks, now);
            // Removed through the iterator, since removing from the map directly during iteration
            // throws ConcurrentModificationException.
            if (overlay.stopping()) {
                it.remove();
                fadingOverlays.add(overlay);
            }
        }
        // Checked after the active list, so an overlay that began stopping during this tick is
        // tested too.
        fadingOverlays.removeIf(overlay -> overlay.finished(now));
        // Keep the evaluated pose current, or neutral when nothing poses.
        if (isPosing()) drawStack(evaluatedSkeleton, 0, false);
        else evaluatedSkeleton.resetPose();
    }

    /* ------------------------------------------------------------------------
     * Frame
     * ------------------------------------------------------------------------ */

    /**
     * This frame's pose, {@code secondsIntoTick} past the last tick. Returns the evaluated
     * skeleton when nothing is posing. The returned skeleton is reused by the next call.
     */
    public Skeleton framePose(float secondsIntoTick) {
        // With nothing posing, lastFrameAheadTicks is left as observeVanilla last set it.
        if (!isPosing()) return evaluatedSkeleton;
        // A negative offset is clamped to the tick itself.
        double ahead = Math.max(0, secondsIntoTick * 20.0);
        lastFrameAheadTicks = ahead;
        drawStack(frameSkeleton, ahead, true);
        return frameSkeleton;
    }

    /**
     * Composes the whole stack into {@code out} at {@code aheadTicks} past the last tick: the base
     * layer (or vanilla), the upper layer, fading then active overlays, the movement procedural
     * while the base layer poses, and finally the head and arm follow.
     */
    private void drawStack(Skeleton out, double aheadTicks, boolean drawn) {
        drawBase(out, aheadTicks);

        LayerPlayer upper = layers.get(AnimationLayer.UPPER);
        // The upper layer is drawn on its own, and laid over the base only when drawInto reports a
        // pose.
        if (upper.drawInto(upperScratch, aheadTicks)) AnimationLayer.layUpperOver(upperScratch, out);

        // Fading overlays first, then active ones in slot order, so a later overlay lands on top.
        for (AdditiveOverlay overlay : fadingOverlays) overlay.apply(out, aheadTicks);
        for (AdditiveOverlay overlay : overlays.values()) overlay.apply(out, aheadTicks);

        // The movement procedural applies only while the base layer poses.
        if (base().isPosing()) procedural.apply(out, aheadTicks, drawn);
        // Follow runs last, so it blends from the pose that every layer and overlay has already
        // set.
        applyFollow(out, aheadTicks);
    }

    /** Draws the base layer into {@code out}: its own pose while it holds one, else vanilla's. */
    private void drawBase(Skeleton out, double aheadTicks) {
        // drawInto reports false when the base holds no pose. Vanilla fills in, carried forward to
        // this frame's time.
        if (!base().drawInto(out, aheadTicks)) vanillaAt(out, nowTicks(aheadTicks));
    }

    /**
     * The pose beneath {@code layer}: vanilla's for the base layer, otherwise the base layer
     * (or vanilla where it holds no pose).
     */
    void drawBeneath(AnimationLayer layer, Skeleton out, double aheadTicks) {
        if (layer == AnimationLayer.BASE) {
            vanillaAt(out, nowTicks(aheadTicks));
        } else {
            drawBase(out, aheadTicks);
        }
    }

    /** Whether the pose beneath {@code layer} is moving at {@code atTicks}: a posing base under
     *  a higher layer always counts, otherwise vanilla must have a known speed. */
    boolean beneathMoving(AnimationLayer layer, double atTicks) {
        // A posing base under a higher layer counts as moving without any vanilla speed check.
        if (layer != AnimationLayer.BASE && base().isPosing()) return true;
        return vanillaSpeedKnown(atTicks);
    }

    /** Whether {@code layer} lies over vanilla and vanilla has not been observed yet. */
    boolean beneathIsUnseenVanilla(AnimationLayer layer) {
        // Over vanilla means either the base layer itself, or a higher layer while the base holds
        // no pose.
        boolean overVanilla = layer == AnimationLayer.BASE || !base().isPosing();
        return overVanilla && Double.isNaN(vanillaLatestTicks);
    }

    /** The transition table currently supplied. */
    TransitionTable transitions() { return transitions.get(); }

    double lastFrameAheadTicks() { return lastFrameAheadTicks; }

    /** Vanilla's pose at {@code atTicks} on our clock: the latest pose, carried on past it along
     *  the last two poses while vanilla's speed is known. */
    private void vanillaAt(Skeleton out, double atTicks) {
        PoseBlend.copyPose(vanillaLatest, out);
        // At or before the latest pose's time, or with no usable speed, the latest pose is held
        // exactly as copied.
        if (vanillaSpeedKnown(atTicks) && atTicks > vanillaLatestTicks) {
            // u measures time from the previous pose in units of the gap between the two poses. It
            // is above 1 here because atTicks is past the latest pose. With previous at 10.0,
            // latest at 11.0 and atTicks 11.5, u is 1.5, so the pose is carried half a gap beyond
            // the latest. A smaller gap gives a larger u: with a 0.5-tick gap (10.5 to 11.0) read
            // at 13.0, u is 2.5 / 0.5 = 5.
            float u = (float) ((atTicks - vanillaPreviousTicks) / (vanillaLatestTicks - vanillaPreviousTicks));
            for (BoneType type : BoneType.values()) {
                Bone a = vanillaPrevious.getBone(type);
                Bone b = vanillaLatest.getBone(type);
                Bone o = out.getBone(type);
                // A bone missing from any of the three skeletons is skipped, keeping whatever the
                // copy left.
                if (a == null || b == null || o == null) continue;
                Transform ta = a.getLocalTransform();
                Transform tb = b.getLocalTransform();
                Transform to = o.getLocalTransform();
                to.setFromQuaternion(Transform.slerpShortestPath(ta.getRotationQuaternion(),
                        tb.getRotationQuaternion(), u));
                // Position starts from the previous pose and lerps with the same u, so it is also
                // carried past the latest.
                to.position.set(ta.position).lerp(tb.position, u);
            }
        }
    }

    /** Ticks a follow weight takes to go fully in or out. */
    private static final double FOLLOW_TICKS = 3.0;

    /** The clock in ticks, {@code aheadTicks} past the last tick. */
    double nowTicks(double aheadTicks) { return clockSubTicks / (double) SUB_TICKS + aheadTicks; }

    /** Whether the last two vanilla poses give a usable speed at {@code atTicks}: both seen,
     *  apart by a real but short gap, and the latest not too far behind. */
    private boolean vanillaSpeedKnown(double atTicks) {
        if (Double.isNaN(vanillaLatestTicks) || Double.isNaN(vanillaPreviousTicks)) return false;
        double gap = vanillaLatestTicks - vanillaPreviousTicks;
        // The 0.001-tick floor on the gap keeps the division in vanillaAt away from a near-zero
        // denominator. If either freshness bound fails, vanilla's latest pose is held still. With
        // the latest at 11.0, a read at 13.5 is 2.5 ticks past it, which is over FRESH_TICKS, so
        // no speed is reported.
        return gap > 0.001 && gap <= FRESH_TICKS && atTicks - vanillaLatestTicks <= FRESH_TICKS;
    }

    /** A rest pose with nothing attached to the body, used until vanilla has been observed. */
    private static Skeleton vanillaRest() {
        Skeleton rest = new HumanoidSkeleton();
        rest.setAttachedToBody(BodyAttachment.NONE);
        return rest;
    }

    /**
     * The pose as of the last tick or stop. With nothing posing it is reset to neutral
     * (see {@code resetPose}).
     */
    public Skeleton getEvaluatedSkeleton() {
        return evaluatedSkeleton;
    }

}
