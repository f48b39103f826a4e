/*
 * Draws the preview of the posed character with its gizmo, IK handle, part label and view buttons,
 * and handles input over the preview once the menu, timeline and inspector have passed on it. A
 * press picks one drag mode that later drag events follow and every release ends. Gizmo and IK
 * drags copy the part's transforms at the press, write straight to the editor's live pose while
 * dragging, and record one history step on release. Key commands build their keyframe edits as one
 * composite step each, and most then seek the playhead again so the pose follows the clip.
 */
package com.zalletor.client.screen;

import com.zalletor.client.camera.CameraTrackSettings;
import com.zalletor.client.flash.WorldView;
import com.zalletor.client.render.PreviewRenderer;
import com.zalletor.client.render.ViewProjection;
import com.zalletor.client.screen.gizmo.GizmoGeometry;
import com.zalletor.client.screen.gizmo.GizmoGesture;
import com.zalletor.client.screen.history.CompositeCommand;
import com.zalletor.client.screen.history.DeleteKeyframeCommand;
import com.zalletor.client.screen.history.EditorCommand;
import com.zalletor.client.screen.history.SetKeyframeCommand;
import com.zalletor.client.screen.history.TransformBoneCommand;
import com.zalletor.client.screen.theme.PopMenu;
import com.zalletor.client.screen.theme.Tokens;
import com.zalletor.client.screen.timeline.DopeSheetSelection;
import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.flash.OrbitView;
import com.zalletor.core.ik.ChainKinematics;
import com.zalletor.core.ik.IkDrag;
import com.zalletor.core.ik.TwoBoneIkSolver;
import com.zalletor.core.model.Bone;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.RigDefinition;
import com.zalletor.core.model.Transform;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The Animate page: the posed character in the preview, picked by clicking it, turned and moved
 * with the gizmo and bent with the IK handle; the keys set, deleted, copied and pasted at the
 * playhead. The inspector and the timeline beside it are {@link InspectorPanel} and
 * {@link TimelinePanel}. Each drag is one step of the editor's history.
 */
final class AnimatePage {

    /**
     * Shared by every page instance: chain() looks up its IK chains, and the IK handle and drag
     * pass it for the limb's geometry.
     */
    static final RigDefinition RIG = RigDefinition.humanoidV1();
    /**
     * Index 0 opens the view menu, 1 turns rotate on and 2 turns it off; render lights 1 or 2 to
     * match rotate and never lights 0.
     */
    private static final String[] BUTTONS = {"View ▾", "Turn", "Move"};

    private final AnimationEditorScreen editor;
    final PreviewRenderer preview = new PreviewRenderer();
    /** Rings turn the selected part; arrows move it. */
    boolean rotate = true;

    private record Copied(BoneType bone, Keyframe key) {}
    /**
     * Stays empty until a copy finds at least one selected key; a copy with nothing selected keeps
     * the earlier list.
     */
    private List<Copied> copied = List.of();

    private enum Drag { NONE, GIZMO, IK, ORBIT, PAN }
    /**
     * Set by a press in the preview, read by every drag event and put back to NONE by every
     * release, whichever mode was set.
     */
    private Drag drag = Drag.NONE;
    /**
     * Gizmo steps measure the whole offset from this press point, not the per-event delta, and
     * apply it to the values taken at the press.
     */
    private double pressX, pressY;
    private GizmoGesture gesture;
    /** The selected part as a drag or a bar found it, and the angles it showed. */
    private Transform before;
    /**
     * Ring drags add their angle to this triple rather than to the current angles, so repeated
     * drag events do not pile up.
     */
    Vector3f eulerBefore;
    private RigDefinition.IkChain ik;
    /**
     * Screen depth of the IK handle at the press; each drag event unprojects the cursor at this
     * same depth.
     */
    private float ikDepth;
    /**
     * Root then mid transform of the chain at the press; release uses them as the before state of
     * the bend step.
     */
    private Transform[] ikBefore;

    AnimatePage(AnimationEditorScreen editor) {
        this.editor = editor;
    }

    /** The preview's box, left of the inspector and above the timeline. */
    float[] rect() {
        float[] page = editor.pageRect();
        // Width stops at the inspector's left edge and height at the top of the timeline's
        // controls, both measured from the page box.
        return new float[]{page[0], page[1], page[2] - InspectorPanel.W, editor.timeline.layout().topControlsY() - page[1]};
    }

    float[] button(int i) {
        float[] r = rect();
        // Buttons sit 52 apart from 12 in and 10 down, each 48 by 16; button 2 starts at r[0] +
        // 116.
        return new float[]{r[0] + 12 + i * 52, r[1] + 10, 48, 16};
    }

    // ------------------------------------------------------------------ the selected part

    private Transform local() {
        // The live transform held in the pose, so writing through it changes the pose at once;
        // callers reach it with a part selected.
        return editor.pose.getBone(editor.selected).getLocalTransform();
    }

    /** The Euler angles shown for the selected part. */
    Vector3f shownTriple() {
        BoneType b = editor.selected;
        // Asks the Euler cache for this part at the playhead, with its track and current rotation
        // to work from.
        return editor.euler.shown(b, editor.time, editor.clip.getTrack(b), local().rotation);
    }

    /** Takes the selected part as it stands, before an edit. */
    void grab() {
        BoneType b = editor.selected;
        // Copies are kept, so later writes through local() leave this snapshot as it was.
        before = new Transform(local());
        eulerBefore = new Vector3f(editor.euler.editing(b, editor.time, editor.clip.getTrack(b), local().rotation));
    }

    /** Turns the selected part to these angles, which the inspector then shows. */
    void turn(Vector3f triple) {
        BoneType b = editor.selected;
        local().setRotationDegrees(triple);
        // Hands the exact triple to the cache at this time, so the inspector keeps these angles
        // instead of ones worked out again from the rotation.
        editor.euler.restore(b, editor.time, triple);
        editor.euler.editing(b, editor.time, editor.clip.getTrack(b), local().rotation);
    }

    /** The edit since {@link #grab}, as one step. */
    void commitTransform() {
        BoneType b = editor.selected;
        Transform now = local();
        // A press on the gizmo with no movement leaves position and rotation equal, so no step is
        // added.
        if (now.position.equals(before.position) && now.rotation.equals(before.rotation)) return;
        // Carries the angles shown before the drag and the cache's hint after it, so undo and redo
        // can show the same angles again.
        editor.execute(TransformBoneCommand.withDisplayEuler(editor.pose.getBone(b), before, now, b, editor.time,
            eulerBefore, editor.euler.hint(b, editor.time, editor.clip.getTrack(b), now.rotation)));
    }

    /** The gizmo of the selected part on the drawn view, in canvas pixels, or null. */
    GizmoGeometry gizmo() {
        ViewProjection view = preview.drawnView();
        // Null when nothing is selected, when no view has been drawn yet, or when the renderer has
        // no frame for the part.
        PreviewRenderer.GizmoFrame frame = editor.selected == null || view == null ? null : preview.gizmoFrame(editor.selected);
        if (frame == null) return null;
        // rotate chooses rings or arrows; the shown triple orients them as the inspector does.
        return GizmoGeometry.build(view, editor.canvas.scale(), frame.pivot(), frame.parentRotation(), shownTriple(), rotate);
    }

    /** The chain whose middle joint is selected; its IK handle sits at the chain's end. */
    private RigDefinition.IkChain chain() {
        // Only a part that is some chain's mid joint gets a chain, so other selections have no IK
        // handle.
        for (RigDefinition.IkChain c : RIG.getChains().values()) if (c.mid() == editor.selected) return c;
        return null;
    }

    /** The IK handle of the selected forearm or shin, {x, y, depth} in canvas pixels, or null. */
    float[] ikHandle() {
        RigDefinition.IkChain c = chain();
        ViewProjection view = preview.drawnView();
        PreviewRenderer.GizmoFrame frame = c == null || view == null ? null : preview.gizmoFrame(c.root());
        if (frame == null) return null;
        // From the pose, not the drawing, so the handle follows a drag at once.
        Vector3f end = frame.fromFrame(ChainKinematics.effectorOffsetFromRoot(editor.pose, RIG, c));
        // The third element is the depth that a press on the handle stores in ikDepth.
        return view.toScreen(end, editor.canvas.scale());
    }

    // ------------------------------------------------------------------ keys

    /** Keys the selected part at the playhead, as it stands. */
    void keySelected() {
        BoneType b = editor.selected;
        if (b == null) {
            editor.message("Pick a part to key");
            return;
        }
        BoneTrack track = editor.clip.getTrack(b);
        // The inspector's interpolation setting goes with the key, and the Euler hint lets the key
        // keep the angles the inspector shows.
        editor.execute(new SetKeyframeCommand(track, editor.time, local(), editor.inspector.setting)
            .keepingExistingInterpolation()
            .withEulerHints(editor.euler.hint(b, editor.time, track, local().rotation), null));
    }

    void deleteKeys() {
        List<EditorCommand> steps = new ArrayList<>();
        // One delete per selected key, wrapped as one composite, so a single undo brings all of
        // them back.
        for (KeyframeRef r : editor.timeline.keys) steps.add(new DeleteKeyframeCommand(editor.clip.getTrack(r.boneType), r.keyframe));
        // With no keys selected nothing is added to the history.
        if (steps.isEmpty()) return;
        editor.execute(new CompositeCommand("Delete keys", steps));
        // The selection points at keys just removed, so it is cleared before seeking again to
        // repose the character.
        editor.timeline.clearKeys();
        editor.seek(editor.time);
    }

    private void copyKeys() {
        List<Copied> out = new ArrayList<>();
        for (KeyframeRef r : editor.timeline.keys) out.add(new Copied(r.boneType, r.keyframe.copy()));
        // An empty selection leaves the earlier clipboard in place.
        if (!out.isEmpty()) copied = out;
    }

    /** Pastes the copied keys from the playhead on; keys of one part go to the selected part. */
    private void paste() {
        if (copied.isEmpty()) return;
        PasteTarget at = new PasteTarget(editor.selected, editor.time);
        float first = Float.MAX_VALUE;
        // The earliest copied time; each key keeps its offset from it.
        for (Copied c : copied) first = Math.min(first, c.key().time);
        // When every copied key belongs to one part, they are retargeted to the selected part;
        // with nothing selected they stay on their own part.
        boolean onePart = copied.stream().map(Copied::bone).distinct().count() == 1;
        List<EditorCommand> steps = new ArrayList<>();
        for (Copied c : copied) {
            BoneType bone = onePart && at.boneType() != null ? at.boneType() : c.bone();
            // Keys at 1.0 and 1.5 pasted at playhead 2.0 in a 3-second clip land at 2.0 and 2.5;
            // pasted at 2.8 they land at 2.8 and 3.0, the second held to the clip's end.
            float t = Math.min(editor.clip.getDuration(), at.time() + c.key().time - first);
            steps.add(new SetKeyframeCommand(editor.clip.getTrack(bone), t, c.key().transform, c.key().interpolation)
                .withEulerHints(c.key().eulerHint, null));
        }
        editor.execute(new CompositeCommand("Paste keys", steps));
        // Poses the character from the clip after the paste.
        editor.seek(editor.time);
    }

    // ------------------------------------------------------------------ paint

    void render(GuiGraphics g, double mx, double my, float partialTick) {
        float[] r = rect();
        // In the world view the world is the preview: it draws the character, and the page reads it back.
        boolean world = WorldView.isActive();
        // The gradient backdrop is drawn only outside the world view, where the world itself forms
        // the backdrop.
        if (!world) VirtualCanvas.vgrad(g, r[0], r[1], r[2], r[3], Tokens.STAGE_TILE_BOTTOM, Tokens.STAGE_BG);
        // Hover picking runs only while no drag is under way and the cursor is inside the preview.
        BoneType hovered = drag == Drag.NONE && VirtualCanvas.in(r, mx, my)
            ? preview.pickBone((float) mx, (float) my, editor.canvas.scale()) : null;
        preview.setHighlight(hovered, editor.selected, true);
        // In the world view only the motion arc is drawn here over the world's own drawing.
        if (world) motionArc(g);
        else {
            PoseStack ps = g.m_280168_();
            ps.m_85836_();
            // Moves the origin to the preview's corner so the renderer can draw in a box of its
            // own size.
            ps.m_252880_(r[0], r[1], 0);
            preview.render(ps, (int) r[2], (int) r[3], editor.pose, partialTick, editor.clip, editor.time);
            ps.m_85849_();
        }

        GizmoGeometry gz = gizmo();
        if (gz != null) {
            // While idle the handle under the cursor is lit; during a gizmo drag the gesture's
            // handle is lit instead.
            GizmoGeometry.Hit over = drag == Drag.NONE ? gz.hit((float) mx, (float) my) : null;
            for (GizmoGeometry.Polyline line : gz.handles()) {
                if (!line.grabbable()) continue;
                boolean lit = drag == Drag.GIZMO ? gesture.handle() == line.handle() : over != null && over.handle() == line.handle();
                int n = line.x().length;
                // A closed ring draws n segments, the last wrapping back to point 0 by the modulo;
                // an open line draws n - 1.
                for (int i = 0; i < (line.closed() ? n : n - 1); i++)
                    VirtualCanvas.line(g, line.x()[i], line.y()[i], line.x()[(i + 1) % n], line.y()[(i + 1) % n],
                        lit ? 2.5f : 1.5f, line.handle().colour);
                // Open lines also get a dot at their second point.
                if (!line.closed()) VirtualCanvas.ellipse(g, line.x()[1], line.y()[1], 3, 3, line.handle().colour);
            }
            VirtualCanvas.ellipse(g, gz.centreX(), gz.centreY(), 2, 2, Tokens.GIZMO_CENTRE);
        }
        float[] h = ikHandle();
        if (h != null) {
            VirtualCanvas.ring(g, h[0], h[1], 3.5f, 3.5f, 5.5f, 5.5f, Tokens.ACCENT_ANIMATE, Tokens.ACCENT_ANIMATE);
            VirtualCanvas.ellipse(g, h[0], h[1], 1.5f, 1.5f, Tokens.WHITE);
        }

        // Lights Turn while rotate is on and Move while it is off; the View button is never lit.
        for (int i = 0; i < BUTTONS.length; i++) editor.button(g, button(i), BUTTONS[i], i > 0 && rotate == (i == 1), mx, my);
        // The part under the cursor, else the selected one, named beside its pivot.
        BoneType named = hovered != null ? hovered : editor.selected;
        // Labels the hovered part, else the selected one; without a posed pivot there is no label.
        Vector3f pivot = named == null ? null : preview.posedPivot(named);
        if (pivot != null) {
            float[] at = preview.drawnView().toScreen(pivot, editor.canvas.scale());
            editor.canvas.text(g, named.getDisplayName(), at[0] + 8, at[1] - 8, 9,
                named == editor.selected ? Tokens.TEXT_PRIMARY : Tokens.TEXT_SECONDARY);
        }
    }

    /** The right hand's path over the clip, drawn over the world through its drawing of the character. */
    private void motionArc(GuiGraphics g) {
        ViewProjection view = preview.drawnView();
        // Draws nothing unless the arc toggle is on and a view has been drawn; segments join each
        // pair of consecutive path points.
        if (!preview.showMotionArc || view == null) return;
        float[] last = null;
        for (Vector3f p : preview.handPath(editor.clip)) {
            float[] at = view.toScreen(p, editor.canvas.scale());
            if (last != null) VirtualCanvas.line(g, last[0], last[1], at[0], at[1], 1.5f, Tokens.ACCENT_ANIMATE);
            last = at;
        }
    }

    private void openViewMenu() {
        List<PopMenu.Item> items = new ArrayList<>();
        items.add(PopMenu.Item.header("Camera"));
        // The world view offers its own framings; outside it every preview camera preset is
        // listed.
        if (WorldView.isActive()) {
            items.add(PopMenu.Item.of("Front", null, () -> WorldView.frameWith(OrbitView.Preset.FRONT)));
            items.add(PopMenu.Item.of("Right", null, () -> WorldView.frameWith(OrbitView.Preset.RIGHT)));
            items.add(PopMenu.Item.of("Player's view", null, WorldView::playersView));
        } else for (PreviewRenderer.CameraPreset p : PreviewRenderer.CameraPreset.values())
            items.add(PopMenu.Item.of(p.label, null, () -> preview.setCameraPreset(p)));
        items.add(PopMenu.Item.header("Show"));
        items.add(PopMenu.Item.toggle("Ground grid", null, () -> preview.showGroundGrid,
            () -> preview.showGroundGrid = !preview.showGroundGrid));
        items.add(PopMenu.Item.toggle("Ghosts", null, () -> preview.showOnionSkin,
            () -> preview.showOnionSkin = !preview.showOnionSkin));
        items.add(PopMenu.Item.toggle("Motion arc", null, () -> preview.showMotionArc,
            () -> preview.showMotionArc = !preview.showMotionArc));
        items.add(PopMenu.Item.toggle("Invert orbit", null, CameraTrackSettings::invertOrbit,
            () -> CameraTrackSettings.setInvertOrbit(!CameraTrackSettings.invertOrbit())));
        float[] b = button(0);
        // The menu opens 2 pixels below the View button, 120 wide.
        editor.menu.open((int) b[0], (int) (b[1] + b[3] + 2), 120, Tokens.ACCENT_ANIMATE, items);
    }

    // ------------------------------------------------------------------ input

    /** Routes a press to the timeline, the inspector or the preview, in that order. */
    void mouseClicked(double mx, double my, int button) {
        // An open menu takes the click first.
        if (editor.menu.mouseClicked((int) mx, (int) my)) return;
        // Typing in the inspector is committed before the click goes anywhere, so clicking away
        // keeps the typed value.
        if (editor.inspector.typing.active()) editor.inspector.commitTyping();
        if (editor.timeline.mouseClicked(mx, my, button) || editor.inspector.mouseClicked(mx, my, button)) return;
        if (!VirtualCanvas.in(rect(), mx, my)) return;
        pressX = mx;
        pressY = my;
        // Right press orbits and middle press pans; both return here, so only the left button
        // reaches the buttons, handle, gizmo and picking.
        if (button == 1) drag = Drag.ORBIT;
        if (button == 2) drag = Drag.PAN;
        if (button != 0) return;
        for (int i = 0; i < BUTTONS.length; i++) {
            if (!VirtualCanvas.in(button(i), mx, my)) continue;
            if (i == 0) openViewMenu();
            else rotate = i == 1;
            return;
        }
        float[] h = ikHandle();
        // The IK handle is tested before the gizmo, so it wins where the two overlap.
        if (h != null && Math.hypot(h[0] - mx, h[1] - my) <= GizmoGeometry.HIT_TOLERANCE_PX) {
            ik = chain();
            ikDepth = h[2];
            ikBefore = new Transform[]{new Transform(editor.pose.getBone(ik.root()).getLocalTransform()),
                new Transform(editor.pose.getBone(ik.mid()).getLocalTransform())};
            drag = Drag.IK;
            return;
        }
        GizmoGeometry gz = gizmo();
        GizmoGeometry.Hit hit = gz == null ? null : gz.hit((float) mx, (float) my);
        if (hit != null) {
            // The gesture starts from the hit handle, and grab takes the before state that the
            // gizmo drag builds on.
            gesture = GizmoGesture.begin(gz, hit);
            grab();
            drag = Drag.GIZMO;
            return;
        }
        // A click that hits nothing else picks the part under it, or clears the selection when
        // none is there.
        editor.select(preview.pickBone((float) mx, (float) my, editor.canvas.scale()));
    }

    /** dx, dy in canvas pixels. */
    void mouseDragged(double mx, double my, double dx, double dy) {
        // The timeline and inspector see every drag and act only on their own.
        editor.timeline.mouseDragged(mx, my, dx);
        editor.inspector.mouseDragged(mx, my);
        switch (drag) {
            case ORBIT -> {
                if (WorldView.isActive()) {
                    ScenePage.orbit(dx, dy);
                    return;
                }
                // Inverting flips only the yaw; pitch moves 0.6 per canvas pixel and is held
                // within -89 to 89, so 85 dragged 10 pixels gives 89.
                float turn = CameraTrackSettings.invertOrbit() ? -0.6f : 0.6f;
                preview.cameraYaw += (float) dx * turn;
                preview.cameraPitch = Math.max(-89, Math.min(89, preview.cameraPitch + (float) dy * 0.6f));
            }
            case PAN -> {
                float[] r = rect();
                // Pan is given as a share of the box: 40 pixels across a box 400 wide is 0.1.
                preview.panBy((float) (dx / r[2]), (float) (dy / r[3]));
            }
            case GIZMO -> {
                float v = gesture.step((float) (mx - pressX), (float) (my - pressY), Screen.m_96638_());
                int axis = gesture.handle().channel;
                // A ring adds v to one Euler component of the press-time triple and turns through
                // turn(), so the cache follows; an arrow sets one position component to its press
                // value plus v.
                if (gesture.handle().ring) {
                    Vector3f triple = new Vector3f(eulerBefore);
                    triple.setComponent(axis, triple.get(axis) + v);
                    turn(triple);
                } else {
                    local().position.setComponent(axis, before.position.get(axis) + v);
                }
            }
            case IK -> {
                ViewProjection view = preview.drawnView();
                PreviewRenderer.GizmoFrame frame = preview.gizmoFrame(ik.root());
                if (view == null || frame == null) return;
                // The cursor is unprojected at the press depth, then brought into the chain root's
                // frame as the solver's target.
                Vector3f target = frame.toFrame(view.toModel((float) mx, (float) my, ikDepth, editor.canvas.scale()));
                TwoBoneIkSolver.Result solved = IkDrag.step(editor.pose, RIG, ik, target);
                // A degenerate solve leaves the pose as it was for this event.
                if (solved.degenerate()) return;
                // Both rotations are written to the live pose; the history step waits for release.
                editor.pose.getBone(ik.root()).getLocalTransform().rotation.set(solved.rootRotation());
                editor.pose.getBone(ik.mid()).getLocalTransform().rotation.set(solved.midRotation());
            }
            default -> { }
        }
    }

    void mouseReleased() {
        editor.timeline.mouseReleased();
        editor.inspector.mouseReleased();
        // Only a gizmo drag commits a transform step here.
        if (drag == Drag.GIZMO) commitTransform();
        if (drag == Drag.IK) {
            // Both joints of the limb, as one step.
            Bone root = editor.pose.getBone(ik.root()), mid = editor.pose.getBone(ik.mid());
            // Root and mid are recorded together as one step, from the transforms taken at the
            // press to the current ones.
            editor.execute(new CompositeCommand("Bend " + ik.id(), List.of(
                new TransformBoneCommand(root, ikBefore[0], root.getLocalTransform()),
                new TransformBoneCommand(mid, ikBefore[1], mid.getLocalTransform()))));
            // The IK bend leaves the cached angles stale, so the cache is cleared.
            editor.euler.invalidate();
        }
        drag = Drag.NONE;
    }

    void mouseScrolled(double mx, double my, double delta) {
        if (editor.timeline.mouseScrolled(mx, my, delta) || editor.inspector.mouseScrolled(mx, my, delta)) return;
        if (!VirtualCanvas.in(rect(), mx, my)) return;
        // Zoom scales by 1 + 0.1 per unit of scroll: 100 scrolled by 1 becomes 110, held within 12
        // to 160.
        if (WorldView.isActive()) ScenePage.zoom(delta);
        else preview.cameraZoom = Math.max(12, Math.min(160, preview.cameraZoom * (1 + 0.1f * (float) delta)));
    }

    /** The page's keys: typing first, then play, key, delete, copy, paste, select all and save. */
    boolean keyPressed(int key, int mods) {
        // While the inspector has a field being typed, every key goes to it.
        if (editor.inspector.typing.active()) return editor.inspector.keyPressed(key);
        if (key == GLFW.GLFW_KEY_ESCAPE && editor.menu.isOpen()) {
            editor.menu.close();
            return true;
        }
        if ((mods & GLFW.GLFW_MOD_CONTROL) != 0) {
            switch (key) {
                case GLFW.GLFW_KEY_C -> copyKeys();
                case GLFW.GLFW_KEY_V -> paste();
                case GLFW.GLFW_KEY_A -> editor.timeline.setKeys(DopeSheetSelection.all(editor.clip));
                case GLFW.GLFW_KEY_S -> editor.saveAndSay();
                // Other Ctrl keys return false, so the editor can still treat Ctrl+Z and Ctrl+Y as
                // undo and redo.
                default -> { return false; }
            }
            return true;
        }
        switch (key) {
            case GLFW.GLFW_KEY_SPACE -> editor.togglePlay();
            case GLFW.GLFW_KEY_Q -> keySelected();
            case GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_BACKSPACE -> deleteKeys();
            // Unknown keys return false and fall through to the editor.
            default -> { return false; }
        }
        return true;
    }
}
