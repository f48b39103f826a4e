package com.zalletor.client;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.serialization.AnimationSerializer;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.core.serialization.ContentPackClips;
import com.zalletor.forge.ForgePaths;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.event.AddPackFindersEvent;

/**
 * Content-pack clips carried by client resource packs, plus the export pack Arc writes into.
 *
 * <p>The resource-reload listener below collects every clip under {@code assets/arc/animations/...}
 * from all loaded packs and hands the set to {@link ContentPackClips}. Export writes one file into the
 * export pack, registers it directly and checks that it loads back as the same clip.
 */
public final class ContentPacks {

    /** Resource pack format written into {@code pack.mcmeta}. */
    static final int PACK_FORMAT = 15;
    /**
     * Id the export pack is registered under when it is added to the client resource packs.
     */
    static final String PACK_ID = "arc_exports";

    private ContentPacks() {}

    /**
     * The resource-reload listener: read every {@code assets/arc/animations/&lt;namespace&gt;/...arc.json}
     * file from every resource pack and hand the whole set to
     * {@link com.zalletor.core.serialization.ContentPackClips}. A full rebuild every time, so a clip
     * file deleted between two reloads vanishes on the second.
     */
    public static final ResourceManagerReloadListener LISTENER = new ResourceManagerReloadListener() {
        @Override
        public void m_6213_(ResourceManager manager) {
            // Insertion-ordered. If two files give the same clip id, the one iterated later
            // replaces the earlier one.
            Map<String, String> found = new LinkedHashMap<>();
            // Only .arc.json files under arc are candidates here. idForPath then checks that each
            // one sits at the expected depth.
            Map<ResourceLocation, Resource> resources = manager.m_214159_(
                    "animations",
                    location -> location.m_135827_().equals("arc")
                            && location.m_135815_().endsWith(".arc.json"));
            for (Map.Entry<ResourceLocation, Resource> entry : resources.entrySet()) {
                String id = ContentPackClips.idForPath(entry.getKey().m_135815_());
                // A file at the wrong depth is logged and skipped, and the rest still load.
                if (id == null) {
                    System.err.println("[Arc] Skipped " + entry.getKey()
                            + ": a pack clip belongs at assets/arc/animations/<namespace>/<clip>.arc.json");
                    continue;
                }
                // Reads the whole file in 8192-char chunks. An unreadable file is logged and left
                // out of the set, so a clip it used to supply disappears after this reload.
                try (Reader reader = entry.getValue().m_215508_()) {
                    StringBuilder text = new StringBuilder();
                    char[] buffer = new char[8192];
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, n);
                    }
                    found.put(id, text.toString());
                } catch (IOException e) {
                    System.err.println("[Arc] Could not read pack clip " + entry.getKey() + ": " + e);
                }
            }
            // Replaces the whole set. When nothing was found, the map is empty and every pack clip
            // is cleared.
            ContentPackClips.replaceAll(found);
            System.out.println("[Arc] " + found.size() + " content-pack clip(s) found");
        }
    };

    /**
     * Adds the export pack to Minecraft's client resource packs, creating its {@code pack.mcmeta}
     * first when it is missing.
     */
    static void addExportPack(AddPackFindersEvent event) {
        // Export pack registration applies only to client resource packs. Other pack types pass
        // through untouched.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }
        Path root = exportPack();
        try {
            // A directory without pack.mcmeta is not a usable pack, so on failure the pack is not
            // registered at all.
            ensurePackMeta(root);
        } catch (IOException e) {
            System.err.println("[Arc] Could not prepare the export pack at " + root + ": " + e);
            return;
        }
        event.addRepositorySource(add -> {
            Pack pack = Pack.m_245429_(
                    PACK_ID,
                    Component.m_237113_("Arc exports"),
                    true,
                    name -> new PathPackResources(name, root, /* isBuiltin */ false),
                    PackType.CLIENT_RESOURCES,
                    Pack.Position.TOP,
                    PackSource.f_10528_);
            // The created pack is checked for null and is only added when present.
            if (pack != null) {
                add.accept(pack);
            }
        });
    }

    /** The export pack directory. */
    static Path exportPack() {
        return ForgePaths.getExportPackDirectory().toPath();
    }

    static void ensurePackMeta(Path root) throws IOException {
        Path meta = root.resolve("pack.mcmeta");
        // An existing pack.mcmeta is never rewritten, so changing PACK_FORMAT does not reach a
        // pack that was already created.
        if (Files.isRegularFile(meta)) {
            return;
        }
        Files.createDirectories(root);
        Files.writeString(meta,
                "{\n  \"pack\": {\n"
                        + "    \"pack_format\": " + PACK_FORMAT + ",\n"
                        + "    \"description\": \"Clips exported from Arc\"\n"
                        + "  }\n}\n",
                StandardCharsets.UTF_8);
    }

    /**
     * Exports the saved clip {@code name} under {@code namespace} and returns the resource id it
     * answers to.
     *
     * @throws IOException when there is nothing to export, the namespace is not one, or the write fails.
     */
    public static String export(String name, String namespace) throws IOException {
        // Checked before anything is read, so a bad namespace fails with no file access.
        if (!ContentPackClips.isNamespace(namespace)) {
            throw new IOException("\"" + namespace + "\" is not a namespace: use lower-case letters, digits, "
                    + "_ - .");
        }
        AnimationClip clip = AnimationStorage.loadAnimation(name, ForgePaths.getAnimationDirectory());
        if (clip == null) {
            throw new IOException("No saved clip called \"" + name + "\"");
        }
        // The clip is named for the file it came from, under the namespace the author chose.
        String id = namespace + ":" + AnimationStorage.storageKey(name).toLowerCase(Locale.ROOT);
        // For example, namespace "mypack" with a storage key "Wave_Hand" gives "mypack:wave_hand".
        // That id must still pass the resource-id check.
        if (!ContentPackClips.isResourceId(id)) {
            throw new IOException("\"" + name + "\" cannot be made into a resource ID");
        }
        // Set before serializing, so the written JSON carries the export id.
        clip.setId(id);

        String json = new GsonBuilder().setPrettyPrinting().create()
                .toJson(AnimationSerializer.toJson(clip));
        // The hash of the clip as written. It is compared against the hash of the clip read back.
        String hash = AnimationSerializer.toJson(clip).get("content_hash").getAsString();
        Path file = exportPack().resolve("assets").resolve("arc")
                .resolve(ContentPackClips.pathForId(id));
        // Recreated here as well, in case the export directory was removed after the pack was
        // registered.
        ensurePackMeta(exportPack());

        // Written atomically so a half-written file never lands in the pack.
        AnimationSerializer.writeAtomically(file, json,
                (tmp, target) -> Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING));

        // The written file must load back as the same clip; the content hash closes the loop, so an
        // encoder/decoder disagreement fails at export time. On a mismatch the export is taken back.
        ContentPackClips.put(id, Files.readString(file, StandardCharsets.UTF_8));
        // A null from load leaves backHash null, which counts as a mismatch.
        AnimationClip back = ContentPackClips.load(id);
        String backHash = back == null ? null : AnimationSerializer.toJson(back).get("content_hash").getAsString();
        if (!hash.equals(backHash)) {
            Files.deleteIfExists(file);
            // Rolls back by rebuilding the set without this id. A clip that held the same id
            // before the export is dropped too.
            ContentPackClips.replaceAll(withoutId(id));
            throw new IOException("The exported file did not load back as the same clip; nothing was exported");
        }
        return id;
    }

    /** Every currently-registered clip except one — for taking back an export that did not verify. */
    private static Map<String, String> withoutId(String id) {
        // Keeps the registration order of the remaining clips.
        Map<String, String> rest = new LinkedHashMap<>();
        for (String other : ContentPackClips.ids()) {
            if (!other.equals(id)) {
                rest.put(other, ContentPackClips.json(other));
            }
        }
        return rest;
    }
}
