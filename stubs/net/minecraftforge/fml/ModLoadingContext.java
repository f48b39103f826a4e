// Stand-in for Forge's ModLoadingContext: the context of the mod being loaded; configs registered
// here are handed to the ConfigTracker under the active mod's id.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private String activeModId;

    public static ModLoadingContext get() { return INSTANCE; }

    /** Host: the mod whose constructor is running. */
    public void setActiveModId(String modId) { activeModId = modId; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        if (activeModId == null) throw new IllegalStateException("no mod is loading");
        ConfigTracker.INSTANCE.trackConfig(new ModConfig(type, spec, activeModId));
    }
}
