package com.zalletor.client.mixin;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a setter for {@link LivingEntityRenderer}'s {@code model} field and
 * a getter for its {@code layers} list.
 */
@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererAccessor {

    @Accessor("model")
    void zalletor$setModel(EntityModel<?> model);

    /**
     * Returns the field's list itself, so edits change the renderer's layers; elements are untyped
     * and need casting.
     */
    @Accessor("layers")
    List<?> zalletor$getLayers();
}
