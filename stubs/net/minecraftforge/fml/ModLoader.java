// Stand-in for FML's mod loading, for the host to call once at start: given a mod's classes, registers
// its @Mod.EventBusSubscriber classes for this side on their bus, constructs the @Mod class, loads the
// common and client configs from the config directory, and posts the loading stages on the mod bus,
// running each stage's enqueued work after it.
package net.minecraftforge.fml;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.event.lifecycle.ModLifecycleEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModLoader {
    /** Loads the mod whose classes are given (one of them carrying @Mod), with the host's own registration events
     *  ({@code beforeComplete}) run just before load complete; returns the mod's instance. */
    public static Object load(List<Class<?>> classes, Runnable beforeComplete) {
        Class<?> modClass = null;
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Mod.class)) modClass = c;
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub != null && Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) sub.bus().bus().register(c);
        }
        if (modClass == null) throw new IllegalArgumentException("no @Mod class");
        ModLoadingContext.get().setActiveModId(modClass.getAnnotation(Mod.class).value());
        Object mod;
        try {
            mod = modClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not construct " + modClass.getName(), e);
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        if (FMLEnvironment.dist.isClient()) ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        stage(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist.isClient()) stage(new FMLClientSetupEvent());
        beforeComplete.run();
        stage(new FMLLoadCompleteEvent());
        return mod;
    }

    private static void stage(ModLifecycleEvent event) {
        FMLJavaModLoadingContext.get().getModEventBus().post(event);
        event.runEnqueuedWork();
    }
}
