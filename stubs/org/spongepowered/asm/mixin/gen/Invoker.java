// Stand-in for Mixin's @Invoker: calls a target method or constructor. Compile-only.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Invoker {
    String value() default "";
    boolean remap() default true;
}
