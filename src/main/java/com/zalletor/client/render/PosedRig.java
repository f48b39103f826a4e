package com.zalletor.client.render;

import com.zalletor.client.model.ArticulatedPlayerModel;
import com.zalletor.client.model.RigParts;
import com.zalletor.core.model.BoneType;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The humanoid rig posed as it draws this frame.
 *
 * <p>Transforms are built from each part's own {@link ModelPart}, walked down from the root
 * applying every part's translation and rotation in turn.
 */
public final class PosedRig {

    /** Each path's pose matrix — the same matrix its cubes were captured with. */
    private final Map<String, Matrix4f> poseByPath;
    /**
     * Kept in visit order; pick keeps the first of equally near boxes.
     */
    private final List<PosedCube> cubes;
    private final HumanoidArm mainArm;
    /** The layers that are actually on screen. */
    private final Set<String> drawnPaths;
    /** The bones the model currently attaches to the body; decides which pose carries a path. */
    private final Set<BoneType> attachedToBody;

    public record PosedCube(BoneType bone, String path, Matrix4f pose, ModelPart.Cube cube, boolean drawn) {}

    /** The nearest box under a ray. `along` makes the nearest part win across bones. */
    public record Pick(BoneType bone, String path, float along) {}

    private PosedRig(Map<String, Matrix4f> poseByPath, List<PosedCube> cubes, HumanoidArm mainArm, Set<String> drawnPaths, Set<BoneType> attachedToBody) {
        this.poseByPath = poseByPath;
        this.cubes = cubes;
        this.mainArm = mainArm;
        this.drawnPaths = drawnPaths;
        this.attachedToBody = attachedToBody;
    }

    /** Pose the model and record where every box landed, and whether it draws. */
    public static PosedRig capture(ArticulatedPlayerModel<?> model, Matrix4f base) {
        Map<String, Matrix4f> poses = new LinkedHashMap<>();
        List<PosedCube> cubes = new ArrayList<>();
        Map<String, Boolean> drawn = new HashMap<>();

        PoseStack stack = new PoseStack();
        // Seeded with base so every captured pose already includes it.
        stack.m_85850_().m_252922_().set(base);
        model.root.m_171309_(stack, (pose, path, index, cube) -> {
            BoneType type = RigParts.boneAt(path);
            if (type == null) return; // parts that map to no bone
            // Copied so the recorded pose stays fixed whatever the stack does afterwards.
            Matrix4f matrix = new Matrix4f(pose.m_252922_());
            // The first cube seen for a path sets its pose; every cube still keeps its own matrix
            // in PosedCube.
            poses.putIfAbsent(path, matrix);
            // Visibility is worked out once per path and shared by all its cubes.
            boolean onScreen = drawn.computeIfAbsent(path, p -> isDrawn(model, p));
            cubes.add(new PosedCube(type, path, matrix, cube, onScreen));
        });

        // The root and parts without cubes get no pose from the visit; walk down to them.
        poses.put("", walk(model, base, ""));
        for (String cubeless : RigParts.CUBELESS) {
            // Plain put: a walked pose replaces anything the visit recorded for that path.
            poses.put(cubeless, walk(model, base, cubeless));
        }
        Set<String> drawnPaths = new HashSet<>();
        drawn.forEach((path, onScreen) -> { if (onScreen) drawnPaths.add(path); });
        return new PosedRig(poses, cubes, model.mainArm, drawnPaths, model.attachedToBody);
    }

    /** Does this part, and every part above it, actually draw? */
    private static boolean isDrawn(ArticulatedPlayerModel<?> model, String path) {
        ModelPart part = model.root;
        // A hidden root hides every part.
        if (!part.f_104207_) return false;
        for (String segment : path.split("/")) {
            // A leading slash yields an empty first segment, which is skipped here and in walk.
            if (segment.isEmpty()) continue;
            part = part.m_171324_(segment);
            if (!part.f_104207_) return false;
        }
        // f_233556_ is read on the final part only, not on its ancestors.
        return !part.f_233556_;
    }

    /** Whether this layer reaches the screen. */
    public boolean isDrawn(String path) {
        return drawnPaths.contains(path);
    }

    /**
     * The nearest drawn box this ray passes through, or null when it hits the model nowhere.
     */
    public Pick pick(Vector3f origin, Vector3f direction) {
        Pick best = null;
        for (PosedCube c : cubes) {
            if (!c.drawn()) continue;
            // dst = pose * src * 1/16, so invert to bring the ray into the cube's own space.
            Matrix4f toCube = new Matrix4f(c.pose()).scale(1f / 16f).invert();
            Vector3f o = toCube.transformPosition(new Vector3f(origin));
            Vector3f d = toCube.transformDirection(new Vector3f(direction));
            ModelPart.Cube box = c.cube();
            float along = BoxRay.entry(
                    o.x, o.y, o.z, d.x, d.y, d.z,
                    box.f_104335_, box.f_104336_, box.f_104337_, box.f_104338_, box.f_104339_, box.f_104340_);
            // NaN means the ray misses this box.
            if (Float.isNaN(along)) continue;
            // Strictly less, so on a tie the earlier cube keeps the pick.
            if (best == null || along < best.along()) best = new Pick(c.bone(), c.path(), along);
        }
        return best;
    }

    /** Where a path's own frame sits, without building a whole rig. */
    public static Vector3f pivotAlong(ArticulatedPlayerModel<?> model, Matrix4f base, String path) {
        return walk(model, base, path).transformPosition(new Vector3f());
    }

    private static Matrix4f walk(ArticulatedPlayerModel<?> model, Matrix4f base, String path) {
        PoseStack stack = new PoseStack();
        stack.m_85850_().m_252922_().set(base);
        ModelPart part = model.root;
        // The root's own transform applies before any named segment.
        part.m_104299_(stack);
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            part = part.m_171324_(segment);
            part.m_104299_(stack);
        }
        return new Matrix4f(stack.m_85850_().m_252922_());
    }

    /** The bone's own frame — the node it is posed by, or the socket it hangs on. */
    public String pathOf(BoneType bone) {
        // ROOT always resolves to this fixed path.
        if (bone == BoneType.ROOT) return "/root_pivot";
        // A socket, which may depend on the main arm, takes precedence over the primary part.
        String socket = RigParts.socketOf(bone, this.mainArm);
        if (socket != null) return socket;
        RigParts.Part primary = RigParts.primaryOf(bone);
        return primary == null ? null : primary.path();
    }

    /** Where a path's frame origin lands under its captured pose, or null when it was not captured. */
    public Vector3f originOf(String path) {
        Matrix4f matrix = poseByPath.get(path);
        if (matrix == null) return null;
        Vector4f origin = matrix.transform(new Vector4f(0f, 0f, 0f, 1f));
        return new Vector3f(origin.x(), origin.y(), origin.z());
    }

    /**
     * The rotation of the pose that carries this path, with scale removed, or null when that
     * pose was not captured.
     */
    public Matrix3f parentRotationOf(String path) {
        // Looks up the carrier's pose, not the path's own. Which carrier is used depends on the
        // bones attached to the body.
        Matrix4f parent = poseByPath.get(RigParts.carrierOf(path, this.attachedToBody));
        if (parent == null) return null;
        // normalize3x3 rescales each axis to unit length, so a pose scaled by 1/16 still yields
        // unit axes.
        return new Matrix4f(parent).normalize3x3().get3x3(new Matrix3f());
    }

    /**
     * The origin of the bone's primary part, or null when it has none.
     */
    public Vector3f pivotOf(BoneType bone) {
        RigParts.Part primary = RigParts.primaryOf(bone);
        return primary == null ? null : originOf(primary.path());
    }

    public List<PosedCube> cubesOf(BoneType bone) {
        // Builds a fresh list in visit order on each call; it is empty for a bone with no captured
        // cubes.
        return cubes.stream().filter(c -> c.bone() == bone).toList();
    }

    public List<PosedCube> allCubes() {
        return List.copyOf(cubes);
    }

    public boolean isEmpty() {
        // True when no visited cube mapped to a bone.
        return cubes.isEmpty();
    }
}
