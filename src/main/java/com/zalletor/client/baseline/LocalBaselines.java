package com.zalletor.client.baseline;

import com.zalletor.ZalleTorMod;
import com.zalletor.client.ArcServerStatus;
import com.zalletor.client.delivery.ClientDelivery;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.baseline.Baselines;
import com.zalletor.core.baseline.Role;
import com.zalletor.core.baseline.RoleRegistry;
import com.zalletor.core.baseline.RoleResolver;
import com.zalletor.core.delivery.ClipDelivery;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.PlayerAnimationController;
import com.zalletor.core.serialization.AnimationSerializer;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.core.serialization.ContentPackClips;
import com.zalletor.forge.ForgePaths;
import com.zalletor.network.BaselinePackets;
import com.zalletor.network.NetworkHandler;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The local player's own baselines, kept in {@code arc/baseline.json} under the game directory.
 *
 * <p>Other players' baselines are held in memory by {@link RemoteBaselines}; these are read from
 * and written to disk, and uploaded to a server that has Arc.
 */
public final class LocalBaselines {

    /**
     * Null until the first choices() call. After that, save replaces the whole map and never edits
     * it in place.
     */
    private static Map<String, Baselines.Assignment> choices;

    /** What an animating thing should use for me. */
    public static final RoleResolver LOCAL = Baselines.resolver(
            LocalBaselines::choices,
            LocalBaselines::clipFor,
            id -> AnimationStorage.loadAnimation(id, ForgePaths.getAnimationDirectory()),
            PackClient::clipFor
    );

    /** The pack's floor underneath whoever's answer it is. */
    public static final RoleResolver FALLBACKS = Baselines.resolver(
            Map::<String, Baselines.Assignment>of,
            name -> null,
            id -> AnimationStorage.loadAnimation(id, ForgePaths.getAnimationDirectory()),
            PackClient::clipFor
    );

    static {
        // The delivery cache keeps the clips our own roles point at.
        ClientDelivery.pinned = LocalBaselines::hashes;
    }

    private LocalBaselines() {}

    /**
     * The clip behind a name: a saved file, or else the cached delivery of a chosen baseline with
     * that name.
     */
    static AnimationClip clipFor(String clip) {
        // A saved file of that name wins over a cached delivery.
        AnimationClip own = AnimationStorage.loadAnimation(clip, ForgePaths.getAnimationDirectory());
        if (own != null) {
            return own;
        }
        for (Baselines.Assignment a : choices().values()) {
            // Assignments with no hash have nothing cached to fall back on.
            if (a.clip().equals(clip) && a.hash() != null) {
                return ClientDelivery.cached(a.hash());
            }
        }
        return null;
    }

    /** The hashes YOUR roles resolve to, which the cache must therefore keep. */
    public static Set<String> hashes() {
        Set<String> out = new HashSet<>();
        for (Baselines.Assignment a : choices().values()) {
            if (a.hash() != null) {
                out.add(a.hash());
            }
        }
        return out;
    }

    static Path file() {
        return FMLPaths.GAMEDIR.get().resolve("arc").resolve("baseline.json");
    }

    /** Read from disk once, and from then on answer from memory. */
    public static synchronized Map<String, Baselines.Assignment> choices() {
        if (choices == null) {
            // Set before reading, so a missing or unreadable file leaves an empty map. The file is
            // then not read again this session.
            choices = Map.of();
            Path file = file();
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    choices = Baselines.read(reader);
                } catch (IOException | RuntimeException e) {
                    ZalleTorMod.LOGGER.error("[Arc] Could not read {}; starting with no baselines", file, e);
                }
            }
        }
        return choices;
    }

    /**
     * Give a role a saved clip, if the role exists and accepts that clip.
     *
     * @return {@code null} on success, else what's wrong
     */
    public static synchronized String set(String role, String clip) {
        Role r = RoleRegistry.get(role);
        if (r == null) {
            return "There is no role \"" + role + "\"";
        }
        AnimationClip c = AnimationStorage.loadAnimation(clip, ForgePaths.getAnimationDirectory());
        if (c == null) {
            return "No saved clip called \"" + clip + "\"";
        }
        String why = Baselines.whyNot(r, c);
        if (why != null) {
            return why;
        }
        // Changes go into a copy, so memory keeps the old choices if the write fails.
        Map<String, Baselines.Assignment> next = new java.util.LinkedHashMap<>(choices());
        Baselines.Assignment before = next.get(role);
        next.put(role, new Baselines.Assignment(
                clipKey(clip),
                before == null ? 1F : before.pace(),
                ClipDelivery.deliveryHash(c)
        ));
        return save(next);
    }

    /** A baseline's clip as it is kept: a content-pack id as it is, a saved clip's name as its storage key. */
    public static String clipKey(String clip) {
        // Content-pack ids are kept unchanged. Only saved clips go through the storage key.
        return ContentPackClips.isResourceId(clip) ? clip : AnimationStorage.storageKey(clip);
    }

    /** Change a leg clip's Pace without touching anything else about it. */
    public static synchronized String setPace(String role, float pace) {
        Baselines.Assignment before = choices().get(role);
        if (before == null) {
            return "Set a clip for " + role + " first";
        }
        Role r = RoleRegistry.get(role);
        // This is checked after the missing-clip case, so that message comes first.
        if (r == null || !r.stride()) {
            return role + " doesn't carry the feet, so it has no Pace";
        }
        Map<String, Baselines.Assignment> next = new java.util.LinkedHashMap<>(choices());
        next.put(role, new Baselines.Assignment(before.clip(), pace, before.hash()));
        return save(next);
    }

    /** Give a role back to the pack (or to nothing, if the pack has none either). */
    public static synchronized String reset(String role) {
        // Resetting a role that has no choice neither writes the file nor announces anything.
        if (!choices().containsKey(role)) {
            return null;
        }
        Map<String, Baselines.Assignment> next = new java.util.LinkedHashMap<>(choices());
        next.remove(role);
        return save(next);
    }

    private static String save(Map<String, Baselines.Assignment> map) {
        return save(map, true);
    }

    /**
     * @param announce {@code false} only when the caller is already in the middle of changing the
     *                 set (the re-hash pass) and will announce once for all of it.
     */
    private static String save(Map<String, Baselines.Assignment> map, boolean announce) {
        try {
            AnimationSerializer.writeAtomically(
                    file(),
                    Baselines.write(map),
                    (temp, target) -> Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            );
        } catch (IOException e) {
            return "Could not save your baselines: " + e.getMessage();
        }
        // Memory changes only after the disk write succeeded.
        choices = Collections.unmodifiableMap(map);
        if (announce) {
            changed();
        }
        return null;
    }

    /** Tell the world YOUR answer has changed. */
    public static void changed() {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player there is nothing to rebind or upload. The file has already been
        // saved.
        if (mc.f_91074_ == null) {
            return;
        }
        PlayerAnimationController c = AnimationRuntimeManager.getInstance().peekController(mc.f_91074_.m_20148_());
        if (c != null) {
            c.rebindRoles();
        }
        uploadAll();
    }

    /**
     * Re-derive my baselines' hashes from the clips as they are now, save any that changed, and
     * upload them all again.
     */
    public static void uploadAll() {
        // Without Arc on the server, stale hashes are neither refreshed nor saved.
        if (!ArcServerStatus.serverHasArc()) {
            return;
        }
        Map<String, Baselines.Assignment> now = choices();
        Map<String, Baselines.Assignment> rehashed = new java.util.LinkedHashMap<>(now);
        Map<String, CompletableFuture<ClipDelivery.Reason>> uploads = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Baselines.Assignment> e : now.entrySet()) {
            AnimationClip clip = clipFor(e.getValue().clip());
            // A role whose clip is gone is not uploaded, so it is left out of the map sent to the
            // server.
            if (clip == null) {
                continue;
            }
            String hash = ClipDelivery.deliveryHash(clip);
            // The hash changes when the clip was edited after it was assigned.
            if (!hash.equals(e.getValue().hash())) {
                rehashed.put(e.getKey(), e.getValue().withHash(hash));
            }
            uploads.put(e.getKey(), ClientDelivery.upload(clip));
        }
        if (!rehashed.equals(now)) {
            // The announce flag is false because changed() would call uploadAll again.
            save(rehashed, false);
        }
        // The map goes up only once every upload has answered.
        CompletableFuture.allOf(uploads.values().toArray(new CompletableFuture[0]))
                .thenRun(() -> Minecraft.m_91087_().execute(() -> sendMap(rehashed, uploads)));
    }

    private static void sendMap(Map<String, Baselines.Assignment> map,
                                Map<String, CompletableFuture<ClipDelivery.Reason>> uploads) {
        if (!ArcServerStatus.serverHasArc()) {
            return;
        }
        // Only roles whose upload finished without a refusal reason are sent.
        Map<String, BaselinePackets.Entry> out = new java.util.LinkedHashMap<>();
        uploads.forEach((role, f) -> {
            // Every future is done once allOf has finished. A null reason means accepted, so the
            // POLICY default is never used here.
            if (f.getNow(ClipDelivery.Reason.POLICY) == null) {
                Baselines.Assignment a = map.get(role);
                out.put(role, new BaselinePackets.Entry(a.hash(), a.pace()));
            }
        });
        NetworkHandler.INSTANCE.sendToServer(new BaselinePackets.Assign(out));
    }
}
