// Stand-in for Minecraft's ModelPart: cubes, named children and a pose (offset, rotation, visibility) as plain
// state; the pose applies to a PoseStack and the tree can be visited. Drawing does nothing.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class ModelPart {
    public float f_104200_, f_104201_, f_104202_;
    public float f_104203_, f_104204_, f_104205_;
    public boolean f_104207_ = true;
    public boolean f_233556_;
    public final List<Cube> cubes;
    public final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** Host-side: the pose the part is built with, and returns to on reset. */
    public void setInitialPose(PartPose pose) {
        initialPose = pose;
        loadPose(pose);
    }

    /** Host-side. */
    public void loadPose(PartPose pose) {
        f_104200_ = pose.f_171405_; f_104201_ = pose.f_171406_; f_104202_ = pose.f_171407_;
        f_104203_ = pose.xRot; f_104204_ = pose.yRot; f_104205_ = pose.zRot;
    }

    /** The current pose. */
    public PartPose m_233566_() { return new PartPose(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_); }

    /** Back to the initial pose. */
    public void m_233569_() { loadPose(initialPose); }

    /** Takes the other part's offset and rotation. */
    public void m_104315_(ModelPart other) {
        f_104200_ = other.f_104200_; f_104201_ = other.f_104201_; f_104202_ = other.f_104202_;
        f_104203_ = other.f_104203_; f_104204_ = other.f_104204_; f_104205_ = other.f_104205_;
    }

    /** Moves the stack to this part: the offset (pixels to blocks), then the rotation Z, Y, X. */
    public void m_104299_(PoseStack stack) {
        stack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0 || f_104204_ != 0 || f_104205_ != 0) {
            stack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
    }

    /**
     * Draws nothing in this stub, unlike Minecraft's ModelPart, which renders its visible cubes
     * and then its children.
     */
    public void m_104301_(PoseStack stack, VertexConsumer buffer, int light, int overlay) { }

    /** Visits every cube in the tree with its pose and the path of its part ("" for the root, "/a/b" below). */
    public void m_171309_(PoseStack stack, Visitor visitor) { visit(stack, visitor, ""); }

    private void visit(PoseStack stack, Visitor visitor, String path) {
        stack.m_85836_();
        m_104299_(stack);
        for (int i = 0; i < cubes.size(); i++) visitor.visit(stack.m_85850_(), path, i, cubes.get(i));
        children.forEach((name, child) -> child.visit(stack, visitor, path + "/" + name));
        stack.m_85849_();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** One box, in model pixels. */
    public static class Cube {
        public final float f_104335_, f_104336_, f_104337_, f_104338_, f_104339_, f_104340_;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            f_104335_ = minX; f_104336_ = minY; f_104337_ = minZ;
            f_104338_ = maxX; f_104339_ = maxY; f_104340_ = maxZ;
        }

        /**
         * Emits nothing in this stub, unlike Minecraft's cube, which writes the vertices of its
         * faces.
         */
        public void m_171332_(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a) { }
    }
}
