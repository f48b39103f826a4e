package com.zalletor.client.render;

/**
 * Where a ray meets an axis-aligned box, for picking what lies under the cursor.
 */
public final class BoxRay {

    private BoxRay() {
    }

    /**
     * How far along the ray (origin {@code o}, direction {@code d}, in multiples of {@code d})
     * it enters the box: 0 when it starts inside, {@code NaN} when it misses the box or the
     * box lies behind it.
     */
    public static float entry(float ox, float oy, float oz, float dx, float dy, float dz,
                              float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        float[] o = {ox, oy, oz}, d = {dx, dy, dz}, min = {minX, minY, minZ}, max = {maxX, maxY, maxZ};
        // near starts at 0, so a ray starting inside enters at 0, and a box wholly behind leaves
        // far below near.
        float near = 0, far = Float.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                // Parallel to this pair of faces: inside between them, or never.
                if (o[i] < min[i] || o[i] > max[i]) return Float.NaN;
                continue;
            }
            // Distances to this axis's two faces; which one is nearer depends on the sign of d.
            float a = (min[i] - o[i]) / d[i], b = (max[i] - o[i]) / d[i];
            near = Math.max(near, Math.min(a, b));
            far = Math.min(far, Math.max(a, b));
        }
        // Example: o (0,0,-5), d (0,0,1), box ±1 on each axis: z gives 4 and 6, so entry is 4.
        return near <= far ? near : Float.NaN;
    }
}
