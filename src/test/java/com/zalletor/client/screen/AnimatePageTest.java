/*
 * Drives the Animate page of the editor that EditorGame opens before each test, and checks the
 * clip, pose and history each gesture leaves. Gestures are given in canvas pixels and scaled by
 * the editor's probeScale before they reach its handlers. Targets are found from the editor's own
 * layout: the rig as last drawn, the timeline's time-to-x mapping, its ruler and visible rows, and
 * inspector boxes. Several tests end with one Ctrl+Z to show that a gesture is a single undo step.
 * Others save with Ctrl+S and reload the clip from the animation directory, so the check reads
 * what reached disk.
 */
package com.zalletor.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;
import com.zalletor.client.render.PosedRig;
import com.zalletor.client.screen.gizmo.GizmoGeometry;
import com.zalletor.client.screen.gizmo.GizmoHandle;
import com.zalletor.client.screen.timeline.TimelinePanelLayout;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.Channel;
import com.zalletor.core.animation.InterpolationPreset;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.forge.ForgePaths;

import net.minecraft.client.model.geom.ModelPart;

/** The Animate page, driven as a player drives it: clicks, drags and keys on the editor. */
class AnimatePageTest extends EditorGame {
    @BeforeEach
    void opened() {
        // Each test needs a freshly opened editor, because EditorGame's forget() clears the screen
        // and deletes saved clips after every test.
        open();
    }

    @Test
    void twoKeysPoseTheSkeletonBetweenThemWhenScrubbed() {
        // Picking the arm in the preview selects it, so the Q presses that follow key RIGHT_ARM.
        clickPart("/right_arm");
        assertEquals(BoneType.RIGHT_ARM, editor.selected);
        type(InspectorPanel.Field.TURN_X, "-40");
        press(GLFW.GLFW_KEY_Q);
        // The arm is keyed at -40 before this scrub and at -80 after it, so the two keys sit at
        // different times.
        scrubTo(1f);
        type(InspectorPanel.Field.TURN_X, "-80");
        press(GLFW.GLFW_KEY_Q);
        scrubTo(0.5f);
        // A frame runs before the pose is read, so the check sees the pose at the scrubbed time.
        game.frame();
        assertEquals(0.5f, editor.time, 1e-4f);
        // Halfway between the -40 and -80 keys is -60. The 0.5 degree tolerance leaves room for
        // the shape of the curve between them.
        assertEquals(-60f, editor.pose.getBone(BoneType.RIGHT_ARM).getLocalTransform().getRotationDegrees().x, 0.5f);
    }

    @Test
    void aRingDragTurnsThePartAndOneUndoPutsItBack() {
        clickPart("/right_arm");
        // The frame lays out the gizmo, so the PITCH ring's screen polyline exists before it is
        // sampled.
        game.frame();
        GizmoGeometry.Polyline ring = editor.animate.gizmo().polyline(GizmoHandle.PITCH);
        // The sample with the longest screen tangent is used, where a pixel of drag is the
        // smallest turn, so a 12 pixel drag is measured most finely.
        int at = 0;
        for (int i = 1; i < ring.x().length; i++)
            if (Math.hypot(ring.tangentX()[i], ring.tangentY()[i]) > Math.hypot(ring.tangentX()[at], ring.tangentY()[at])) at = i;
        float speed = (float) Math.hypot(ring.tangentX()[at], ring.tangentY()[at]);
        Transform arm = editor.pose.getBone(BoneType.RIGHT_ARM).getLocalTransform();
        // Copied because arm is the live transform, and its rotation is read again after the drag.
        Quaternionf before = new Quaternionf(arm.rotation);

        // The drag runs 12 pixels along the unit tangent at that sample.
        drag(ring.x()[at], ring.y()[at], ring.x()[at] + ring.tangentX()[at] / speed * 12, ring.y()[at] + ring.tangentY()[at] / speed * 12);
        float turned = before.difference(arm.rotation, new Quaternionf()).angle();
        // The tangent length is taken as pixels per radian, so 12 pixels turn 12 / speed radians.
        // For example, a speed of 60 gives 0.2 rad, with a tolerance of 5% of that.
        assertEquals(12 / speed, turned, 0.05f * 12 / speed);

        press(GLFW.GLFW_KEY_Z, "ctrl");
        assertEquals(before, arm.rotation);
    }

    @Test
    void twoSelectedKeysMoveTogetherAndOneUndoPutsThemBack() {
        // The keys are added straight to the clip, so only the drag below goes through the
        // editor's history.
        Keyframe head = editor.clip.getTrack(BoneType.HEAD).addOrUpdateKeyframe(0.5f, new Transform(), null);
        Keyframe arm = editor.clip.getTrack(BoneType.RIGHT_ARM).addOrUpdateKeyframe(1f, new Transform(), null);
        clickKey(BoneType.HEAD, 0.5f);
        // Shift is held so the second click adds to the selection. It is cleared at once so later
        // clicks and tests do not see it held.
        InputConstants.HELD.add(GLFW.GLFW_KEY_LEFT_SHIFT);
        clickKey(BoneType.RIGHT_ARM, 1f);
        InputConstants.HELD.clear();
        assertEquals(2, editor.timeline.keys.size());

        TimelinePanel t = editor.timeline;
        // Dragging the arm key from 1 s to 1.5 s shifts every selected key by 0.5 s, so the head
        // key goes from 0.5 to 1. The 0.026 s tolerance allows for where a pixel lands on the time
        // axis.
        drag(t.mapping().xAt(1f), rowY(BoneType.RIGHT_ARM), t.mapping().xAt(1.5f), rowY(BoneType.RIGHT_ARM));
        assertEquals(1f, head.time, 0.026f);
        assertEquals(1.5f, arm.time, 0.026f);

        // A single undo must restore both keys exactly, so the two moves are one history step.
        press(GLFW.GLFW_KEY_Z, "ctrl");
        assertEquals(0.5f, head.time);
        assertEquals(1f, arm.time);
    }

    @Test
    void aKeyDroppedOnAnotherTakesItsPlaceAndOneUndoBringsBothBack() {
        Keyframe kept = editor.clip.getTrack(BoneType.HEAD).addOrUpdateKeyframe(0.5f, new Transform(), null);
        Keyframe moved = editor.clip.getTrack(BoneType.HEAD).addOrUpdateKeyframe(1f, new Transform(), null);
        clickKey(BoneType.HEAD, 1f);
        TimelinePanel t = editor.timeline;
        // The key at 1 is dropped onto the key at 0.5 in the same row. The track is then left
        // holding only the moved key, at the kept key's place.
        drag(t.mapping().xAt(1f), rowY(BoneType.HEAD), t.mapping().xAt(0.5f), rowY(BoneType.HEAD));
        assertEquals(List.of(moved), editor.clip.getTrack(BoneType.HEAD).getKeyframes());

        press(GLFW.GLFW_KEY_Z, "ctrl");
        // Undo restores both keys in time order and puts the moved key back at 1.
        assertEquals(List.of(kept, moved), editor.clip.getTrack(BoneType.HEAD).getKeyframes());
        assertEquals(1f, moved.time);
    }

    @Test
    void anEasingPresetChangesWhatTheClipSaves() {
        editor.clip.getTrack(BoneType.RIGHT_ARM).addOrUpdateKeyframe(0f, new Transform(), null);
        editor.clip.getTrack(BoneType.RIGHT_ARM).addOrUpdateKeyframe(1f, new Transform(), null);
        clickKey(BoneType.RIGHT_ARM, 0f);
        // chip returns the preset button's rectangle for the preset's ordinal. The click lands 2
        // pixels inside its top-left corner.
        float[] chip = editor.inspector.chip(InterpolationPreset.EASE_IN.ordinal());
        click(chip[0] + 2, chip[1] + 2);
        press(GLFW.GLFW_KEY_S, "ctrl");

        AnimationClip saved = AnimationStorage.loadAnimation(editor.clip.getId(), ForgePaths.getAnimationDirectory());
        List<Keyframe> keys = saved.getTrack(BoneType.RIGHT_ARM).getKeyframes();
        InterpolationPreset ease = InterpolationPreset.EASE_IN;
        // The preset is checked on the saved keys: its p1y becomes the first key's outgoing
        // handle, and its p2y becomes the next key's incoming handle on the ROTATION channel.
        assertEquals(ease.p1y(), keys.get(0).interpolation.outY(Channel.ROTATION), 1e-6f);
        assertEquals(ease.p2y(), keys.get(1).interpolation.inY(Channel.ROTATION), 1e-6f);
    }

    @Test
    void aTypedLengthKeepsToTheLimitsAndTicksSavesAndUndoes() {
        type(InspectorPanel.Field.LENGTH, "2.33");
        // 2.33 becomes 2.35, the nearest multiple of 0.05 s (46.6 rounds to 47, and 47 × 0.05 =
        // 2.35).
        assertEquals(2.35f, editor.clip.getDuration(), 1e-6f);
        type(InspectorPanel.Field.LENGTH, "99");
        // 99 is above the limit and lands at 60.
        assertEquals(60f, editor.clip.getDuration());
        press(GLFW.GLFW_KEY_S, "ctrl");
        assertEquals(60f, AnimationStorage.loadAnimation(editor.clip.getId(), ForgePaths.getAnimationDirectory()).getDuration());

        press(GLFW.GLFW_KEY_Z, "ctrl");
        // One undo returns to 2.35. It goes back neither to 99 nor to the clip's first length, so
        // the clamped edit is one step.
        assertEquals(2.35f, editor.clip.getDuration(), 1e-6f);
    }

    @Test
    void aTypoInBlendOutKeepsTheValue() {
        type(InspectorPanel.Field.BLEND_OUT, "8");
        type(InspectorPanel.Field.BLEND_OUT, "x");
        // Text that is not a number is refused, and the field keeps the 8 typed before it.
        assertEquals(8, editor.clip.getBlendOutTicks());
    }

    // ---- gestures, in canvas pixels

    private void drag(float x0, float y0, float x1, float y1) {
        // probeScale converts canvas pixels into the coordinates the editor's handlers take. The
        // deltas passed to m_7979_ are scaled the same way.
        float ui = editor.probeScale();
        editor.m_6375_(x0 * ui, y0 * ui, 0);
        editor.m_7979_(x1 * ui, y1 * ui, 0, (x1 - x0) * ui, (y1 - y0) * ui);
        editor.m_6348_(x1 * ui, y1 * ui, 0);
    }

    private void type(InspectorPanel.Field field, String text) {
        type(editor.inspector.valueBox(field), text);
    }

    /** Clicks the middle of the drawn part at this path. */
    private void clickPart(String path) {
        // The rig as last drawn is used, so the click hits the part where the preview actually
        // drew it.
        PosedRig rig = editor.animate.preview.drawnRig();
        for (PosedRig.PosedCube cube : rig.allCubes()) {
            if (!cube.path().equals(path)) continue;
            ModelPart.Cube box = cube.cube();
            // Each coordinate is the mean of a pair of the cube's fields divided by 16; the /32
            // folds in the halving. The result is then carried through the cube's pose.
            Vector3f centre = cube.pose().transformPosition(new Vector3f((box.f_104335_ + box.f_104338_) / 32f,
                (box.f_104336_ + box.f_104339_) / 32f, (box.f_104337_ + box.f_104340_) / 32f));
            float[] at = editor.animate.preview.drawnView().toScreen(centre, editor.probeScale());
            click(at[0], at[1]);
            return;
        }
        // Reached only when no drawn cube has this path.
        fail("no part " + path);
    }

    private void scrubTo(float seconds) {
        // Adding 0.5 lands inside the pixel column for this time, and rulerY + 2 lands just inside
        // the ruler, which moves the playhead.
        click(editor.timeline.mapping().xAt(seconds) + 0.5f, editor.timeline.layout().rulerY() + 2);
    }

    private float rowY(BoneType bone) {
        TimelinePanel t = editor.timeline;
        int row = 0;
        while (t.rows.visibleRows().get(row).bone() != bone) row++;
        // The click goes to the vertical middle of the row's slot.
        return t.layout().rowSlotY(row) + TimelinePanelLayout.ROW_H / 2f;
    }

    private void clickKey(BoneType bone, float time) {
        click(editor.timeline.mapping().xAt(time), rowY(bone));
    }
}
