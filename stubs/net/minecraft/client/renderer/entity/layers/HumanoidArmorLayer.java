// Stand-in for Minecraft's HumanoidArmorLayer: the armour layer, with its inner and outer armour models.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
    public A f_117071_;
    public A f_117072_;

    public HumanoidArmorLayer(RenderLayerParent<T, M> parent, A inner, A outer) {
        super(parent);
        f_117071_ = inner;
        f_117072_ = outer;
    }

    /** Forge's hook for an item's own armour model; no item has one here, so the given model stays. */
    protected Model getArmorModelHook(T entity, ItemStack stack, EquipmentSlot slot, A model) { return model; }
}
