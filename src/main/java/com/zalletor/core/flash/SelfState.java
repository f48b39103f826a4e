package com.zalletor.core.flash;

import java.nio.ByteBuffer;

/**
 * The recording player's own state on a tick (entry kind 2): position, rotations and whether
 * it stands on the ground.
 */
public record SelfState(double x, double y, double z, float yaw, float pitch, float headYaw, float bodyYaw,
                        boolean onGround) {

    /**
     * Three doubles, four floats and one flag byte: 24 + 16 + 1 = 41 bytes.
     */
    private static final int SIZE = 3 * 8 + 4 * 4 + 1;

    /**
     * Field order is the wire format. decode must read in this same order, both big-endian by
     * ByteBuffer's default.
     */
    public byte[] encode() {
        return ByteBuffer.allocate(SIZE).putDouble(x).putDouble(y).putDouble(z)
                .putFloat(yaw).putFloat(pitch).putFloat(headYaw).putFloat(bodyYaw)
                .put((byte) (onGround ? 1 : 0)).array();
    }

    /**
     * Expects at least the 41 bytes encode writes. A shorter array fails with ByteBuffer's
     * underflow exception.
     */
    public static SelfState decode(byte[] bytes) {
        ByteBuffer in = ByteBuffer.wrap(bytes);
        return new SelfState(in.getDouble(), in.getDouble(), in.getDouble(),
                in.getFloat(), in.getFloat(), in.getFloat(), in.getFloat(), in.get() != 0);
    }
}
