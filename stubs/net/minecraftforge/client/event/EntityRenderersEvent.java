// Stand-in for Forge's EntityRenderersEvent (mod bus): RegisterLayerDefinitions collects model layer
// definitions for the host's model set; AddLayers hands over the built player renderers, by skin name.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraftforge.eventbus.api.Event;

public class EntityRenderersEvent extends Event {
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();

        public void registerLayerDefinition(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
            layers.put(location, definition);
        }

        /**
         * Forge's event has no getter for the registered layers; the host reads this map here.
         */
        public Map<ModelLayerLocation, Supplier<LayerDefinition>> getLayers() { return layers; }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final Map<String, ? extends LivingEntityRenderer<?, ?>> skins;
        private final EntityModelSet models;

        public AddLayers(Map<String, ? extends LivingEntityRenderer<?, ?>> skins, EntityModelSet models) {
            this.skins = skins;
            this.models = models;
        }

        public Set<String> getSkins() { return skins.keySet(); }

        @SuppressWarnings("unchecked")
        public <R extends LivingEntityRenderer<?, ?>> R getPlayerSkin(String skin) { return (R) skins.get(skin); }

        public EntityModelSet getEntityModels() { return models; }
    }
}
