// Stand-in for Minecraft's game test runner, as "/test runall" uses it: runs every @GameTest method of
// the given @GameTestHolder classes, each with a fresh helper on the level. A test passes when it
// calls succeed and throws nothing; it fails on a thrown error or by returning without succeeding,
// and without running when its structure (data/<namespace>/structures/<template>.nbt) is missing.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

public class GameTestRunner {
    /** One test's outcome; error is null when it passed. */
    public record Result(String name, String template, String error) {
        public boolean passed() { return error == null; }
    }

    public static List<Result> runAll(ServerLevel level, Class<?>... holders) {
        List<Result> results = new ArrayList<>();
        for (Class<?> holder : holders) {
            GameTestHolder h = holder.getAnnotation(GameTestHolder.class);
            String namespace = h == null ? "minecraft" : h.value();
            PrefixGameTestTemplate prefix = holder.getAnnotation(PrefixGameTestTemplate.class);
            List<Method> tests = new ArrayList<>();
            for (Method m : holder.getDeclaredMethods()) {
                if (m.isAnnotationPresent(GameTest.class)) tests.add(m);
            }
            tests.sort(Comparator.comparing(Method::getName));
            String className = holder.getSimpleName().toLowerCase(Locale.ROOT);
            for (Method m : tests) {
                String name = className + "." + m.getName().toLowerCase(Locale.ROOT);
                String template = m.getAnnotation(GameTest.class).m_177046_();
                if (prefix == null || prefix.value()) template = className + "." + template;
                // The structure is only looked for here, never placed in the level as Minecraft
                // does.
                String structure = "data/" + namespace + "/structures/" + template + ".nbt";
                results.add(new Result(name, namespace + ":" + template,
                        GameTestRunner.class.getClassLoader().getResource(structure) == null
                                ? "Could not find structure file " + structure : run(level, m)));
            }
        }
        int failed = 0;
        for (Result r : results) {
            System.out.println((r.passed() ? "PASS " : "FAIL ") + r.name() + (r.passed() ? "" : ": " + r.error()));
            if (!r.passed()) failed++;
        }
        System.out.println(results.size() + " game tests: " + (results.size() - failed) + " passed, " + failed + " failed");
        return results;
    }

    private static String run(ServerLevel level, Method m) {
        if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || m.getParameterTypes()[0] != GameTestHelper.class) {
            return "not a static method taking a GameTestHelper";
        }
        GameTestHelper helper = new GameTestHelper(level);
        try {
            m.setAccessible(true);
            m.invoke(null, helper);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            return t instanceof GameTestAssertException ? t.getMessage() : t.toString();
        } catch (IllegalAccessException e) {
            return e.toString();
        }
        // No ticks pass here, so a test must succeed before it returns; Minecraft waits up to its
        // timeout.
        return helper.hasSucceeded() ? null : "Did not succeed";
    }
}
