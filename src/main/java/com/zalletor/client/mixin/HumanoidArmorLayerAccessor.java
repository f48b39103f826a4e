package com.zalletor.client.mixin;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the two {@link HumanoidModel} slots that {@code HumanoidArmorLayer}
 * holds, {@code innerModel} and {@code outerModel}, for reading and replacing.
 */
@Mixin(HumanoidArmorLayer.class)
public interface HumanoidArmorLayerAccessor {

    @Accessor("innerModel")
    HumanoidModel<?> zalletor$getInnerModel();

    @Mutable
    @Accessor("innerModel")
    void zalletor$setInnerModel(HumanoidModel<?> model);

    @Accessor("outerModel")
    HumanoidModel<?> zalletor$getOuterModel();

    @Mutable
    @Accessor("outerModel")
    void zalletor$setOuterModel(HumanoidModel<?> model);
}
