package com.zalletor.client;

import com.zalletor.ZalleTorMod;
import com.zalletor.client.flash.PoseSources;
import com.zalletor.client.model.ArticulatedArmorModel;
import com.zalletor.client.model.ArticulatedPlayerModel;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.PlayerAnimationController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.client.event.RenderPlayerEvent;

/**
 * The render-time model swap: the mechanism that makes imported poses reach the player.
 *
 * <p>On {@link RenderPlayerEvent.Pre}, for a player with a pose override or a posing animation
 * controller, the renderer's model field ({@code f_115290_}) is flipped to the matching
 * {@link ArticulatedPlayerModel}, the articulated armour models are installed in the
 * renderer's {@link HumanoidArmorLayer}, and vanilla's per-limb visibility flags are carried
 * over. On {@code Post} the vanilla model and armour models are restored.
 *
 * <p>Everything else in the layer stack is left untouched, so Arc draws nothing of its own.
 *
 * <p>Players without a pose are never touched, so they are drawn exactly as vanilla draws them.
 */
public final class ArticulatedRenderSwap {

    private ArticulatedRenderSwap() {}

    /**
     * Holds the vanilla player and armour models as they were at bind time. Post and sweep restore
     * exactly these objects.
     */
    private record Binding(
            PlayerModel<AbstractClientPlayer> vanilla,
            ArticulatedPlayerModel<AbstractClientPlayer> articulated,
            HumanoidArmorLayer<?, ?, ?> armorLayer,
            HumanoidModel<?> vanillaInner,
            HumanoidModel<?> vanillaOuter,
            ArticulatedArmorModel<AbstractClientPlayer> articulatedInner,
            ArticulatedArmorModel<AbstractClientPlayer> articulatedOuter,
            String skinKey) {}

    /**
     * Keyed by renderer identity, not equals. Every lookup must pass the very renderer instance
     * that was bound.
     */
    private static final Map<PlayerRenderer, Binding> BINDINGS = new IdentityHashMap<>();

    /** Set once a leak has been reported, so a persistent cause cannot flood the log. */
    private static boolean leakReported = false;

    /**
     * The renderers that have already been reported as displaced, so that state is announced
     * once rather than once per frame.
     */
    private static final Set<PlayerRenderer> DISPLACEMENT_REPORTED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Binds an articulated rig and articulated armour models to a renderer. A renderer is bound
     * at most once; one without a {@link HumanoidArmorLayer} is not bound at all.
     */
    public static void bind(PlayerRenderer renderer, String skinKey,
                            EntityModelSet models) {
        // Refusing a second bind keeps the captured vanilla models from ever being replaced by
        // whatever the renderer holds later.
        if (renderer == null || BINDINGS.containsKey(renderer)) return;
        HumanoidArmorLayer<?, ?, ?> armorLayer = findArmorLayer(renderer);
        if (armorLayer == null) {
            // Without an armour layer to drive, binding the model alone would animate the player
            // while their armour stays vanilla, so binding refuses and says so.
            ZalleTorMod.LOGGER.warn(
                    "[Arc] The '{}' player renderer has no HumanoidArmorLayer, so it has NOT been "
                    + "bound and clips will not play on it. Another mod has most likely removed "
                    + "or replaced that layer. Binding the model alone would animate the player "
                    + "under vanilla armour, which is indistinguishable from success; see "
                    + "ARC_SPEC_PHASE_B_RIG_PARITY.md section 12.6.", skinKey);
            return;
        }
        // Any skin key other than "slim" gets the default-width rig.
        boolean slim = "slim".equals(skinKey);
        ArticulatedPlayerModel<AbstractClientPlayer> articulated = new ArticulatedPlayerModel<>(
                models.m_171103_(slim
                        ? ZalleTorClient.ARTICULATED_PLAYER_SLIM
                        : ZalleTorClient.ARTICULATED_PLAYER), slim);
        ArticulatedArmorModel<AbstractClientPlayer> articulatedInner = new ArticulatedArmorModel<>(
                models.m_171103_(ZalleTorClient.ARTICULATED_ARMOR_INNER));
        ArticulatedArmorModel<AbstractClientPlayer> articulatedOuter = new ArticulatedArmorModel<>(
                models.m_171103_(ZalleTorClient.ARTICULATED_ARMOR_OUTER));
        // The renderer's current model and the layer's two armour models are captured here as the
        // state to restore.
        BINDINGS.put(renderer, new Binding(
                renderer.m_7200_(),
                articulated, armorLayer,
                armorLayer.f_117071_, armorLayer.f_117072_,
                articulatedInner, articulatedOuter, skinKey));
        ZalleTorMod.LOGGER.info("[Arc] Bound articulated rig and armour to the '{}' player renderer.", skinKey);
    }

    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        Binding binding = BINDINGS.get(event.getRenderer());
        if (binding == null) return;
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        // A pose override is enough on its own. Without one, the swap happens only if a controller
        // exists and is posing.
        if (PoseSources.override(player.m_20148_()) == null) {
            PlayerAnimationController controller = AnimationRuntimeManager.getInstance()
                    .peekController(player.m_20148_());
            if (controller == null || !controller.isPosing()) return;
        }

        // Only swap while the armour layer captured at bind time is still in the renderer's
        // layer list; another mod may have replaced or wrapped it since.
        if (!armorLayerStillInstalled(event.getRenderer(), binding)) {
            reportDisplacementOnce(event.getRenderer(), binding);
            // Animating the body while the armour models go into an orphaned layer would look
            // like success, so do nothing at all.
            return;
        }

        // Set before the swap because the rig adapter chooses the main and offhand sockets from
        // this field.
        binding.articulated().mainArm = player.m_5737_();
        setModel(event.getRenderer(), binding.articulated());
        // Copied on every Pre, because vanilla's visibility flags can differ from player to player
        // and frame to frame.
        carryModelProperties(binding.vanilla(), binding.articulated());
        setArmorModels(binding.armorLayer(), binding.articulatedInner(), binding.articulatedOuter());
        // Counted only when both the player model and the armour models actually ended up
        // articulated after the writes.
        if (event.getRenderer().m_7200_() == binding.articulated() && armorModelsAreArticulated(binding)) swapsLanded++;
    }

    /** Swaps that actually landed this session. */
    private static long swapsLanded = 0;

    public static long swapsLanded() {
        return swapsLanded;
    }

    public static void onRenderPost(RenderPlayerEvent.Post event) {
        Binding binding = BINDINGS.get(event.getRenderer());
        if (binding == null) return;
        // Restores unconditionally, even when Pre returned early. Writing the vanilla models back
        // is then a no-op in effect.
        setModel(event.getRenderer(), binding.vanilla());
        setArmorModels(binding.armorLayer(), binding.vanillaInner(), binding.vanillaOuter());
    }

    /**
     * Called once per client tick. If a renderer is still holding our articulated models after
     * {@code RenderPlayerEvent.Post} should have run - an exception mid-render, a mod cancelling the
     * player render - restore the vanilla models now, so the leak can only ever last a tick.
     */
    public static void sweep() {
        for (Map.Entry<PlayerRenderer, Binding> e : BINDINGS.entrySet()) {
            PlayerRenderer renderer = e.getKey();
            Binding b = e.getValue();
            boolean leaked = false;
            // sweep runs outside any render pass, so an articulated model here means a Post was
            // skipped.
            if (renderer.m_7200_() instanceof ArticulatedPlayerModel) {
                setModel(renderer, b.vanilla());
                leaked = true;
            }
            // Armour is checked separately from the player model, because either one can be left
            // behind on its own.
            if (armorModelsAreArticulated(b)) {
                setArmorModels(b.armorLayer(), b.vanillaInner(), b.vanillaOuter());
                leaked = true;
            }
            // leakReported is never reset, not even by clearBindings, so the warning appears at
            // most once per session.
            if (leaked && !leakReported) {
                leakReported = true;
                ZalleTorMod.LOGGER.warn(
                        "[Arc] A '{}' player renderer was still holding articulated models "
                        + "outside of a render pass, and has been restored. "
                        + "RenderPlayerEvent.Post did not run for a frame in which Pre did - most "
                        + "likely an exception during rendering, or another mod cancelling the "
                        + "player render. This is logged once per session; see "
                        + "ARC_SPEC_PHASE_B_RIG_PARITY.md sections 10.5 and 12.7.", b.skinKey());
            }
        }
    }

    /** A plain-text account of what is bound. */
    public static List<String> describe() {
        List<String> lines = new ArrayList<>();
        if (BINDINGS.isEmpty()) {
            lines.add("No player renderers bound - the articulated rig is not installed.");
            return lines;
        }
        for (Map.Entry<PlayerRenderer, Binding> e : BINDINGS.entrySet()) {
            PlayerRenderer renderer = e.getKey();
            Binding b = e.getValue();
            boolean modelArticulated = renderer.m_7200_() instanceof ArticulatedPlayerModel;
            String armorState;
            // Displacement is reported ahead of the armour state, since a displaced layer's models
            // are no longer drawn.
            if (!armorLayerStillInstalled(renderer, b)) {
                armorState = "DISPLACED";
            } else {
                armorState = armorModelsAreArticulated(b) ? "ARTICULATED" : "vanilla";
            }
            lines.add(String.format("renderer '%s': model=%s armor=%s",
                    b.skinKey(), modelArticulated ? "ARTICULATED" : "vanilla", armorState));
        }
        lines.add("controllers: " + AnimationRuntimeManager.getInstance().controllerCount());
        lines.add("leak reported this session: " + leakReported);
        lines.add("swaps landed this session: " + swapsLanded);
        return lines;
    }

    /** The first {@link HumanoidArmorLayer} in the renderer's layer list, or null if it has none. */
    private static HumanoidArmorLayer<?, ?, ?> findArmorLayer(PlayerRenderer renderer) {
        // Only the first armour layer is bound; any later ones stay vanilla.
        for (Object l : renderer.f_115291_) {
            if (l instanceof HumanoidArmorLayer<?, ?, ?> layer) return layer;
        }
        return null;
    }

    /**
     * Is the layer we bound still in this renderer's layer list? Identity only - this
     * reads no field belonging to the layer, so it is safe against anything that replaced it.
     */
    private static boolean armorLayerStillInstalled(PlayerRenderer renderer, Binding b) {
        for (Object l : renderer.f_115291_) {
            // Compared by reference, so an equal-but-different layer counts as displaced.
            if (l == b.armorLayer()) return true;
        }
        return false;
    }

    /** Logs a displaced renderer once, not once per frame. */
    private static void reportDisplacementOnce(PlayerRenderer renderer, Binding b) {
        // add returns false for a renderer already in the set, which is what limits the warning to
        // once per renderer.
        if (!DISPLACEMENT_REPORTED.add(renderer)) return;
        ZalleTorMod.LOGGER.warn(
                "[Arc] The '{}' player renderer's HumanoidArmorLayer has been replaced or wrapped "
                + "by another mod since Arc bound it, so Arc is holding a layer nothing renders. "
                + "Clips are not playing on this renderer: animating the player while its armour "
                + "models went into an orphaned layer would look like success. Logged once per "
                + "renderer; see ARC_SPEC_PHASE_B_RIG_PARITY.md section 12.6.", b.skinKey());
    }

    private static boolean armorModelsAreArticulated(Binding b) {
        // True if either slot is articulated, so a half-restored layer still counts as leaked.
        return b.armorLayer().f_117071_ instanceof ArticulatedArmorModel
                || b.armorLayer().f_117072_ instanceof ArticulatedArmorModel;
    }

    /**
     * Field-by-field copy of vanilla's per-part visibility flags, plus a few of its pose fields,
     * onto the articulated model.
     */
    private static void carryModelProperties(PlayerModel<AbstractClientPlayer> from,
                                             ArticulatedPlayerModel<AbstractClientPlayer> to) {
        to.m_8009_(from.f_102810_.f_104207_);
        to.f_102808_.f_104207_ = from.f_102808_.f_104207_;
        to.f_102809_.f_104207_ = from.f_102809_.f_104207_;
        to.f_102810_.f_104207_ = from.f_102810_.f_104207_;
        to.f_102812_.f_104207_ = from.f_102812_.f_104207_;
        to.f_102811_.f_104207_ = from.f_102811_.f_104207_;
        to.f_102814_.f_104207_ = from.f_102814_.f_104207_;
        to.f_102813_.f_104207_ = from.f_102813_.f_104207_;
        to.f_103378_.f_104207_ = from.f_103378_.f_104207_;
        to.f_103374_.f_104207_ = from.f_103374_.f_104207_;
        to.f_103375_.f_104207_ = from.f_103375_.f_104207_;
        to.f_103376_.f_104207_ = from.f_103376_.f_104207_;
        to.f_103377_.f_104207_ = from.f_103377_.f_104207_;
        to.f_102817_ = from.f_102817_;
        to.f_102815_ = from.f_102815_;
        to.f_102816_ = from.f_102816_;
    }

    /**
     * Only bindings and displacement reports are cleared. swapsLanded and leakReported keep their
     * session values.
     */
    public static void clearBindings() {
        BINDINGS.clear();
        DISPLACEMENT_REPORTED.clear();
    }

    public static ArticulatedPlayerModel<AbstractClientPlayer> articulatedFor(PlayerRenderer renderer) {
        Binding b = BINDINGS.get(renderer);
        return b == null ? null : b.articulated();
    }

    private static void setModel(PlayerRenderer renderer, PlayerModel<AbstractClientPlayer> model) {
        renderer.f_115290_ = model;
    }

    private static void setArmorModels(HumanoidArmorLayer<?, ?, ?> layer,
                                       HumanoidModel<?> inner,
                                       HumanoidModel<?> outer) {
        // The layer's wildcard generics forbid assigning these fields, so the write goes through
        // the raw type.
        @SuppressWarnings({"unchecked", "rawtypes"})
        HumanoidArmorLayer raw = layer;
        raw.f_117071_ = inner;
        raw.f_117072_ = outer;
    }
}
