// Stand-in for Forge's RenderLivingEvent: posted around drawing a living entity; canceling Pre skips drawing it.
package net.minecraftforge.client.event;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class RenderLivingEvent<T extends LivingEntity, M extends EntityModel<T>> extends Event {
    private final T entity;

    public RenderLivingEvent(T entity) { this.entity = entity; }

    public T getEntity() { return entity; }

    @Cancelable
    public static class Pre<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> {
        public Pre(T entity) { super(entity); }
    }
}
