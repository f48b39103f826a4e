// Stand-in for Mixin's @Accessor: a getter/setter for a target field. Compile-only.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Accessor {
    String value() default "";
    boolean remap() default true;
}
