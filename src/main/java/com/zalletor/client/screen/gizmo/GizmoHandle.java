package com.zalletor.client.screen.gizmo;

import com.zalletor.client.screen.theme.Tokens;

/**
 * The parts of the translate/rotate gizmo: three rotation rings and three translation arrows, each
 * driving one component ({@link #channel}) of its channel.
 */
public enum GizmoHandle {

    /** Turn the part about its pitch axis. */
    PITCH("Pitch", Tokens.AXIS_PITCH, true, 0),
    /** Turn the part about its yaw axis. */
    YAW("Yaw", Tokens.AXIS_YAW, true, 1),
    /** Turn the part about its roll axis. */
    ROLL("Roll", Tokens.AXIS_ROLL, true, 2),
    /** Slide the part along its own X axis. */
    MOVE_X("Move X", 0xFFFF3333, false, 0),
    /** Slide the part along its own Y axis. */
    MOVE_Y("Move Y", 0xFF33E033, false, 1),
    /** Slide the part along its own Z axis. */
    MOVE_Z("Move Z", 0xFF3366FF, false, 2);

    /** Display name of the handle. */
    public final String label;

    /** The handle's colour: X red, Y green, Z blue. */
    public final int colour;

    /** Rings turn; arrows translate. */
    public final boolean ring;

    /** Which component the handle drives, {@code 0=X 1=Y 2=Z}. */
    public final int channel;

    /**
     * channel picks which column of the parent rotation a move arrow follows in
     * GizmoGeometry.build. ring decides whether GizmoGesture returns degrees or blocks, and
     * whether the edge-on fallback applies.
     */
    GizmoHandle(String label, int argb, boolean ring, int channel) {
        this.label = label;
        this.colour = argb;
        this.ring = ring;
        this.channel = channel;
    }
}
