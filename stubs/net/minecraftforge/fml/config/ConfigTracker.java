// Stand-in for Forge's ConfigTracker: keeps the registered configs by type and loads them: from their
// toml files through night-config (written back with defaults and comments filled in), or, for server
// configs with no world, from their defaults in memory. Each load or unload is posted on the mod bus.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final Map<ModConfig.Type, List<ModConfig>> configs = new EnumMap<>(ModConfig.Type.class);

    public void trackConfig(ModConfig config) {
        configs.computeIfAbsent(config.getType(), t -> new ArrayList<>()).add(config);
    }

    public List<ModConfig> configs(ModConfig.Type type) {
        return configs.getOrDefault(type, List.of());
    }

    /** Host: loads every config of this type from its file in {@code dir}, creating or correcting the file. */
    public void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig c : configs(type)) {
            unload(c);
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            CommentedFileConfig file = CommentedFileConfig.builder(dir.resolve(c.getFileName())).sync()
                    .preserveInsertionOrder().build();
            file.load();
            if (c.getSpec().correct(file) || !Files.exists(file.getNioPath())) file.save();
            load(c, file);
        }
    }

    public void loadDefaultServerConfigs() {
        for (ModConfig c : configs(ModConfig.Type.SERVER)) {
            unload(c);
            CommentedConfig memory = CommentedConfig.inMemory();
            c.getSpec().correct(memory);
            load(c, memory);
        }
    }

    /** Host: unloads every config of this type (a server config when its world closes). */
    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig c : configs(type)) unload(c);
    }

    private static void load(ModConfig c, CommentedConfig data) {
        c.setConfigData(data);
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(c));
    }

    private static void unload(ModConfig c) {
        CommentedConfig data = c.getConfigData();
        if (data == null) return;
        if (data instanceof FileConfig file) {
            file.save();
            file.close();
        }
        c.setConfigData(null);
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Unloading(c));
    }
}
