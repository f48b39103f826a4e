// Stand-in for Mixin's @Shadow: marks a member of the target class. Compile-only.
package org.spongepowered.asm.mixin;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Shadow {
    boolean remap() default true;
}
