// Stand-in for Forge's @SubscribeEvent: marks a one-argument method as a listener for its
// parameter's event type (and its subtypes) when its class or object is registered on a bus.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    EventPriority priority() default EventPriority.NORMAL;

    boolean receiveCanceled() default false;
}
