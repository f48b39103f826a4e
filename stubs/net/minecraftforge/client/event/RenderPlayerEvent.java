// Stand-in for Forge's RenderPlayerEvent: posted before (Pre, cancelable) and after (Post) a player is drawn
// by its renderer.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Holds only player and renderer; Forge's event also carries partial tick, pose stack, buffers and
 * packed light.
 */
public class RenderPlayerEvent extends PlayerEvent {
    private final PlayerRenderer renderer;

    public RenderPlayerEvent(Player player, PlayerRenderer renderer) {
        super(player);
        this.renderer = renderer;
    }

    public PlayerRenderer getRenderer() { return renderer; }

    @Cancelable
    public static class Pre extends RenderPlayerEvent {
        public Pre(Player player, PlayerRenderer renderer) { super(player, renderer); }
    }

    public static class Post extends RenderPlayerEvent {
        public Post(Player player, PlayerRenderer renderer) { super(player, renderer); }
    }
}
