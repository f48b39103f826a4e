// Stand-in for Minecraft's LayerDefinitions: the armour growths, and the player and armour layers the host starts with.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

public class LayerDefinitions {
    /** Outer armour growth. */
    public static final CubeDeformation f_171106_ = new CubeDeformation(1.0F);
    /** Inner armour growth. */
    public static final CubeDeformation f_171107_ = new CubeDeformation(0.5F);

    /** Host-side: the layer of a vanilla model by name ("player", "player_slim", "player_inner_armor", "player_outer_armor"). */
    public static ModelLayerLocation layer(String name) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", name), "main");
    }

    static Map<ModelLayerLocation, LayerDefinition> vanilla() {
        // Only these four layers exist, whereas Minecraft registers every entity model.
        Map<ModelLayerLocation, LayerDefinition> out = new LinkedHashMap<>();
        out.put(layer("player"), LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, false), 64, 64));
        out.put(layer("player_slim"), LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, true), 64, 64));
        out.put(layer("player_inner_armor"), LayerDefinition.m_171565_(HumanoidArmorModel.m_269566_(f_171107_), 64, 32));
        out.put(layer("player_outer_armor"), LayerDefinition.m_171565_(HumanoidArmorModel.m_269566_(f_171106_), 64, 32));
        return out;
    }
}
