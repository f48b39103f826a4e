// Stand-in for Minecraft's EntityRenderDispatcher: the player renderers by skin model ("default", "slim").
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    /** Host-side: the player renderers, built by {@link #buildPlayerRenderers}. */
    public final Map<String, PlayerRenderer> playerRenderers = new LinkedHashMap<>();

    /** Host-side: builds the player renderers from the model set (as a resource reload does). */
    public Map<String, PlayerRenderer> buildPlayerRenderers(EntityModelSet models) {
        playerRenderers.clear();
        playerRenderers.put("default", new PlayerRenderer(models, itemInHandRenderer, false));
        playerRenderers.put("slim", new PlayerRenderer(models, itemInHandRenderer, true));
        return playerRenderers;
    }

    /** The renderer of an entity: a player's by its skin model; other entities have none here. */
    public LivingEntityRenderer<?, ?> m_114382_(Entity entity) {
        // Any entity but a player gets null here; Minecraft's dispatcher has a renderer for every
        // entity type.
        return entity instanceof AbstractClientPlayer p ? playerRenderers.get(p.m_108564_()) : null;
    }

    public ItemInHandRenderer m_234586_() { return itemInHandRenderer; }
}
