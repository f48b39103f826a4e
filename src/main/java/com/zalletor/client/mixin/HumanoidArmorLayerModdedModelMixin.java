/*
 * The Forge armour-model hook's result is checked as it returns. When the layer offered an
 * ArticulatedArmorModel and the hook handed back a different model, one warning is logged per
 * item. Warned items stay in a static concurrent set, so each item is reported once while the
 * class stays loaded.
 */
package com.zalletor.client.mixin;

import com.zalletor.ZalleTorMod;
import com.zalletor.client.model.ArticulatedArmorModel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Warns, once per item, when an armour piece's model hook replaces Arc's
 * {@link ArticulatedArmorModel} with a model of its own.
 *
 * <p>{@code remap = false} on the injection: {@code getArmorModelHook} is a Forge
 * method, not a vanilla one.
 */
@Mixin(HumanoidArmorLayer.class)
public class HumanoidArmorLayerModdedModelMixin {

    /**
     * A concurrent key set makes add atomic, so when two threads reach the same item at once only
     * one sees true and logs.
     */
    private static final Set<Item> ZALLETOR$WARNED = ConcurrentHashMap.newKeySet();

    @Inject(method = "getArmorModelHook", at = @At("RETURN"), remap = false)
    private void zalletor$warnWhenArcsArmorModelIsDiscarded(LivingEntity entity, ItemStack stack,
            EquipmentSlot slot, HumanoidModel<?> model, CallbackInfoReturnable<Model> cir) {
        if (!(model instanceof ArticulatedArmorModel)) {
            return;
        }
        // This is an identity check. Getting the same instance back means the item kept Arc's
        // model, and there is nothing to report.
        if (cir.getReturnValue() == model) {
            return;
        }
        Item item = stack.m_41720_();
        // Set.add returns false for an item already recorded, which limits the warning to one per
        // item.
        if (ZALLETOR$WARNED.add(item)) {
            ZalleTorMod.LOGGER.warn("[Arc] '{}' supplies its own armour model, so Arc's articulated armour is discarded for that piece and it will not bend at the elbow or knee while a clip plays. This is the item's model winning, not an Arc failure. Logged once per item per session; see ARC_SPEC_PHASE_B_RIG_PARITY.md section 12.8.", item);
        }
    }
}
