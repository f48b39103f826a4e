package com.zalletor.core.runtime;

/**
 * Movement parameters fed to the locomotion graph, sensed once per player tick.
 */
public final class Locomotion {

  /** The locomotion graph's id. */
  public static final String GRAPH_ID = "locomotion";

  /** Horizontal speed, blocks per tick. */
  public static final String SPEED = "speed";
  /** Vertical speed, blocks per tick. */
  public static final String VERTICAL_SPEED = "vertical_speed";
  /** Whether the sensed player stands on the ground. */
  public static final String ON_GROUND = "on_ground";
  /** Crouching. */
  public static final String SNEAKING = "sneaking";
  /** Sprinting. */
  public static final String SPRINTING = "sprinting";

  /** Direction of travel relative to the body's yaw, degrees. */
  public static final String TRAVEL_ANGLE = "travel_angle";
  /** The travel angle of the last tick in which the body was travelling. */
  public static final String LAST_TRAVEL_ANGLE = "last_travel_angle";
  /** Smoothed, negated yaw change per tick, degrees. */
  public static final String TURN_RATE = "turn_rate";
  /** Smoothed change of horizontal speed per tick. */
  public static final String ACCELERATION = "acceleration";
  /** The recent peak of {@link #SPEED}, decaying each tick. */
  public static final String RECENT_SPEED = "recent_speed";

  /** Fraction of the recent peak speed kept each tick. */
  static final float RECENT_KEEP = 0.97f;

  /** Horizontal speed, blocks per tick, at or above which the body counts as travelling. */
  static final double TRAVELLING = 0.05;

  /** Fraction of the gap to a new reading that a smoothed value closes each tick. */
  static final float SMOOTHING = 0.5f;

  /**
   * Below this horizontal speed the direction is treated as undefined and reads 0.
   */
  private static final double STILL = 1.0e-4;

  private Locomotion() {}

  /** Senses one tick of movement with no yaw change. */
  public static void sense(final PlayerAnimationController controller, final double dx,
      final double dy, final double dz, final float bodyYaw, final boolean onGround,
      final boolean sneaking, final boolean sprinting) {
    // A zero yaw change makes the smoothed turn rate halve toward 0 each tick.
    sense(controller, dx, dy, dz, bodyYaw, 0.0f, onGround, sneaking, sprinting);
  }

  /** Senses one tick of movement, including how far the yaw changed this tick. */
  public static void sense(final PlayerAnimationController controller, final double dx,
      final double dy, final double dz, final float bodyYaw, final float yawChange,
      final boolean onGround, final boolean sneaking, final boolean sprinting) {
    final double speed = Math.sqrt(dx * dx + dz * dz);
    // Read before SPEED is overwritten; the acceleration needs the previous tick's value.
    final float lastSpeed = controller.getFloat(SPEED, 0.0f);
    controller.senseFloat(SPEED, (float) speed);
    controller.senseFloat(VERTICAL_SPEED, (float) dy);
    controller.senseBool(ON_GROUND, onGround);
    controller.senseBool(SNEAKING, sneaking);
    controller.senseBool(SPRINTING, sprinting);
    final float travel = (float) travelAngle(dx, dz, bodyYaw);
    controller.senseFloat(TRAVEL_ANGLE, travel);
    // Remember the direction only while actually travelling.
    if (speed >= TRAVELLING) {
      // Below TRAVELLING the last direction is kept, not reset.
      controller.senseFloat(LAST_TRAVEL_ANGLE, travel);
    }
    // A decaying peak: a faster tick sets a new peak, otherwise the old one decays.
    controller.senseFloat(RECENT_SPEED,
        Math.max((float) speed, controller.getFloat(RECENT_SPEED, 0.0f) * RECENT_KEEP));
    controller.noteYawChange(wrap(yawChange));
    // Smoothing worked through: from 0, a steady reading of 10 gives 5, then 7.5, then 8.75.
    controller.senseFloat(TURN_RATE, smoothed(controller.getFloat(TURN_RATE, 0.0f), -wrap(yawChange)));
    // Change of speed against the previous tick's reading, smoothed.
    controller.senseFloat(ACCELERATION, smoothed(controller.getFloat(ACCELERATION, 0.0f),
        (float) speed - lastSpeed));
  }

  /** Moves {@code last} toward {@code reading} by {@link #SMOOTHING} of the gap. */
  private static float smoothed(final float last, final float reading) {
    return last + SMOOTHING * (reading - last);
  }

  /** Wraps {@code degrees} into the range -180..180. */
  public static float wrap(final float degrees) {
    // Float % keeps the sign of the dividend: 370 → 10, and -190 → -190 → 170.
    float swing = degrees % 360.0f;
    if (swing > 180.0f) {
      swing -= 360.0f;
    }
    if (swing < -180.0f) {
      swing += 360.0f;
    }
    return swing;
  }

  /**
   * The horizontal direction of travel relative to {@code bodyYaw}, in degrees within
   * (-180, 180], sign inverted; 0 when the body is not moving.
   */
  public static double travelAngle(final double dx, final double dz, final float bodyYaw) {
    if (Math.sqrt(dx * dx + dz * dz) < STILL) {
      return 0.0;
    }
    // Motion along +z reads 0 degrees and along -x reads 90, so dx = -1, dz = 0 at yaw 0 returns
    // -90.
    final double moving = Math.toDegrees(Math.atan2(-dx, dz));
    // The wrap below puts the angle within (-180, 180] before it is negated.
    double angle = (moving - bodyYaw) % 360.0;
    if (angle > 180.0) {
      angle -= 360.0;
    }
    if (angle <= -180.0) {
      angle += 360.0;
    }
    return -angle;
  }
}
