// Stand-in for Minecraft's PlayerRenderer: the player model (wide or slim) with its armour and held-item layers.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityModelSet models, ItemInHandRenderer itemInHandRenderer, boolean slim) {
        super(new PlayerModel<>(models.m_171103_(LayerDefinitions.layer(slim ? "player_slim" : "player")), slim));
        f_115291_.add(new HumanoidArmorLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>, HumanoidModel<AbstractClientPlayer>>(this,
            new HumanoidArmorModel<>(models.m_171103_(LayerDefinitions.layer("player_inner_armor"))),
            new HumanoidArmorModel<>(models.m_171103_(LayerDefinitions.layer("player_outer_armor")))));
        // Minecraft's player renderer also adds arrow, cape, elytra, head and other layers; only
        // these two are built here.
        f_115291_.add(new ItemInHandLayer<>(this, itemInHandRenderer));
    }

    /** A player is drawn at 15/16 of its model. */
    @Override protected void m_7546_(AbstractClientPlayer player, PoseStack pose, float partial) { pose.m_85841_(0.9375F, 0.9375F, 0.9375F); }

    @Override public ResourceLocation m_5478_(AbstractClientPlayer player) { return player.m_108560_(); }
}
