// Stand-in for Forge's @GameTestHolder: marks a class holding @GameTest methods, under a mod's namespace.
package net.minecraftforge.gametest;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GameTestHolder {
    String value() default "minecraft";
}
