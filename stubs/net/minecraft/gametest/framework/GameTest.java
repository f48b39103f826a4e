// Stand-in for Minecraft's @GameTest: marks a static method taking a GameTestHelper as a game test;
// m_177046_ names the structure template it runs in.
package net.minecraft.gametest.framework;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String m_177046_() default "";
}
