// Stand-in for Forge's ModConfig: one registered config of a mod: its type, spec and file name
// (<modid>-<type>.toml), and the night-config holding its data once the tracker has loaded it.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;
    private CommentedConfig configData;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.fileName = modId + "-" + type.extension() + ".toml";
    }

    public Type getType() { return type; }

    public ForgeConfigSpec getSpec() { return spec; }

    public String getFileName() { return fileName; }

    public CommentedConfig getConfigData() { return configData; }

    void setConfigData(CommentedConfig data) {
        configData = data;
        spec.setConfig(data);
    }

    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }
}
