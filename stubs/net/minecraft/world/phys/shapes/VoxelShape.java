// Stand-in for Minecraft's VoxelShape: a block-local box, or nothing.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(0, 0, 0, 0, 0, 0);
    public static final VoxelShape BLOCK = new VoxelShape(0, 0, 0, 1, 1, 1);

    private final double[] min, max;

    public VoxelShape(double x1, double y1, double z1, double x2, double y2, double z2) {
        min = new double[] { x1, y1, z1 };
        max = new double[] { x2, y2, z2 };
    }

    public boolean m_83281_() { return max[0] <= min[0] || max[1] <= min[1] || max[2] <= min[2]; }

    /**
     * Gives 0 for EMPTY, where Minecraft's VoxelShape gives negative infinity for an empty shape.
     */
    public double m_83297_(Direction.Axis axis) { return max[axis.ordinal()]; }
}
