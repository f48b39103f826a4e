// Stand-in for Minecraft's LivingEntityRenderer: a model and its render layers, as plain state; drawing an entity
// sets its model up from it and draws no pixels.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> implements RenderLayerParent<T, M> {
    public M f_115290_;
    public final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    protected LivingEntityRenderer(M model) { this.f_115290_ = model; }

    @Override public M m_7200_() { return f_115290_; }

    /** Host-side: draws the entity at {@code partial} into the tick: its model is set up from it (age, head turned
     *  against the body, pitch), then drawn. */
    public void render(T entity, float partial) {
        float head = Mth.m_14189_(partial, entity.f_20886_, entity.f_20885_) - Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_);
        f_115290_.m_6973_(entity, 0, 0, entity.f_19797_ + partial, head, entity.m_146909_());
        f_115290_.m_7695_(new PoseStack(), new BufferBuilder(), 0xF000F0, OverlayTexture.f_118083_, 1, 1, 1, 1);
    }
}
