// Stand-in for Mixin's @Mutable: lets an accessor set a final field. Compile-only.
package org.spongepowered.asm.mixin;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Mutable {
}
