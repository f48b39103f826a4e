// Stand-in for Mixin's @ModifyVariable: rewrites a local or argument of a target method. Compile-only.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ModifyVariable {
    String[] method() default {};
    At at();
    int ordinal() default -1;
    int index() default -1;
    boolean argsOnly() default false;
    boolean remap() default true;
}
