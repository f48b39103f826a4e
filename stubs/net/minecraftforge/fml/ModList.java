// Stand-in for Forge's ModList: the loaded mods, as listed by every META-INF/mods.toml on the
// classpath (read with night-config's toml parser), plus Minecraft itself.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static ModList instance;
    private final List<ModContainer> mods = new ArrayList<>();

    public static synchronized ModList get() {
        if (instance == null) instance = scan();
        return instance;
    }

    private record Info(String getModId, String getDisplayName, String getVersion) implements IModInfo {}

    private static ModList scan() {
        ModList list = new ModList();
        list.mods.add(new ModContainer(new Info("minecraft", "Minecraft", "1.20.1")));
        try {
            Enumeration<URL> files = ModList.class.getClassLoader().getResources("META-INF/mods.toml");
            while (files.hasMoreElements()) {
                try (Reader in = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    List<UnmodifiableConfig> entries = new TomlParser().parse(in).get("mods");
                    for (UnmodifiableConfig m : entries == null ? List.<UnmodifiableConfig>of() : entries) {
                        String id = m.get("modId");
                        list.mods.add(new ModContainer(new Info(id, m.getOrElse("displayName", id), m.getOrElse("version", "0"))));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return list;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst();
    }

    public List<IModInfo> getMods() {
        return mods.stream().map(ModContainer::getModInfo).toList();
    }
}
