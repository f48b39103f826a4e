// Stand-in for Mixin's @At: where in a target method an injector applies. Compile-only.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface At {
    String value();
    String target() default "";
    int ordinal() default -1;
    boolean remap() default true;
}
