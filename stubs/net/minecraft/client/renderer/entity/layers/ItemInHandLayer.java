// Stand-in for Minecraft's ItemInHandLayer: held items, drawn at the model's hand (the stack moves there; nothing is drawn).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> parent, ItemInHandRenderer itemInHandRenderer) {
        super(parent);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    /**
     * This stub only moves the stack to the arm and pops it again; Minecraft's also turns the
     * stack and draws the item.
     */
    protected void m_117184_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, HumanoidArm arm,
                             PoseStack poseStack, MultiBufferSource buffers, int light) {
        if (stack.m_41619_()) return;
        poseStack.m_85836_();
        if (parent.m_7200_() instanceof HumanoidModel<?> model) model.m_6002_(arm, poseStack);
        poseStack.m_85849_();
    }
}
