// Stand-in for Minecraft's EntityModelSet: the registered layer definitions, baked on request.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    /** Host-side: the layers, by location (the player and armour layers are there from the start). */
    public final Map<ModelLayerLocation, LayerDefinition> layers = new LinkedHashMap<>(LayerDefinitions.vanilla());

    public ModelPart m_171103_(ModelLayerLocation location) {
        LayerDefinition layer = layers.get(location);
        if (layer == null) throw new IllegalArgumentException("No model for layer " + location);
        return layer.bakeRoot();
    }
}
