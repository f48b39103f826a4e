package com.zalletor.client.share;

import com.zalletor.client.ArcServerStatus;
import com.zalletor.client.delivery.ClientDelivery;
import com.zalletor.client.library.LibraryScreen;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.delivery.ClipDelivery;
import com.zalletor.core.serialization.AnimationFormatException;
import com.zalletor.core.serialization.AnimationSerializer;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.forge.ForgePaths;
import com.zalletor.network.NetworkHandler;
import com.zalletor.network.SharePackets;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of player-to-player sharing: sending, the incoming queue, and the
 * small toasts that keep the player informed without opening the GUI.
 */
@Mod.EventBusSubscriber(modid = "zalletor", value = Dist.CLIENT)
public final class ShareClient {

    private ShareClient() {}

    /** An incoming share waiting for an answer — held only here, never persisted. */
    public record Waiting(long id, String from, String hash, String name,
                          float seconds, boolean loop, long expiresAt) {
        public int minutesLeft() {
            // Rounds up, so any part of a minute counts as one: 61 seconds left gives 2. A past
            // expiry gives 0, never a negative count.
            return (int) Math.max(0, Math.ceil((expiresAt - System.currentTimeMillis()) / 60000.0));
        }
    }

    /**
     * Plain collections with no locking. share touches sentStatus only after hopping onto the
     * client thread with execute.
     */
    private static final List<Waiting> waiting = new ArrayList<>();
    /** Per local clip key: the status of its sent share. */
    private static final Map<String, String> sentStatus = new HashMap<>();
    /** The most recent outcome received. */
    public static volatile SharePackets.Outcome lastOutcome;

    public static List<Waiting> waiting() {
        // Expired offers are pruned on every read. The live list is returned, not a copy.
        waiting.removeIf(w -> w.expiresAt() <= System.currentTimeMillis());
        return waiting;
    }

    public static String statusOf(String clipKey) {
        return sentStatus.get(clipKey);
    }

    /**
     * Send a clip to a player, either as an offer the recipient answers or, with
     * {@code give}, as a gift that goes straight into their library.
     *
     * @param done called on the client thread with a user-facing failure reason,
     *             or {@code null} once the offer or gift has been sent.
     */
    public static void share(String key, AnimationClip clip, UUID to, String toName,
                             boolean give, Consumer<String> done) {
        if (!ArcServerStatus.serverHasArc()) {
            done.accept("This server doesn't have Arc");
            return;
        }
        // Fall back to the key when the clip has no name.
        String display = clip.getName() != null && !clip.getName().isBlank() ? clip.getName() : key;
        String hash = ClipDelivery.deliveryHash(clip);
        // The upload finishes off the client thread, so the reply, the status change and done all
        // run inside execute.
        ClientDelivery.upload(clip).thenAccept(refused -> Minecraft.m_91087_().execute(() -> {
            if (refused != null) {
                done.accept("The server refused the clip: " + refused.words);
                return;
            }
            if (give) {
                NetworkHandler.INSTANCE.sendToServer(new SharePackets.Give(to, hash, display));
            } else {
                NetworkHandler.INSTANCE.sendToServer(
                        new SharePackets.Offer(to, hash, display, clip.getDuration(), clip.isLoop()));
                // Only offers get a status, since a gift needs no answer. The recipient's name
                // must appear in the status text, because onOutcome removes entries by matching
                // it.
                sentStatus.put(key, "Shared with " + toName + " · waiting");
            }
            done.accept(null);
        }));
    }

    // ── outbound outcomes ─────────────────────────────────────────────────────

    public static void onOutcome(SharePackets.Outcome o) {
        lastOutcome = o;
        String who = o.to().isEmpty() ? "They" : o.to();
        switch (o.outcome()) {
            // WAITING is not final, so it shows no toast and keeps the sent status.
            case WAITING -> {
                return;
            }
            case ACCEPTED -> ArcToast.show("given".equals(o.detail())
                            ? "Given to " + who : who + " accepted",
                    "\"" + o.clip() + "\"");
            case DECLINED -> ArcToast.show(who + " declined", "\"" + o.clip() + "\"");
            case EXPIRED -> ArcToast.show("\"" + o.clip() + "\" expired",
                    "Nobody answered " + who + "'s request");
            case LEFT -> ArcToast.show(who + " left before answering", "\"" + o.clip() + "\"");
            case RESTARTED -> ArcToast.show("\"" + o.clip() + "\" expired",
                    "The server restarted before " + who + " answered");
            case FAILED -> ArcToast.show("Couldn't share \"" + o.clip() + "\"", o.detail());
        }
        // A finished share drops the sent status for this recipient.
        sentStatus.entrySet().removeIf(e -> e.getValue().contains(o.to()));
    }

    // ── inbound offers ────────────────────────────────────────────────────────

    public static void onIncoming(SharePackets.Incoming in) {
        // A repeated offer id replaces the earlier entry instead of listing it twice.
        waiting.removeIf(w -> w.id() == in.id());
        // The server's seconds-left becomes a local deadline: 300 seconds left gives now plus
        // 300000 ms.
        waiting.add(new Waiting(in.id(), in.from(), in.hash(), in.name(), in.seconds(),
                in.loop(), System.currentTimeMillis() + in.secondsLeft() * 1000L));
        // Fetch the clip now so it is ready when the offer is accepted.
        ClientDelivery.request(in.hash());
        ArcToast.show(in.from() + " wants to share \"" + in.name() + "\"",
                "Open Arc's Library to answer");
        refreshLibrary();
    }

    public static void onClosed(SharePackets.Closed closed) {
        waiting.removeIf(w -> w.id() == closed.id());
        refreshLibrary();
    }

    /** The recipient's answer. Keeping stores a copy; either way the offer closes. */
    public static void answer(Waiting w, boolean accept) {
        // The offer leaves the list before the server replies, whatever the answer.
        waiting.remove(w);
        NetworkHandler.INSTANCE.sendToServer(new SharePackets.Answer(w.id(), accept));
        if (accept) {
            // The toast waits until the clip is available. Declining only sends the answer.
            ClientDelivery.whenAvailable(w.hash(), clip -> {
                String result = keep(clip, w.name(), w.hash());
                ArcToast.show(result == null ? "\"" + w.name() + "\" is in your Library" : result,
                        result == null ? "Shared by " + w.from() : "");
                refreshLibrary();
            });
        }
        refreshLibrary();
    }

    /** A given clip goes straight into the library, no answer needed. */
    public static void onGiven(SharePackets.Given given) {
        ClientDelivery.whenAvailable(given.hash(), clip -> {
            String result = keep(clip, given.name(), given.hash());
            ArcToast.show("An operator gave you \"" + given.name() + "\"",
                    result == null ? "It's in your Library" : result);
            refreshLibrary();
        });
    }

    /** Store a received clip in the player's own library. Null on success, otherwise
     *  the toast reason. */
    static String keep(AnimationClip clip, String name, String hash) {
        File dir = ForgePaths.getAnimationDirectory();
        // The same clip arriving twice (or one you already have) shouldn't pile up
        // copies — compare the clips themselves, not their names.
        for (String key : AnimationStorage.listSavedAnimations(dir)) {
            AnimationClip mine = AnimationStorage.loadAnimation(key, dir);
            if (mine != null && sameMotion(mine, clip)) {
                return "You already have this clip";
            }
        }
        // Round-trip through JSON so the keeper owns an independent clip.
        AnimationClip copy;
        try {
            copy = AnimationSerializer.fromJson(AnimationSerializer.toJson(clip));
        } catch (AnimationFormatException e) {
            return "Couldn't read the clip";
        }
        // A fresh name keeps an existing clip from being overwritten. The id and the name are both
        // set to it.
        String unique = LibraryScreen.uniqueName(name, n -> AnimationStorage.exists(n, dir));
        copy.setId(unique);
        copy.setName(unique);
        return AnimationStorage.saveAnimation(copy, dir) ? null : "Couldn't save it to your Library";
    }

    /** Same motion, names aside — delegates to ClipDelivery. */
    public static boolean sameMotion(AnimationClip a, AnimationClip b) {
        return ClipDelivery.sameMotion(a, b);
    }

    private static void refreshLibrary() {
        // Only an open Library screen is refreshed. Otherwise it reads the current state when it
        // next opens.
        if (Minecraft.m_91087_().f_91080_ instanceof LibraryScreen lib) {
            lib.sharesChanged();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Offers and statuses live only in memory, so logging out drops them all.
        waiting.clear();
        sentStatus.clear();
    }
}
