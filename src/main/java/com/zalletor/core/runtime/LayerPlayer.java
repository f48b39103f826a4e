package com.zalletor.core.runtime;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BlendStyle;
import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.TimelineEventType;
import com.zalletor.core.graph.AnimationGraph;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;

/**
 * Plays one clip on one animation layer, optionally driven by an animation graph. The
 * {@link PlayerAnimationController} holds one player per layer.
 *
 * <p>When a layer lets go of its clip, whatever lies beneath it becomes the target of a
 * hand-back blend.
 */
final class LayerPlayer {

  /**
   * How far past the capture moment, in ticks, the second snapshot of a blend's source is taken.
   */
  static final double SPEED_PROBE_TICKS = 0.25;

  final AnimationLayer layer;
  private final PlayerAnimationController owner;
  final AnimationEventDispatcher eventDispatcher;

  private AnimationClip currentClip = null;
  private long currentSubTicks = 0L;
  private float speed = 1.0f;
  private boolean loop = false;
  private boolean isPlaying = false;
  private PoseBlend blend = null;
  private boolean handingBack = false;
  private boolean sourceUnseen = false;

  /** The graph this layer runs, with its machine bookkeeping; {@code null} when it runs no graph. */
  private GraphRunner graph = null;

  /** True while a one-shot request plays over the graph, false while the graph plays its own. */
  private boolean requestActive = false;

  private boolean ended = false;
  private boolean wrapped = false;

  LayerPlayer(final AnimationLayer layer, final PlayerAnimationController owner) {
    this.layer = layer;
    this.owner = owner;
    this.eventDispatcher = new AnimationEventDispatcher(layer);
  }

  boolean isPlaying() {
    return isPlaying;
  }

  /** True while this layer contributes a pose — a clip playing or a hand-back fading. */
  boolean isPosing() {
    return (isPlaying && currentClip != null) || handingBack;
  }

  AnimationClip currentClip() {
    return currentClip;
  }

  long currentSubTicks() {
    return currentSubTicks;
  }

  float rate() {
    return speed;
  }

  double blendTicks() {
    return blend == null ? 0.0 : blend.lengthTicks;
  }

  void setRate(final float rate) {
    speed = rate;
  }

  /**
   * The client beginning a clip. {@code initialTimeSeconds} is where the clip's clock starts
   * (negative values clamp to zero; a non-looping clip clamps to its end). {@code blendSeconds},
   * when non-null, overrides the blend length; when null the length comes from the transition
   * table, the clip, or the style's default.
   */
  void start(final AnimationClip clip, final float speed, final boolean loop,
      final float initialTimeSeconds, final Float blendSeconds) {
    requestActive = (graph != null);
    start(clip, speed, loop, initialTimeSeconds,
        blendSeconds == null ? null : Double.valueOf(PlayerAnimationController.ticksOf(blendSeconds)),
        null);
  }

  /**
   * Beginning a clip with the blend already given in ticks ({@code null} = resolve it from the
   * transition table, the clip, or the style's default). Shared by the plain {@link #start} and
   * the graph's states.
   */
  private void start(final AnimationClip clip, final float speed, final boolean loop,
      final float initialTimeSeconds, final Double blendTicks, final BlendStyle styleOverride) {
    // The source name is read before the fields below are overwritten; "vanilla" is the
    // transition-table key for "nothing playing here".
    final String from = (isPlaying && currentClip != null) ? currentClip.getId() : "vanilla";
    // Taken before the reset, since isPosing() reads the fields that are about to change.
    final boolean wasPosing = isPosing();

    // Capture the outgoing pose, plus a second reading slightly ahead so the blend knows its motion.
    final double changeAhead = owner.lastFrameAheadTicks();
    final Skeleton snapshot = new HumanoidSkeleton();
    final Skeleton snapshotAhead = new HumanoidSkeleton();
    // Both captures must run before the fields below are replaced, because drawOrBeneath draws the
    // outgoing clip or hand-back.
    drawOrBeneath(snapshot, changeAhead);
    drawOrBeneath(snapshotAhead, changeAhead + SPEED_PROBE_TICKS);
    final boolean sourceMoving =
        wasPosing || owner.beneathMoving(layer, owner.nowTicks(changeAhead));
    // Coming from a vanilla pose that has not been seen yet: the blend source is re-captured later.
    final boolean overUnseenVanilla = !wasPosing && owner.beneathIsUnseenVanilla(layer);

    this.currentClip = clip;
    // A negative start time clamps to zero.
    this.currentSubTicks = Math.max(0L, PlayerAnimationController.subTicks(initialTimeSeconds));
    this.speed = speed;
    this.loop = loop;
    this.isPlaying = true;
    this.handingBack = false;
    this.blend = null;
    this.sourceUnseen = overUnseenVanilla;
    this.ended = false;
    this.wrapped = false;

    // A non-looping clip started past its end is held at its last frame.
    if (!loop && clip != null && currentSubTicks >= PlayerAnimationController.subTicks(clip.getDuration())) {
      currentSubTicks = PlayerAnimationController.subTicks(clip.getDuration());
    }

    if (clip != null) {
      final TransitionTable.Entry entry = owner.transitions().lookup(from, clip.getId());
      final BlendStyle style = styleOverride != null ? styleOverride
          : (entry != null && entry.style() != null) ? entry.style() : clip.getBlendStyle();
      // Resolution order: explicit ticks, then the transition table entry (truncated to whole
      // ticks), then the clip's blend-in, then the style default. A result of zero or less leaves
      // no blend.
      final double ticks = blendTicks != null ? blendTicks.doubleValue()
          : (entry != null && entry.ticks() != null) ? entry.ticks().intValue()
          : (clip.getBlendInTicks() != null) ? clip.getBlendInTicks() : style.defaultTicks;
      if (ticks > 0.0) {
        // A still source gets no ahead reading, so the blend starts without carried motion.
        arrive(style, ticks, changeAhead, snapshot, sourceMoving ? snapshotAhead : null);
      }
    }
    // Rebinding runs even for a null clip, so the dispatcher always follows the current clip.
    eventDispatcher.rebind(currentClip, currentSubTicks, owner);
  }

  /** Starts the blend into the current clip from the captured snapshot(s). */
  private void arrive(final BlendStyle style, final double ticks, final double changeAhead,
      final Skeleton snapshot, final Skeleton snapshotAhead) {
    // Must run after currentClip is set, because both the attachment flag and the target pose come
    // from the new clip.
    blend = new PoseBlend(style, ticks, owner.nowTicks(changeAhead), snapshot, snapshotAhead,
        SPEED_PROBE_TICKS, currentClip.getAttachedToBody());
    if (blend.awaitingTarget()) {
      // The blend wants a fixed target: the clip's pose at its start.
      final Skeleton target = new HumanoidSkeleton();
      clipPose(target, changeAhead);
      blend.begin(target);
    }
  }

  /**
   * The client leaving. The rest of the stack beneath this layer becomes the target, behind a
   * blended-out capture of this clip's pose. Under a graph, leaving means going back to the graph.
   */
  void handBack(final Float blendOutSeconds) {
    // Under a graph, a hand-back only ends a running request; with no request it does nothing.
    if (graph != null) {
      if (requestActive) {
        returnToGraph(blendOutSeconds);
      }
      return;
    }
    final AnimationClip leaving = isPlaying ? currentClip : null;
    PoseBlend next = null;
    if (leaving != null) {
      next = blendToBeneath(leaving,
          blendOutSeconds != null
              ? Double.valueOf(PlayerAnimationController.ticksOf(blendOutSeconds)) : null,
          null);
    } else if (handingBack && blendOutSeconds != null && blendOutSeconds.floatValue() == 0.0f) {
      next = null;
    } else if (handingBack) {
      next = blend;
    }
    isPlaying = false;
    currentClip = null;
    blend = next;
    handingBack = next != null;
    sourceUnseen = false;
    eventDispatcher.unbind(owner);
  }

  /**
   * The blend from the leaving clip to whatever lies beneath, or {@code null} when the resolved
   * blend length is zero or less.
   */
  private PoseBlend blendToBeneath(final AnimationClip leaving, final Double ticksOverride,
      final BlendStyle styleOverride) {
    final double changeAhead = owner.lastFrameAheadTicks();
    final TransitionTable.Entry entry =
        owner.transitions().lookup(leaving.getId(), "vanilla");
    final BlendStyle style = styleOverride != null ? styleOverride
        : (entry != null && entry.style() != null) ? entry.style() : leaving.getBlendStyle();
    final double ticks = ticksOverride != null ? ticksOverride.doubleValue()
        : (entry != null && entry.ticks() != null) ? entry.ticks().intValue()
        : (leaving.getBlendOutTicks() != null) ? leaving.getBlendOutTicks() : style.defaultTicks;
    if (ticks <= 0.0) {
      return null;
    }
    final Skeleton snapshot = new HumanoidSkeleton();
    final Skeleton snapshotAhead = new HumanoidSkeleton();
    // The capture runs while the leaving clip is still current; callers clear it only afterwards.
    // The clip is known to be playing here, so drawInto always writes.
    drawInto(snapshot, changeAhead);
    drawInto(snapshotAhead, changeAhead + SPEED_PROBE_TICKS);
    final Skeleton target = new HumanoidSkeleton();
    owner.drawBeneath(layer, target, changeAhead);
    final PoseBlend next = new PoseBlend(style, ticks, owner.nowTicks(changeAhead), snapshot,
        snapshotAhead, SPEED_PROBE_TICKS, target.getAttachedToBody());
    next.begin(target);
    return next;
  }

  /**
   * A graph state with no clip: the layer blends out to whatever lies beneath. The state counts
   * as ended unless the graph loops.
   */
  private void standAside(final Double blendTicks, final BlendStyle style) {
    final AnimationClip leaving = isPlaying ? currentClip : null;
    PoseBlend next;
    if (leaving != null) {
      next = blendToBeneath(leaving, blendTicks, style);
    } else if (handingBack) {
      next = blend;
    } else {
      next = null;
    }
    isPlaying = false;
    currentClip = null;
    blend = next;
    handingBack = next != null;
    sourceUnseen = false;
    // standAside requires a graph; it is only reached through playState.
    ended = !graph.loops();
    wrapped = false;
    eventDispatcher.unbind(owner);
  }

  // --- the state machine ------------------------------------------------------------------

  GraphRunner graph() {
    return graph;
  }

  boolean requestActive() {
    return requestActive;
  }

  boolean ended() {
    return ended;
  }

  boolean wrapped() {
    return wrapped;
  }

  /** Progress of the playing clip as 0→1; a zero-length clip counts as 1. */
  double normalizedTime() {
    if (currentClip == null) {
      return 0.0;
    }
    final long duration = PlayerAnimationController.subTicks(currentClip.getDuration());
    return duration <= 0L ? 1.0 : Math.min(1.0, (double) currentSubTicks / (double) duration);
  }

  /** @return Whether this layer's clip is inside its window for {@code type} just now. */
  boolean windowOpen(final TimelineEventType type) {
    return eventDispatcher.isOpen(type);
  }

  /**
   * Puts {@code graphDef} behind this layer, or lifts the one in place when it is {@code null}.
   * Setting a graph enters its entry state; lifting one hands the layer back if the graph was
   * driving a clip.
   */
  void setGraph(final AnimationGraph graphDef) {
    if (graph != null) {
      final GraphRunner old = graph;
      // The graph is cleared before the exit notice and handBack, so handBack takes the plain path
      // instead of returning to the graph.
      graph = null;
      owner.notifyStateExit(layer, old.state());
      if (graphDef == null) {
        // Read before requestActive is cleared. When a request was playing, its clip simply keeps
        // playing once the graph is gone.
        final boolean drawingGraph = !requestActive && isPlaying;
        requestActive = false;
        if (drawingGraph) {
          handBack(null);
        }
        return;
      }
    }
    if (graphDef == null) {
      return;
    }
    requestActive = false;
    graph = new GraphRunner(graphDef, this, owner);
    graph.enter(graphDef.entry(), null, null);
  }

  /** Places the graph into {@code state}, ending any running request. */
  void forceState(final String state, final Float blendSeconds) {
    if (graph == null) {
      throw new IllegalStateException(layer + " runs no graph");
    }
    // Both checks run before any state changes, so a rejected call leaves the layer untouched.
    if (!graph.graph.states().containsKey(state)) {
      throw new IllegalArgumentException("graph " + graph.graph.id() + " has no state \"" + state + "\"");
    }
    requestActive = false;
    graph.enter(state, blendSeconds == null ? null
        : Double.valueOf(PlayerAnimationController.ticksOf(blendSeconds)), null);
  }

  /** Plays the entered state's clip from its beginning. */
  void playState(final Double blendTicks, final BlendStyle style) {
    playState(blendTicks, style, 0);
  }

  /** Plays the entered state's clip, starting at {@code startFraction} of its duration. */
  void playState(final Double blendTicks, final BlendStyle style, final float startFraction) {
    final AnimationClip clip = graph.clipOf(graph.state());
    if (clip == null) {
      standAside(blendTicks, style);
      return;
    }
    graph.drive(clip);
    // Fraction to seconds: 0.5 of a 2.0 s clip starts at 1.0 s.
    start(clip, graph.rate(), graph.loops(), startFraction * clip.getDuration(), blendTicks, style);
  }

  private void returnToGraph(final Float blendOutSeconds) {
    final AnimationClip leaving = currentClip;
    requestActive = false;
    Double ticks = null;
    BlendStyle style = null;
    // The blend-out here skips the transition table: explicit seconds, then the clip's blend-out,
    // then the style default. With no clip both stay null and the graph state resolves its own
    // blend.
    if (leaving != null) {
      style = leaving.getBlendStyle();
      ticks = blendOutSeconds != null ? PlayerAnimationController.ticksOf(blendOutSeconds)
          : (leaving.getBlendOutTicks() != null) ? (double) leaving.getBlendOutTicks()
          : (double) style.defaultTicks;
    }
    playState(ticks, style);
  }

  void driveRate(final float rate) {
    this.speed = rate;
  }

  /** Restarts the arriving blend from the now-visible pose beneath, if it was unseen at the start. */
  void firstSighting(final double aheadTicks) {
    if (!sourceUnseen) {
      return;
    }
    sourceUnseen = false;
    // The blend is restarted with the same style and length from now, without an ahead reading.
    // This happens only while the arriving blend still runs.
    if (isPlaying && currentClip != null && blend != null) {
      final Skeleton snapshot = new HumanoidSkeleton();
      owner.drawBeneath(layer, snapshot, aheadTicks);
      arrive(blend.style, blend.lengthTicks, aheadTicks, snapshot, null);
    }
  }

  /** Advances this layer by one tick's worth of sub-ticks. */
  void tick(final long deltaSubTicks) {
    // A finished blend is dropped first, so a hand-back whose fade just ended clears in this same
    // tick.
    if (blend != null && blend.finished(owner.nowTicks(0.0))) {
      blend = null;
    }
    if (handingBack) {
      if (blend == null) {
        handingBack = false;
      }
      if (graph != null && !requestActive) {
        graph.step();
      }
      // While handing back, the clip clock does not advance.
      return;
    }
    if (graph != null) {
      // drive follows step, so it sees the clip of whatever state step left current.
      graph.step();
      if (!requestActive && isPlaying && currentClip != null) {
        graph.drive(currentClip);
      }
    }
    // wrapped stays true only for the tick in which the loop wrapped.
    wrapped = false;
    if (!isPlaying || currentClip == null) {
      return;
    }
    final long duration = PlayerAnimationController.subTicks(currentClip.getDuration());
    if (duration <= 0L) {
      // An empty clip ends at once: under a graph the state is marked ended, otherwise it hands back.
      if (graph != null && !requestActive) {
        ended = true;
      } else {
        // A zero blend-out is passed, so the empty clip leaves without a fade.
        handBack(0.0f);
      }
      return;
    }
    final long oldTime = currentSubTicks;
    final double effective = (double) deltaSubTicks * (double) speed;
    final long newTime = oldTime + Math.round(effective);

    // Only the base layer emits root motion.
    if (layer == AnimationLayer.BASE) {
      // Travel is computed from oldTime and newTime before the clock is updated.
      emitTravel(oldTime, newTime, duration);
    }

    if (newTime >= duration) {
      eventDispatcher.advance(oldTime, duration, owner);
      if (loop) {
        // Worked example: with duration 100, old 90 and new 250, events fire for 90→100, one full
        // pass, then 0→50, ending at 50.
        long remaining = newTime - duration;
        while (remaining >= duration) {
          eventDispatcher.restartLoopPass(duration, owner);
          remaining -= duration;
        }
        eventDispatcher.restartLoopPass(remaining, owner);
        currentSubTicks = remaining;
        wrapped = true;
        // Steady loops never hand back
      } else {
        currentSubTicks = duration;
        // Reached the end: under a graph the state is marked ended, otherwise the clip hands back.
        if (graph != null && !requestActive) {
          ended = true;
        } else {
          handBack(null);
        }
      }
    } else {
      eventDispatcher.advance(oldTime, newTime, owner);
      currentSubTicks = newTime;
    }
  }

  /** Emits the root motion covered by this advance, including whole loop passes. */
  private void emitTravel(final long oldTime, final long newTime, final long duration) {
    final BoneTrack track = currentClip.getTrack(BoneType.ROOT_MOTION);
    // A clip without root-motion keyframes emits nothing.
    if (track.getKeyframes().isEmpty()) {
      return;
    }
    RootMotionIntent travel;
    if (newTime < duration) {
      travel = travel(track, oldTime, newTime);
    } else if (loop) {
      travel = travel(track, oldTime, duration);
      long remaining = newTime - duration;
      while (remaining >= duration) {
        // Same pass count as the event loop in tick, so travel and events stay in step.
        travel = travel.plus(travel(track, 0L, duration));
        remaining -= duration;
      }
      travel = travel.plus(travel(track, 0L, remaining));
    } else {
      travel = travel(track, oldTime, duration);
    }
    // During a blend, motion is scaled by the blend's current weight.
    if (blend != null) {
      travel = travel.scaled(blend.motionWeight(owner.nowTicks(0.0)));
    }
    if (!travel.isNothing()) {
      owner.emitRootMotion(travel);
    }
  }

  /** The root motion between two clock readings of {@code track}. */
  static RootMotionIntent travel(final BoneTrack track, final long from, final long to) {
    return RootMotionIntent.between(track.evaluate(PlayerAnimationController.seconds(from)),
        track.evaluate(PlayerAnimationController.seconds(to)));
  }

  // --- drawing ------------------------------------------------------------------------------

  /**
   * Writes this layer's pose into {@code out} and returns true; returns false when the layer
   * contributes nothing and the pose beneath must be drawn instead.
   */
  boolean drawInto(final Skeleton out, final double aheadTicks) {
    if (handingBack) {
      // A hand-back draws the pose beneath, and the blend then fades this layer's captured pose
      // onto it.
      owner.drawBeneath(layer, out, aheadTicks);
    } else if (isPlaying && currentClip != null) {
      clipPose(out, aheadTicks);
    } else {
      return false;
    }
    if (blend != null) {
      blend.apply(out, owner.nowTicks(aheadTicks));
    }
    return true;
  }

  /** This layer's pose, or the pose beneath when this layer contributes nothing. */
  void drawOrBeneath(final Skeleton out, final double aheadTicks) {
    if (!drawInto(out, aheadTicks)) {
      owner.drawBeneath(layer, out, aheadTicks);
    }
  }

  private void clipPose(final Skeleton out, final double aheadTicks) {
    currentClip.evaluate(clipSeconds(aheadTicks), out);
    if (layer == AnimationLayer.UPPER) {
      // On the upper layer, hip motion is folded into the chest.
      AnimationLayer.foldHipsIntoChest(out);
    }
  }

  /** The clip time in seconds at the draw's moment: the clock moved forward by the lead, looped or held. */
  float clipSeconds(final double aheadTicks) {
    final double duration = PlayerAnimationController.subTicks(currentClip.getDuration());
    // There are 65536 sub-ticks per tick, and the lead is scaled by the playback rate.
    double sub = currentSubTicks + aheadTicks * 65536.0 * (double) speed;
    // The duration guard keeps a zero-length clip out of the modulo, which would give NaN.
    if (duration > 0.0 && sub >= duration) {
      // Wrap a looping clip's reading, hold a non-looping one at its end.
      sub = loop ? sub % duration : duration;
    }
    // The divisor is 20 × 65536 sub-ticks per second. For example, 655360 + 0.5 × 65536 × 2.0 =
    // 720896, which gives 0.55 s.
    return (float) (sub / 1.31072E06);
  }

}
