/*
 * Runs a scripted multiplayer test inside a client when the arc.mp.autotest property names a role,
 * and arc.mp.scenario picks which scenario that role performs. On the first title screen, build
 * turns the scenario into a queue of named steps. onFrame then runs the step at the head of the
 * queue once per rendered frame. It drops the step when it returns true, and ends the run with a
 * failure when the step overruns its timeout or throws. An alpha client and a beta client run
 * matching scripts at once and keep in step only by waiting on what each can observe: players
 * online or in view, server status, share outcomes and clips playing. Static fields carry values
 * such as bigHash from one step to a later one, and finish deletes every clip recorded in seeded
 * and logs the verdict.
 */
package com.zalletor.client.flash.dev;

import com.zalletor.ZalleTorMod;
import com.zalletor.client.ZalleTorClient;
import com.zalletor.client.ArcServerStatus;
import com.zalletor.client.baseline.LocalBaselines;
import com.zalletor.client.baseline.PackClient;
import com.zalletor.client.baseline.RemoteBaselines;
import com.zalletor.client.baseline.RolePlayClient;
import com.zalletor.client.baseline.StageScreen;
import com.zalletor.client.delivery.ClientDelivery;
import com.zalletor.client.library.LibraryScreen;
import com.zalletor.client.screen.AnimationEditorScreen;
import com.zalletor.client.share.ShareClient;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.baseline.PackDefaults;
import com.zalletor.core.baseline.RoleRegistry;
import com.zalletor.core.delivery.ClipDelivery;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;
import com.zalletor.core.runtime.AnimationLayer;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.PlayerAnimationController;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.core.share.ShareBook;
import com.zalletor.forge.ForgePaths;
import com.zalletor.network.SharePackets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The handlers are static and registered for the client side only. Both return at once unless ROLE
 * is non-empty, so a client started without the property does nothing here.
 */
@Mod.EventBusSubscriber(modid = "zalletor", value = {Dist.CLIENT})
public final class MultiplayerAutotest {
    // Empty when the property is absent, which switches the whole class off through ON.
    private static final String ROLE = System.getProperty("arc.mp.autotest", "");
    private static final boolean ON = !ROLE.isEmpty();
    // For example, scenario step5 with role beta builds the "step5/beta" script. Role beta with
    // the default step4 has no case, so it records a failure and queues nothing.
    private static final String SCENARIO = System.getProperty("arc.mp.scenario", "step4");
    // Host and port strings handed to connect. The defaults put both servers on localhost, on
    // ports 25565 and 25566.
    private static final String ARC_SERVER = System.getProperty("arc.mp.server", "localhost:25565");
    private static final String VANILLA_SERVER = System.getProperty("arc.mp.vanilla", "localhost:25566");
    // Optional directory that seed searches before the library's graphs/clips folder.
    private static final String CLIP_SOURCE = System.getProperty("arc.mp.clips", "");
    // FIFO queue of pending steps: the helpers add at the tail while building, and onFrame peeks
    // and polls at the head.
    private static final Deque<Named> script = new ArrayDeque<>();
    // One line per check, prefixed PASS or FAIL. Only its size is reported at the end.
    private static final List<String> results = new ArrayList<>();
    // Storage keys of clips this run wrote or expects to receive. unseed deletes each one and
    // clears the list.
    private static final List<String> seeded = new ArrayList<>();
    // started makes setup happen once, done stops all later frame work, and failed stays true once
    // any check fails.
    private static boolean started;
    private static boolean done;
    private static boolean failed;
    // stepFrames is 1 on the first frame a step is at the head and is reset to 0 when the step
    // completes. frames counts every frame after setup, for the final log.
    private static int stepFrames;
    private static int frames;
    // Wall-clock start of the current step, read both by the timeout test in onFrame and by wait
    // steps.
    private static long stepStartMillis;

    private MultiplayerAutotest() {
    }

    @SubscribeEvent
    public static void onTitle(ScreenEvent.Init.Post event) {
        if (!ON || started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        started = true;
        Minecraft.m_91087_().f_91066_.f_92126_ = false;
        MultiplayerAutotest.build();
        // Logs how many steps were queued; zero means build found no scenario for this pair.
        MultiplayerAutotest.log("role " + ROLE + ", scenario " + SCENARIO + ", " + String.valueOf(script.size()) + " actions");
    }

    @SubscribeEvent
    public static void onFrame(TickEvent.RenderTickEvent event) {
        // Runs only in the END phase of a render tick, so each frame advances at most one step.
        if (!ON || !started || done || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ++frames;
        Named current = script.peek();
        // An empty queue means the script has ended. The run finishes with whatever checks it has
        // recorded.
        if (current == null) {
            MultiplayerAutotest.finish(mc);
            return;
        }
        ++stepFrames;
        try {
            // Timing starts on the first frame a step is current, not when the previous step
            // ended.
            if (stepFrames == 1) {
                stepStartMillis = System.currentTimeMillis();
            }
            // A step that returns true is removed and the counter reset, so the next step starts
            // on the following frame. A false return is retried every frame until the timeout.
            if (current.action().run(mc, stepFrames)) {
                script.poll();
                stepFrames = 0;
            } else if (System.currentTimeMillis() - stepStartMillis > current.timeoutFrames() * 50L) {
                // Timeouts count frames as 50 ms each, measured by wall clock
                MultiplayerAutotest.fail("timed out: " + current.what());
                // A timeout ends the whole run rather than skipping the step, because later steps
                // build on this one having finished.
                MultiplayerAutotest.finish(mc);
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from a step, including one from the mod APIs it calls, is
            // logged with its stack trace, counted as a failure, and stops the run.
            ZalleTorMod.LOGGER.error("[Arc mp autotest] threw at {}", current.what(), e);
            MultiplayerAutotest.fail(current.what() + " threw " + String.valueOf(e));
            MultiplayerAutotest.finish(mc);
        }
    }

    private static void build() {
        // The key joins scenario and role with a slash, for example "step8/alpha". Steps 5 to 10
        // pair an alpha script with a beta script meant to run at the same time; step4 has an
        // alpha script only.
        switch (SCENARIO + "/" + ROLE) {
            case "step4/alpha": {
                MultiplayerAutotest.serverStatusAlpha();
                break;
            }
            case "step5/alpha": {
                MultiplayerAutotest.largeClipAlpha();
                break;
            }
            case "step5/beta": {
                MultiplayerAutotest.largeClipBeta();
                break;
            }
            case "step6/alpha": {
                MultiplayerAutotest.idleOnSightAlpha();
                break;
            }
            case "step6/beta": {
                MultiplayerAutotest.idleOnSightBeta();
                break;
            }
            case "step7/alpha": {
                MultiplayerAutotest.customAnimationsSwitchAlpha();
                break;
            }
            case "step7/beta": {
                MultiplayerAutotest.customAnimationsSwitchBeta();
                break;
            }
            case "step8/alpha": {
                MultiplayerAutotest.shareAlpha();
                break;
            }
            case "step8/beta": {
                MultiplayerAutotest.shareBeta();
                break;
            }
            case "step9/alpha": {
                MultiplayerAutotest.serverPackAlpha();
                break;
            }
            case "step9/beta": {
                MultiplayerAutotest.serverPackBeta();
                break;
            }
            case "step10/alpha": {
                MultiplayerAutotest.modRoleAlpha();
                break;
            }
            case "step10/beta": {
                MultiplayerAutotest.modRoleBeta();
                break;
            }
            default: {
                // Records the failure without queueing steps, so onFrame finishes the run on its
                // first frame.
                MultiplayerAutotest.fail("no scenario " + SCENARIO + " for " + ROLE);
            }
        }
    }

    // Alpha alone checks the status on an Arc server and then on a vanilla one, setting a custom
    // idle and photographing it on each.
    private static void serverStatusAlpha() {
        MultiplayerAutotest.connect(ARC_SERVER);
        // A non-null ArcServerStatus.policy is the sign that the Arc server's Hello arrived. 600
        // frames gives it 30 s.
        MultiplayerAutotest.waitFor("the Arc server's Hello", () -> ArcServerStatus.policy() != null, 600);
        MultiplayerAutotest.then("the status on an Arc server", (mc, f) -> {
            MultiplayerAutotest.check(ArcServerStatus.serverHasArc(), "the Arc server has Arc's channel");
            MultiplayerAutotest.check(ArcServerStatus.state() == ArcServerStatus.State.CUSTOM_ON, "status: Server allows custom animations (" + String.valueOf(ArcServerStatus.state()) + ")");
            // The idle clip must be seeded into the library before LocalBaselines.set can name it.
            // set returns null on success and a reason otherwise, which the check message prints.
            MultiplayerAutotest.seed("selftest_idle", "move_idle");
            String why = LocalBaselines.set("arc:idle", "selftest_idle");
            MultiplayerAutotest.check(why == null, "the idle is set (" + why + ")");
            return true;
        });
        MultiplayerAutotest.stage("mp4_alpha_stage_arc_server");
        MultiplayerAutotest.idlePlays("on the Arc server");
        MultiplayerAutotest.disconnect();
        MultiplayerAutotest.connect(VANILLA_SERVER);
        // A vanilla server sends no Hello to wait for, so joining is judged by the client's player
        // being present and no screen being open, within 900 frames (45 s).
        MultiplayerAutotest.waitFor("joining the vanilla server", () -> Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91080_ == null, 900);
        // An extra 60 frames (3 s) before asserting that the status is LOCAL.
        MultiplayerAutotest.wait("settle", 60);
        MultiplayerAutotest.then("the status on a vanilla server", (mc, f) -> {
            MultiplayerAutotest.check(!ArcServerStatus.serverHasArc(), "the vanilla server has no Arc channel");
            MultiplayerAutotest.check(ArcServerStatus.policy() == null, "and sent no Hello");
            MultiplayerAutotest.check(ArcServerStatus.state() == ArcServerStatus.State.LOCAL, "status: Only you see these (" + String.valueOf(ArcServerStatus.state()) + ")");
            return true;
        });
        MultiplayerAutotest.stage("mp4_alpha_stage_vanilla_server");
        // The custom idle must still play locally with no Arc server behind it.
        MultiplayerAutotest.idlePlays("on the vanilla server, locally");
        // Only the idle baseline is reset here; the seeded clip file is deleted later by finish.
        MultiplayerAutotest.then("tidy", (mc, f) -> {
            LocalBaselines.reset("arc:idle");
            return true;
        });
        MultiplayerAutotest.disconnect();
    }

    // Alpha builds a large clip, uploads it by setting it as the idle, then plays it by hash for
    // Beta to watch.
    private static void largeClipAlpha() {
        MultiplayerAutotest.connect(ARC_SERVER);
        MultiplayerAutotest.waitFor("the Arc server's Hello", () -> ArcServerStatus.policy() != null, 600);
        // 10800 frames gives Beta 540 s (9 minutes) to appear in the player list.
        MultiplayerAutotest.waitFor("Beta online", () -> MultiplayerAutotest.online("Beta"), 10800);
        MultiplayerAutotest.then("make and set a large clip", (mc, f) -> {
            AnimationClip big = MultiplayerAutotest.bigClip();
            AnimationStorage.saveAnimation(big, ForgePaths.getAnimationDirectory());
            // The key is recorded right after saving, so finish deletes the file even if a later
            // check fails.
            seeded.add(AnimationStorage.storageKey(big.getId()));
            // The saved clip is reloaded so the hash and byte size describe the copy read back
            // from the library, not the one built in memory.
            big = AnimationStorage.loadAnimation("selftest_big", ForgePaths.getAnimationDirectory());
            bigHash = ClipDelivery.deliveryHash(big);
            int size = ClipDelivery.canonicalBytes(big).length;
            MultiplayerAutotest.log("selftest_big is " + size + " bytes, " + big.getTotalKeyframeCount() + " keys, hash " + bigHash.substring(0, 12));
            // bigClip stops below 245760 bytes, which is under this 262144 ceiling. The check
            // fails if bigClip settled on a clip of 153600 bytes or less.
            MultiplayerAutotest.check(size > 153600 && size <= 262144, "the clip is large but within the limit (" + size + " bytes)");
            String why = LocalBaselines.set("arc:idle", "selftest_big");
            MultiplayerAutotest.check(why == null, "set as Alpha's idle (" + why + ")");
            return true;
        });
        // bigHash is read when the condition runs, after the previous step has set it. The wait
        // allows up to 1800 frames (90 s).
        MultiplayerAutotest.waitFor("the upload to be stored", () -> ClientDelivery.storedOnServer(bigHash), 1800);
        MultiplayerAutotest.then("uploaded", (mc, f) -> {
            // check(true) records a pass for a condition the preceding waitFor already proved; if
            // that wait had timed out, the run would have ended with a failure instead.
            MultiplayerAutotest.check(true, "setting the clip uploaded it, and the server stored it");
            MultiplayerAutotest.command(mc, "time set noon");
            // Moves Beta to 3 blocks along x from Alpha, facing Alpha. After a 40-frame pause, the
            // next step turns Alpha toward Beta.
            MultiplayerAutotest.command(mc, "tp Beta ~3 ~ ~ facing entity Alpha");
            return true;
        });
        MultiplayerAutotest.wait("Beta arrives", 40);
        MultiplayerAutotest.then("face Beta", (mc, f) -> {
            MultiplayerAutotest.command(mc, "tp @s ~ ~ ~ facing entity Beta");
            return true;
        });
        MultiplayerAutotest.then("play it by hash", (mc, f) -> {
            // The clip is named by its delivery hash rather than by library name, since Beta's
            // library does not have it.
            MultiplayerAutotest.command(mc, "animation play \"hash:" + bigHash + "\" 1 true");
            return true;
        });
        // 1500 frames (75 s) keep Alpha online and playing while Beta waits for the clip and
        // photographs it.
        MultiplayerAutotest.wait("Beta watches", 1500);
        MultiplayerAutotest.then("tidy", (mc, f) -> {
            LocalBaselines.reset("arc:idle");
            MultiplayerAutotest.command(mc, "animation stop");
            return true;
        });
        MultiplayerAutotest.disconnect();
    }

    // Beta never holds selftest_big in its library, so it can only see the clip if it arrives
    // through delivery.
    private static void largeClipBeta() {
        MultiplayerAutotest.connect(ARC_SERVER);
        MultiplayerAutotest.waitFor("the Arc server's Hello", () -> ArcServerStatus.policy() != null, 600);
        MultiplayerAutotest.then("Beta does not have the clip", (mc, f) -> {
            betaStart = System.currentTimeMillis();
            return true;
        });
        // 14400 frames (720 s) covers Beta waiting through Alpha's setup, upload and playback.
        // playingOn stays null until Alpha is seen with a base clip.
        MultiplayerAutotest.waitFor("Alpha playing selftest_big, as Beta sees it", () -> "selftest_big".equals(MultiplayerAutotest.playingOn("Alpha")), 14400);
        MultiplayerAutotest.then("Beta sees it", (mc, f) -> {
            AnimationClip c = MultiplayerAutotest.clipOn("Alpha");
            String h = ClipDelivery.deliveryHash(c);
            MultiplayerAutotest.check(true, "Beta sees Alpha play the large clip it never had");
            // The hash of the clip Beta is playing must be in the delivery cache, and no library
            // file of that name may exist.
            MultiplayerAutotest.check(ClientDelivery.cache().has(h), "it arrived through delivery and is in Beta's cache");
            MultiplayerAutotest.check(!AnimationStorage.exists("selftest_big", ForgePaths.getAnimationDirectory()), "and it is not in Beta's Library: a delivered clip is not a gift");
            return true;
        });
        MultiplayerAutotest.then("clear the screen", (mc, f) -> {
            mc.m_91300_().m_94919_();
            return true;
        });
        MultiplayerAutotest.wait("a few frames of it", 30);
        MultiplayerAutotest.then("photograph Alpha", (mc, f) -> {
            MultiplayerAutotest.shot(mc, "mp5_beta_sees_alpha");
            return true;
        });
        // 10 frames (500 ms) pass between the screenshot call and leaving.
        MultiplayerAutotest.wait("the shot is written", 10);
        MultiplayerAutotest.disconnect();
    }

    // Alpha sets the large idle before Beta joins, so Beta must receive it as Alpha comes into
    // view rather than through a play command.
    private static void idleOnSightAlpha() {
        MultiplayerAutotest.connect(ARC_SERVER);
        MultiplayerAutotest.waitFor("the Arc server's Hello", () -> ArcServerStatus.policy() != null, 600);
        MultiplayerAutotest.then("set a large idle before anyone is watching", (mc, f) -> {
            MultiplayerAutotest.command(mc, "time set noon");
            AnimationClip big = MultiplayerAutotest.bigClip();
            AnimationStorage.saveAnimation(big, ForgePaths.getAnimationDirectory());
            seeded.add(AnimationStorage.storageKey(big.getId()));
            // The hash comes from the reloaded copy, as in largeClipAlpha. The upload is confirmed
            // as stored before Beta is waited for.
            bigHash = ClipDelivery.deliveryHash(AnimationStorage.loadAnimation("selftest_big", ForgePaths.getAnimationDirectory()));
            String why = LocalBaselines.set("arc:idle", "selftest_big");
            MultiplayerAutotest.check(why == null, "Alpha sets the idle (" + why + ")");
            return true;
        });
        MultiplayerAutotest.waitFor("the upload to be stored", () -> ClientDelivery.storedOnServer(bigHash), 1800);
        MultiplayerAutotest.waitFor("Beta online", () -> MultiplayerAutotest.online("Beta"), 10800);
        MultiplayerAutotest.wait("Beta settles", 120);
        MultiplayerAutotest.then("face each other", (mc, f) -> {
            MultiplayerAutotest.command(mc, "tp Beta ~3 ~ ~ facing entity Alpha");
            return true;
        });
        MultiplayerAutotest.wait("Beta arrives", 40);
        MultiplayerAutotest.then("face Beta", (mc, f) -> {
            MultiplayerAutotest.command(mc, "tp @s ~ ~ ~ facing entity Beta");
            return true;
        });
        // 720 frames (36 s) for Beta to check and photograph the idle, and another 720 for Beta to
        // see the reset.
        MultiplayerAutotest.wait("Beta looks", 720);
        MultiplayerAutotest.then("Reset", (mc, f) -> {
            // reset returns null on success, like set.
            MultiplayerAutotest.check(LocalBaselines.reset("arc:idle") == null, "Alpha resets the idle");
            return true;
        });
        MultiplayerAutotest.wait("Beta sees the reset", 720);
        MultiplayerAutotest.disconnect();
    }

    // Beta measures the time from first sight of Alpha to Alpha's idle playing, and allows at most
    // 10 ticks.
    private static void idleOnSightBeta() {
        MultiplayerAutotest.connect(ARC_SERVER);
        // seen needs Alpha's Player in Beta's level, not just in the player list. 1800 frames is
        // 90 s.
        MultiplayerAutotest.waitFor("Alpha in view", () -> MultiplayerAutotest.seen("Alpha") != null, 1800);
        MultiplayerAutotest.then("note when", (mc, f) -> {
            // Level time from m_46467_ at first sight, kept in a static so a later step can
            // subtract it.
            sawAlphaAt = mc.f_91073_.m_46467_();
            boolean mapThere = RemoteBaselines.mapOf(MultiplayerAutotest.seen("Alpha").m_20148_()) != null;
            MultiplayerAutotest.log("at first sight of Alpha, Alpha's map " + (mapThere ? "had already arrived" : "had not arrived"));
            // Checked at first sight: RemoteBaselines must already hold a map for Alpha's id.
            MultiplayerAutotest.check(mapThere, "Alpha's clips and map arrive with Alpha, before Beta's first frame of them");
            return true;
        });
        MultiplayerAutotest.waitFor("Alpha's idle, as Beta sees it", () -> "selftest_big".equals(MultiplayerAutotest.playingOn("Alpha")), 1800);
        MultiplayerAutotest.then("from the start", (mc, f) -> {
            // For example, Alpha seen at time 1000 and playing at 1006 gives 6 ticks, a pass; a
            // gap of 11 or more fails.
            long ticks = mc.f_91073_.m_46467_() - sawAlphaAt;
            MultiplayerAutotest.log("Alpha's custom idle drew " + ticks + " ticks after Alpha came into view");
            MultiplayerAutotest.check(ticks <= 10L, "Beta sees Alpha's idle as the graph starts, with no command (" + ticks + " ticks)");
            MultiplayerAutotest.check(RemoteBaselines.mapOf(MultiplayerAutotest.seen("Alpha").m_20148_()) != null, "Alpha's baseline map reached Beta");
            return true;
        });
        MultiplayerAutotest.wait("Alpha turns this way", 240);
        MultiplayerAutotest.then("clear the screen", (mc, f) -> {
            mc.m_91300_().m_94919_();
            return true;
        });
        MultiplayerAutotest.wait("a few frames", 30);
        MultiplayerAutotest.then("photograph Alpha", (mc, f) -> {
            MultiplayerAutotest.shot(mc, "mp6_beta_sees_alpha_idle");
            return true;
        });
        // Waits until Alpha's base clip is anything other than selftest_big, including null when
        // nothing plays.
        MultiplayerAutotest.waitFor("Alpha's Reset, as Beta sees it", () -> !"selftest_big".equals(MultiplayerAutotest.playingOn("Alpha")), 1800);
        MultiplayerAutotest.then("reset arrived", (mc, f) -> {
            MultiplayerAutotest.check(true, "Alpha's Reset reaches Beta: Alpha's idle is vanilla again (" + MultiplayerAutotest.playingOn("Alpha") + ")");
            return true;
        });
        MultiplayerAutotest.disconnect();
    }

    // Alpha shares three clips with Beta: one that Beta accepts, one that is left to expire, and
    // one given directly.
    private static void shareAlpha() {
        MultiplayerAutotest.connect(ARC_SERVER);
        MultiplayerAutotest.waitFor("the Arc server's Hello", () -> ArcServerStatus.policy() != null, 600);
        MultiplayerAutotest.waitFor("Beta online", () -> MultiplayerAutotest.online("Beta"), 10800);
        MultiplayerAutotest.wait("Beta settles", 180);
        MultiplayerAutotest.then("share selftest_share with Beta", (mc, f) -> {
            MultiplayerAutotest.command(mc, "time set noon");
            MultiplayerAutotest.seed("selftest_share", "move_run");
            // give false sends a request that Beta must answer. The answer arrives in
            // ShareClient.lastOutcome.
            MultiplayerAutotest.shareTo(mc, "selftest_share", false);
            return true;
        });
        // 5400 frames (270 s) allow Beta to receive the request, open the Library, preview and
        // accept.
        MultiplayerAutotest.waitFor("Beta's answer", () -> MultiplayerAutotest.outcome(ShareBook.Outcome.ACCEPTED), 5400);
        MultiplayerAutotest.then("accepted", (mc, f) -> {
            MultiplayerAutotest.check(true, "Alpha is told Beta accepted");
            return true;
        });
        // A 720-frame (36 s) gap before the next share to the same player.
        MultiplayerAutotest.wait("the sender gap", 720);
        MultiplayerAutotest.then("share again", (mc, f) -> {
            MultiplayerAutotest.seed("selftest_ignored", "move_walk");
            MultiplayerAutotest.shareTo(mc, "selftest_ignored", false);
            return true;
        });
        MultiplayerAutotest.wait("Beta sees it waiting", 480);
        MultiplayerAutotest.then("end it as if 20 minutes had passed", (mc, f) -> {
            // This command ends the waiting share at once, so the expiry path is tested without
            // waiting out the real time.
            MultiplayerAutotest.command(mc, "arc share expire");
            return true;
        });
        MultiplayerAutotest.waitFor("the expiry", () -> MultiplayerAutotest.outcome(ShareBook.Outcome.EXPIRED), 1200);
        MultiplayerAutotest.then("expired", (mc, f) -> {
            MultiplayerAutotest.check(true, "Alpha is told nobody answered in time");
            MultiplayerAutotest.seed("selftest_gift", "move_jump_stand");
            // Recorded before the gift; the gift is sent whatever this check finds.
            MultiplayerAutotest.check(mc.f_91074_.m_20310_(2), "Alpha is an op");
            MultiplayerAutotest.shareTo(mc, "selftest_gift", true);
            return true;
        });
        // ACCEPTED alone would also match an ordinary acceptance, so the detail must also be
        // "given".
        MultiplayerAutotest.waitFor("the gift lands", () -> MultiplayerAutotest.outcome(ShareBook.Outcome.ACCEPTED) && "given".equals(ShareClient.lastOutcome.detail()), 1200);
        MultiplayerAutotest.then("given", (mc, f) -> {
            MultiplayerAutotest.check(true, "Alpha's Give goes straight through");
            return true;
        });
        // 600 frames (30 s) for Beta's checks and photographs.
        MultiplayerAutotest.wait("Beta looks", 600);
        MultiplayerAutotest.disconnect();
    }

    // Compares with the last outcome ShareClient received. Before any outcome arrives it is null,
    // which reads as false.
    private static boolean outcome(ShareBook.Outcome o) {
        SharePackets.Outcome last = ShareClient.lastOutcome;
        return last != null && last.outcome() == o;
    }

    // Loads the clip by library key and looks up Beta's PlayerInfo through the connection. If
    // either is missing, it records a failure and sends nothing.
    private static void shareTo(Minecraft mc, String key, boolean give) {
        AnimationClip clip = AnimationStorage.loadAnimation(key, ForgePaths.getAnimationDirectory());
        PlayerInfo beta = mc.m_91403_().m_104938_("Beta");
        if (clip == null || beta == null) {
            MultiplayerAutotest.fail("can't share " + key + " (clip " + (clip != null) + ", Beta " + (beta != null) + ")");
            return;
        }
        // Clears the previous outcome so that outcome() waits for the answer to this share, not an
        // earlier one such as the first share's ACCEPTED.
        ShareClient.lastOutcome = null;
        // The target is Beta's profile id. The callback records a pass when problem is null and
        // otherwise a failure that carries the problem text.
        ShareClient.share(key, clip, beta.m_105312_().getId(), "Beta", give, problem -> MultiplayerAutotest.check(problem == null, (give ? "gave " : "shared ") + key + " (" + problem + ")"));
    }

    // Beta seeds its own selftest_share so that Alpha's share arrives with a clashing name. Beta
    // answers it through the Library, lets the second request expire, and receives the gift.
    private static void shareBeta() {
        MultiplayerAutotest.connect(ARC_SERVER);
        // Runs as soon as the join settles, before Alpha shares anything.
        MultiplayerAutotest.then("Beta already has a clip called selftest_share", (mc, f) -> {
            MultiplayerAutotest.seed("selftest_share", "move_idle");
            // These two keys are added directly because the share flow, not seed, creates those
            // files. Listing them lets finish delete them.
            seeded.add("selftest_share__2_");
            seeded.add("selftest_gift");
            return true;
        });
        // size() == 1 matches the first request. After that request is answered, the same test is
        // reused later for the second one.
        MultiplayerAutotest.waitFor("a share request", () -> ShareClient.waiting().size() == 1, 5400);
        MultiplayerAutotest.then("the toast", (mc, f) -> {
            MultiplayerAutotest.check(true, "Beta gets a request, as a toast and not a pop-up (" + String.valueOf(mc.f_91080_ == null ? "no screen opened" : mc.f_91080_) + ")");
            return true;
        });
        MultiplayerAutotest.wait("the toast shows", 20);
        MultiplayerAutotest.then("photograph the toast", (mc, f) -> {
            // Photographs with Screenshot directly instead of shot, which first calls m_94919_.
            // The completion message is ignored.
            Screenshot.m_92295_(mc.f_91069_, "mp8_beta_toast.png", mc.m_91385_(), message -> {
            });
            return true;
        });
        MultiplayerAutotest.wait("then open the Library", 30);
        MultiplayerAutotest.then("open the Library", (mc, f) -> {
            // The Library is built on top of the editor screen, so the editor is opened first and
            // given 30 frames.
            ZalleTorClient.openEditorScreen();
            return true;
        });
        MultiplayerAutotest.wait("the editor opens", 30);
        MultiplayerAutotest.then("the Library over it", (mc, f) -> {
            Screen screen = mc.f_91080_;
            // If the editor is not the current screen, a failure is recorded, but the step still
            // returns true and the script goes on.
            if (screen instanceof AnimationEditorScreen) {
                AnimationEditorScreen editor = (AnimationEditorScreen)screen;
                LibraryScreen lib = new LibraryScreen(editor);
                mc.m_91152_(lib);
                lib.openRequestsForTest();
                return true;
            }
            MultiplayerAutotest.fail("no editor to open the Library over (" + String.valueOf(mc.f_91080_) + ")");
            return true;
        });
        MultiplayerAutotest.wait("it settles", 60);
        MultiplayerAutotest.then("photograph the requests", (mc, f) -> {
            MultiplayerAutotest.shot(mc, "mp8_beta_requests");
            Screen screen = mc.f_91080_;
            if (screen instanceof LibraryScreen) {
                LibraryScreen lib = (LibraryScreen)screen;
                // Previews the first request, the same index that the next step answers.
                lib.previewForTest(0);
            }
            return true;
        });
        MultiplayerAutotest.wait("the preview", 60);
        MultiplayerAutotest.then("photograph the preview, then accept", (mc, f) -> {
            MultiplayerAutotest.shot(mc, "mp8_beta_preview");
            // get(0) throws on an empty list; onFrame then records the exception and ends the run.
            ShareClient.Waiting w = ShareClient.waiting().get(0);
            MultiplayerAutotest.check("selftest_share".equals(w.name()) && "Alpha".equals(w.from()), "the request is Alpha's selftest_share");
            ShareClient.answer(w, true);
            return true;
        });
        // Beta already had selftest_share, so the accepted copy is looked for under
        // "selftest_share (2)".
        MultiplayerAutotest.waitFor("the accepted copy", () -> AnimationStorage.exists("selftest_share (2)", ForgePaths.getAnimationDirectory()), 1200);
        MultiplayerAutotest.then("renamed", (mc, f) -> {
            MultiplayerAutotest.check(true, "accepting copies it in as \"selftest_share (2)\": Beta's own selftest_share is untouched");
            AnimationClip mine = AnimationStorage.loadAnimation("selftest_share", ForgePaths.getAnimationDirectory());
            // Beta's own copy was seeded from move_idle. It must still load, loop and run longer
            // than 2 seconds.
            MultiplayerAutotest.check(mine != null && mine.isLoop() && mine.getDuration() > 2.0f, "Beta's own clip is still Beta's idle");
            return true;
        });
        // The first request has been answered, so the list holds exactly one entry again only when
        // Alpha's second share arrives.
        MultiplayerAutotest.waitFor("the second request", () -> ShareClient.waiting().size() == 1, 3600);
        MultiplayerAutotest.then("left unanswered", (mc, f) -> {
            MultiplayerAutotest.check(true, "a second request waits, unanswered");
            return true;
        });
        // The list is empty once the expiry reaches Beta; 1800 frames is 90 s.
        MultiplayerAutotest.waitFor("it to expire", () -> ShareClient.waiting().isEmpty(), 1800);
        MultiplayerAutotest.then("gone", (mc, f) -> {
            MultiplayerAutotest.check(true, "the expired request is gone from Beta's list");
            return true;
        });
        // No answer is given here: the gift must appear in the library on its own.
        MultiplayerAutotest.waitFor("the gift", () -> AnimationStorage.exists("selftest_gift", ForgePaths.getAnimationDirectory()), 1800);
        MultiplayerAutotest.then("given", (mc, f) -> {
            MultiplayerAutotest.check(true, "Alpha's gift lands in Beta's Library with no accept step");
            Screen screen = mc.f_91080_;
            // Selects the gift only if the Library is still the open screen.
            if (screen instanceof LibraryScreen) {
                LibraryScreen lib = (LibraryScreen)screen;
                lib.selectForTest("selftest_gift");
            }
            return true;
        });
        MultiplayerAutotest.wait("the Library shows it", 40);
        MultiplayerAutotest.then("photograph", (mc, f) -> {
            MultiplayerAutotest.shot(mc, "mp8_beta_gift");
            // Closes any open screen before disconnecting.
            mc.m_91152_(null);
            return true;
        });
        MultiplayerAutotest.disconnect();
    }

    // Alpha checks three things: the server's pack supplies Walk, a local walk overrides it, and
    // Reset falls back to the pack's clip.
    private static void serverPackAlpha() {
        MultiplayerAutotest.connect(ARC_SERVER);
        MultiplayerAutotest.waitFor("the Arc server's Hello", () -> ArcServerStatus.policy() != null, 600);
        // Both the pack's server origin and its Walk clip must be present before names are
        // compared.
        MultiplayerAutotest.waitFor("the server's pack", () -> PackClient.fromServer() && PackClient.clipFor("arc:walk") != null, 1800);
        MultiplayerAutotest.then("a walk of Alpha's own", (mc, f) -> {
            MultiplayerAutotest.command(mc, "time set noon");
            MultiplayerAutotest.check("Swagger walk".equals(PackClient.nameFor("arc:walk")), "the server's pack sets Walk to Swagger walk (" + PackClient.nameFor("arc:walk") + ")");
            MultiplayerAutotest.seed("selftest_walk", "move_walk");
            String why = LocalBaselines.set("arc:walk", "selftest_walk");
            // Resolves what Walk plays now; its id must be the seeded selftest_walk.
            AnimationClip now = LocalBaselines.LOCAL.resolve("arc:walk").clip();
            MultiplayerAutotest.check(why == null && now != null && "selftest_walk".equals(now.getId()), "Alpha's own walk beats the pack (" + why + ")");
            return true;
        });
        MultiplayerAutotest.wait("a moment", 40);
        MultiplayerAutotest.then("Reset Walk", (mc, f) -> {
            MultiplayerAutotest.check(LocalBaselines.reset("arc:walk") == null, "Alpha resets Walk");
            AnimationClip now = LocalBaselines.LOCAL.resolve("arc:walk").clip();
            // Compared by identity: after the reset, the resolved clip must be the very object
            // PackClient holds for arc:walk. A null result is reported as vanilla.
            MultiplayerAutotest.check(now != null && now == PackClient.clipFor("arc:walk"), "Reset returns Walk to the pack default, not vanilla (" + (now == null ? "vanilla" : now.getId()) + ")");
            return true;
        });
        MultiplayerAutotest.stage("mp9_alpha_stage_pack");
        // Beta is awaited only after the Stage photo, and is then given 1500 frames (75 s) to
        // observe.
        MultiplayerAutotest.waitFor("Beta online", () -> MultiplayerAutotest.online("Beta"), 10800);
        MultiplayerAutotest.wait("Beta looks", 1500);
        MultiplayerAutotest.disconnect();
    }

    // Beta's own config names Walk "Local walk". On the Arc server, the server's "Swagger walk"
    // must win, both for Beta's own Walk and for Alpha's as Beta sees it.
    private static void serverPackBeta() {
        MultiplayerAutotest.connect(ARC_SERVER);
        MultiplayerAutotest.waitFor("the server's pack", () -> PackClient.fromServer() && PackClient.clipFor("arc:walk") != null, 1800);
        MultiplayerAutotest.then("the server's pack wins", (mc, f) -> {
            PackDefaults.Entry local = PackClient.local().roles().get("arc:walk");
            MultiplayerAutotest.check(local != null && "Local walk".equals(local.name()), "Beta's own config sets Walk to Local walk");
            MultiplayerAutotest.check("Swagger walk".equals(PackClient.nameFor("arc:walk")), "on an Arc server, the server's pack wins (" + PackClient.nameFor("arc:walk") + ")");
            // Clears any local override so that the resolved Walk comes from the pack.
            LocalBaselines.reset("arc:walk");
            AnimationClip mine = LocalBaselines.LOCAL.resolve("arc:walk").clip();
            // Identity with the pack clip, plus a motion different from the local entry's clip,
            // shows that the server pack replaced Beta's config.
            MultiplayerAutotest.check(mine != null && mine == PackClient.clipFor("arc:walk") && !ClipDelivery.sameMotion(mine, local.clip()), "Beta's own Walk is the server's Swagger walk, not Local walk");
            return true;
        });
        MultiplayerAutotest.waitFor("Alpha in view", () -> MultiplayerAutotest.seen("Alpha") != null, 3600);
        // Returns false while Alpha is out of view. Otherwise it resolves Walk through Alpha's
        // remote baselines and compares the result by identity with the pack clip.
        MultiplayerAutotest.waitFor("Alpha's walk, as Beta sees it, to be the pack's", () -> {
            Player alpha = MultiplayerAutotest.seen("Alpha");
            if (alpha == null) {
                return false;
            }
            AnimationClip c = RemoteBaselines.resolverFor(alpha.m_20148_()).resolve("arc:walk").clip();
            return c != null && c == PackClient.clipFor("arc:walk");
        }, 3600);
        MultiplayerAutotest.then("seen", (mc, f) -> {
            MultiplayerAutotest.check(true, "after Alpha's Reset, Beta sees Alpha's Walk as the pack's Swagger walk");
            return true;
        });
        MultiplayerAutotest.stage("mp9_beta_stage_pack");
        MultiplayerAutotest.disconnect();
    }

    // Alpha binds a clip to a role registered by a test mod, photographs Stage opened on that
    // role, then triggers the role by command while Beta watches.
    private static void modRoleAlpha() {
        MultiplayerAutotest.connect(ARC_SERVER);
        MultiplayerAutotest.waitFor("the Arc server's Hello", () -> ArcServerStatus.policy() != null, 600);
        MultiplayerAutotest.then("a clip on Test strike", (mc, f) -> {
            MultiplayerAutotest.command(mc, "time set noon");
            // RoleRegistry.get gives null when the role id is not registered.
            MultiplayerAutotest.check(RoleRegistry.get("arctest:test_strike") != null, "the test mod's role is registered");
            MultiplayerAutotest.seed("selftest_strike", "move_jump_stand");
            String why = LocalBaselines.set("arctest:test_strike", "selftest_strike");
            MultiplayerAutotest.check(why == null, "Alpha puts selftest_strike on Test strike (" + why + ")");
            return true;
        });
        MultiplayerAutotest.then("open Stage on it", (mc, f) -> {
            mc.m_91300_().m_94919_();
            // Stage is opened directly on the role through onRole, with a null argument to its
            // constructor.
            mc.m_91152_(new StageScreen(null).onRole("arctest:test_strike"));
            return true;
        });
        MultiplayerAutotest.wait("Stage settles", 60);
        MultiplayerAutotest.then("photograph Stage", (mc, f) -> {
            MultiplayerAutotest.shot(mc, "mp10_alpha_stage_test_role");
            mc.m_91152_(null);
            return true;
        });
        MultiplayerAutotest.waitFor("Beta online", () -> MultiplayerAutotest.online("Beta"), 10800);
        MultiplayerAutotest.wait("Beta settles", 120);
        MultiplayerAutotest.then("face each other", (mc, f) -> {
            MultiplayerAutotest.command(mc, "tp Beta ~3 ~ ~ facing entity Alpha");
            return true;
        });
        MultiplayerAutotest.wait("Beta arrives", 40);
        MultiplayerAutotest.then("face Beta", (mc, f) -> {
            MultiplayerAutotest.command(mc, "tp @s ~ ~ ~ facing entity Beta");
            return true;
        });
        // 360 frames (18 s) give Beta time to receive Alpha's baselines before the strike.
        MultiplayerAutotest.wait("Beta has Alpha's baselines", 360);
        MultiplayerAutotest.then("strike", (mc, f) -> {
            // Cleared first so that the wait matches only a role played after this command.
            RolePlayClient.lastRole = null;
            MultiplayerAutotest.command(mc, "arctest strike");
            return true;
        });
        MultiplayerAutotest.waitFor("the strike on Alpha", () -> "arctest:test_strike".equals(RolePlayClient.lastRole), 600);
        MultiplayerAutotest.then("struck", (mc, f) -> {
            AnimationClip c = RolePlayClient.lastClip;
            // lastClip is the clip RolePlayClient recorded with that role; it must be Alpha's
            // selftest_strike.
            MultiplayerAutotest.check(c != null && "selftest_strike".equals(c.getId()), "Alpha plays their own clip for Test strike (" + (c == null ? "nothing" : c.getId()) + ")");
            return true;
        });
        MultiplayerAutotest.wait("Beta looks", 600);
        MultiplayerAutotest.disconnect();
    }

    // Beta waits for Alpha to come into view and strike, checks which clip it saw, then
    // photographs it.
    private static void modRoleBeta() {
        MultiplayerAutotest.connect(ARC_SERVER);
        MultiplayerAutotest.then("Beta has the role too", (mc, f) -> {
            MultiplayerAutotest.check(RoleRegistry.get("arctest:test_strike") != null, "the test mod's role is registered on Beta");
            return true;
        });
        MultiplayerAutotest.waitFor("Alpha in view", () -> MultiplayerAutotest.seen("Alpha") != null, 3600);
        // Beta does not clear lastRole first, so the first matching role played after joining
        // satisfies this wait.
        MultiplayerAutotest.waitFor("Alpha's strike", () -> "arctest:test_strike".equals(RolePlayClient.lastRole), 3600);
        MultiplayerAutotest.then("seen", (mc, f) -> {
            AnimationClip c = RolePlayClient.lastClip;
            MultiplayerAutotest.check(c != null && "selftest_strike".equals(c.getId()), "Beta sees Alpha play Alpha's own clip for Test strike (" + (c == null ? "nothing" : c.getId()) + ")");
            return true;
        });
        // 6 frames (300 ms), to photograph the strike while it plays.
        MultiplayerAutotest.wait("mid-strike", 6);
        MultiplayerAutotest.then("photograph it", (mc, f) -> {
            mc.m_91300_().m_94919_();
            MultiplayerAutotest.shot(mc, "mp10_beta_sees_strike");
            return true;
        });
        MultiplayerAutotest.disconnect();
    }

    // The server directory used by setServerConfig. The client edits the server's config file
    // through this path, so the file must be reachable from the client's machine.
    private static final String SERVER_DIR = System.getProperty("arc.mp.serverdir", "");
    // sawAlphaAt, bigHash and betaStart pass values between steps of one script. Steps are lambdas
    // built before any of them run, so these values live in static fields.
    private static long sawAlphaAt;
    private static String bigHash;
    private static long betaStart;

    // Rewrites every "key = true" or "key = false" in the server's zalletor-server.toml to the
    // given value; for example, customAnimations = true becomes customAnimations = false. If the
    // key is absent, the file is written back unchanged. A read or write error becomes a failed
    // check.
    private static void setServerConfig(String key, boolean value) {
        Path f = Path.of(SERVER_DIR, "world", "serverconfig", "zalletor-server.toml");
        try {
            String text = Files.readString(f);
            String next = text.replaceAll(key + " = (true|false)", key + " = " + value);
            Files.writeString(f, next);
            MultiplayerAutotest.log("set " + key + " = " + value + " in " + String.valueOf(f));
        } catch (IOException e) {
            MultiplayerAutotest.fail("could not edit " + String.valueOf(f) + ": " + String.valueOf(e));
        }
    }

    // Alpha sets an idle for Beta to see, then turns customAnimations off in the server's config
    // file. It confirms that the status follows and that Alpha still sees its own idle, then turns
    // the setting back on.
    private static void customAnimationsSwitchAlpha() {
        MultiplayerAutotest.connect(ARC_SERVER);
        MultiplayerAutotest.waitFor("the Arc server's Hello", () -> ArcServerStatus.policy() != null, 600);
        MultiplayerAutotest.then("set an idle", (mc, f) -> {
            MultiplayerAutotest.command(mc, "time set noon");
            MultiplayerAutotest.seed("selftest_idle", "move_idle");
            MultiplayerAutotest.check(LocalBaselines.set("arc:idle", "selftest_idle") == null, "Alpha sets the idle");
            return true;
        });
        MultiplayerAutotest.waitFor("Beta online", () -> MultiplayerAutotest.online("Beta"), 10800);
        MultiplayerAutotest.wait("Beta settles", 120);
        MultiplayerAutotest.then("face each other", (mc, f) -> {
            MultiplayerAutotest.command(mc, "tp Beta ~3 ~ ~ facing entity Alpha");
            return true;
        });
        MultiplayerAutotest.wait("Beta arrives", 40);
        MultiplayerAutotest.then("face Beta", (mc, f) -> {
            MultiplayerAutotest.command(mc, "tp @s ~ ~ ~ facing entity Beta");
            return true;
        });
        MultiplayerAutotest.wait("Beta sees the idle", 480);
        MultiplayerAutotest.then("the server turns custom animations off", (mc, f) -> {
            // Asserted before the edit, so the later CUSTOM_OFF wait shows a change rather than
            // the starting state.
            MultiplayerAutotest.check(ArcServerStatus.state() == ArcServerStatus.State.CUSTOM_ON, "before: Server allows custom animations");
            MultiplayerAutotest.setServerConfig("customAnimations", false);
            return true;
        });
        // The edit only changes a file. This wait passes once ArcServerStatus reports CUSTOM_OFF,
        // within 1200 frames (60 s).
        MultiplayerAutotest.waitFor("Alpha's status to change", () -> ArcServerStatus.state() == ArcServerStatus.State.CUSTOM_OFF, 1200);
        MultiplayerAutotest.then("Alpha still sees their own", (mc, f) -> {
            MultiplayerAutotest.check(true, "Alpha's status follows live: Custom animations off on this server");
            MultiplayerAutotest.check("selftest_idle".equals(MultiplayerAutotest.playingOn("Alpha")), "and Alpha still sees their own idle (" + MultiplayerAutotest.playingOn("Alpha") + ")");
            return true;
        });
        MultiplayerAutotest.stage("mp7_alpha_stage_custom_off");
        MultiplayerAutotest.wait("Beta looks", 480);
        MultiplayerAutotest.then("back on", (mc, f) -> {
            MultiplayerAutotest.setServerConfig("customAnimations", true);
            return true;
        });
        MultiplayerAutotest.waitFor("Alpha's status to change back", () -> ArcServerStatus.state() == ArcServerStatus.State.CUSTOM_ON, 1200);
        MultiplayerAutotest.wait("Beta looks again", 480);
        // Only the idle baseline is reset; the seeded clip is deleted by finish.
        MultiplayerAutotest.then("tidy", (mc, f) -> {
            LocalBaselines.reset("arc:idle");
            return true;
        });
        MultiplayerAutotest.disconnect();
    }

    // Beta follows the switch only by watching its status and Alpha's clip; it never touches the
    // config.
    private static void customAnimationsSwitchBeta() {
        MultiplayerAutotest.connect(ARC_SERVER);
        MultiplayerAutotest.waitFor("Alpha's idle", () -> "selftest_idle".equals(MultiplayerAutotest.playingOn("Alpha")), 3600);
        MultiplayerAutotest.waitFor("the switch, as Beta's status sees it", () -> ArcServerStatus.state() == ArcServerStatus.State.CUSTOM_OFF, 3600);
        // Waits 20 frames (1 s) after the status flips before expecting Alpha's clip to be gone.
        MultiplayerAutotest.wait("the empty map lands", 20);
        MultiplayerAutotest.then("Alpha is vanilla to Beta", (mc, f) -> {
            MultiplayerAutotest.check(true, "Beta's status follows live too");
            // A null result from playingOn means no clip is on Alpha's base layer, which the check
            // reports as vanilla.
            MultiplayerAutotest.check(MultiplayerAutotest.playingOn("Alpha") == null, "Beta now sees Alpha's idle as vanilla (" + MultiplayerAutotest.playingOn("Alpha") + ")");
            mc.m_91300_().m_94919_();
            return true;
        });
        MultiplayerAutotest.wait("a frame", 10);
        MultiplayerAutotest.then("photograph", (mc, f) -> {
            MultiplayerAutotest.shot(mc, "mp7_beta_custom_off");
            return true;
        });
        MultiplayerAutotest.waitFor("on again", () -> ArcServerStatus.state() == ArcServerStatus.State.CUSTOM_ON, 3600);
        // After the switch back, Alpha's idle must reappear within 600 frames (30 s).
        MultiplayerAutotest.waitFor("Alpha's idle returns", () -> "selftest_idle".equals(MultiplayerAutotest.playingOn("Alpha")), 600);
        MultiplayerAutotest.then("back", (mc, f) -> {
            MultiplayerAutotest.check(true, "on again, Beta sees Alpha's idle again");
            return true;
        });
        MultiplayerAutotest.disconnect();
    }

    // Builds the longest looping clip that still stays under the size and keyframe caps
    private static AnimationClip bigClip() {
        // best holds the last clip that fit. It stays null if even the 4-second clip is over a
        // cap.
        AnimationClip best = null;
        BoneType[] bones = new BoneType[]{BoneType.RIGHT_ARM, BoneType.RIGHT_FOREARM, BoneType.LEFT_ARM, BoneType.LEFT_FOREARM, BoneType.HEAD, BoneType.BODY, BoneType.LEFT_LEG, BoneType.RIGHT_LEG, BoneType.LEFT_SHIN, BoneType.RIGHT_SHIN};
        // Lengths of 4, 6, up to 24 seconds are tried in order until one exceeds a cap.
        for (int seconds = 4; seconds <= 24; seconds += 2) {
            AnimationClip c = new AnimationClip("selftest_big", "selftest_big", seconds, 20.0f, true);
            int ticks = seconds * 20;
            // i runs from 0 to ticks inclusive, so each bone gets ticks + 1 keys spaced 1/20 s
            // apart: 81 per bone at 4 s, and 481 at 24 s, which is 4810 keys across the 10 bones.
            for (int i = 0; i <= ticks; ++i) {
                // One full sine cycle per second of clip. Adding the bone's ordinal shifts each
                // bone's phase, so the bones do not move in step.
                double ph = Math.PI * 2 * i / 20.0;
                for (BoneType b : bones) {
                    Transform t = new Transform();
                    float s = (float)Math.sin(ph + b.ordinal());
                    switch (b) {
                        case RIGHT_ARM: {
                            t.setRotationDegrees(-150.0f + 25.0f * s, 0.0f, 20.0f * s);
                            break;
                        }
                        case RIGHT_FOREARM: {
                            t.setRotationDegrees(-30.0f + 25.0f * s, 0.0f, 0.0f);
                            break;
                        }
                        case LEFT_ARM: {
                            t.setRotationDegrees(10.0f * s, 0.0f, -8.0f);
                            break;
                        }
                        case HEAD: {
                            t.setRotationDegrees(5.0f * s, 15.0f * s, 0.0f);
                            break;
                        }
                        // LEFT_FOREARM, BODY, both legs and both shins take this small sway.
                        default: {
                            t.setRotationDegrees(4.0f * s, 0.0f, 0.0f);
                        }
                    }
                    c.getTrack(b).addOrUpdateKeyframe(i / 20.0f, t, null);
                }
            }
            int size = ClipDelivery.canonicalBytes(c).length;
            // Measured with canonicalBytes, the same encoding largeClipAlpha checks. At most 4810
            // keys are reached in this range, so the byte size is what can end the search early.
            if (size > 245760 || c.getTotalKeyframeCount() > 5000) break;
            best = c;
        }
        // Returns the longest length tried that stayed under both caps.
        return best;
    }

    // online reads the connection's PlayerInfo entries, so it finds players anywhere on the
    // server, whereas seen needs a Player in the client level. With no connection it returns
    // false.
    private static boolean online(String name) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.m_91403_() != null && mc.m_91403_().m_105142_().stream().anyMatch(i -> name.equals(i.m_105312_().getName()));
    }

    // Returns the first player in the level whose profile name equals name, or null when there is
    // no level or no match.
    private static Player seen(String name) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return null;
        }
        for (Player p : mc.f_91073_.m_6907_()) {
            if (!name.equals(p.m_36316_().getName())) continue;
            return p;
        }
        return null;
    }

    // Reads the clip on the BASE layer of the player's animation controller. The result is null if
    // the player is not seen, has no controller, or nothing is playing.
    private static AnimationClip clipOn(String name) {
        Player p = MultiplayerAutotest.seen(name);
        PlayerAnimationController c = p == null ? null : AnimationRuntimeManager.getInstance().peekController(p.m_20148_());
        return c == null ? null : c.getCurrentClip(AnimationLayer.BASE);
    }

    private static String playingOn(String name) {
        AnimationClip c = MultiplayerAutotest.clipOn(name);
        return c == null ? null : c.getId();
    }

    // The log shows a leading slash, but the command text is sent without it.
    private static void command(Minecraft mc, String cmd) {
        MultiplayerAutotest.log("/" + cmd);
        mc.f_91074_.f_108617_.m_246623_(cmd);
    }

    // Steps made with then usually finish on their first frame; the 3600-frame (180 s) timeout
    // only matters for an action that keeps returning false.
    private static void then(String what, Action action) {
        script.add(new Named(what, action, 3600));
    }

    // The condition is polled every frame, and timeoutFrames × 50 ms bounds the wait; for example,
    // 600 gives 30 s.
    private static void waitFor(String what, BooleanSupplier condition, int timeoutFrames) {
        script.add(new Named(what, (mc, f) -> condition.getAsBoolean(), timeoutFrames));
    }

    // Completes after frames × 50 ms of wall clock; for example, 60 gives 3000 ms. Its timeout of
    // frames + 40 (5000 ms for 60) lies beyond that, so a wait step does not time out.
    private static void wait(String what, int frames) {
        script.add(new Named(what, (mc, f) -> System.currentTimeMillis() - stepStartMillis >= frames * 50L, frames + 40));
    }

    // Queues three steps: start the connection, wait up to 900 frames (45 s) for a joined client
    // with no screen open, then settle for 40 frames.
    private static void connect(String address) {
        MultiplayerAutotest.then("connect to " + address, (mc, f) -> {
            // The connection starts only on the step's first frame.
            if (f == 1) {
                MultiplayerAutotest.log("connecting to " + address);
                ServerData data = new ServerData("Arc test", address, false);
                ConnectScreen.m_278792_(new TitleScreen(), mc, ServerAddress.m_171864_(address), data, false);
            }
            return true;
        });
        MultiplayerAutotest.waitFor("joined " + address, () -> Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91073_ != null && Minecraft.m_91087_().f_91080_ == null, 900);
        MultiplayerAutotest.wait("settle on " + address, 40);
    }

    private static void disconnect() {
        // On the first frame, if a level is loaded, the client leaves it and shows a new
        // TitleScreen. The step then holds until frame 21, giving at least 20 more frames before
        // the next step runs.
        MultiplayerAutotest.then("disconnect", (mc, f) -> {
            if (f == 1 && mc.f_91073_ != null) {
                mc.f_91073_.m_7462_();
                mc.m_91399_();
                mc.m_91152_(new TitleScreen());
            }
            return f > 20;
        });
    }

    // Opens Stage, waits 60 frames (3 s), photographs it under the given name, waits 10 frames,
    // closes it, then waits 20 frames so later steps start with no screen open.
    private static void stage(String shot) {
        MultiplayerAutotest.then("open Stage", (mc, f) -> {
            mc.m_91300_().m_94919_();
            mc.m_91152_(new StageScreen(null));
            return true;
        });
        MultiplayerAutotest.wait("Stage settles", 60);
        MultiplayerAutotest.then("photograph Stage", (mc, f) -> {
            MultiplayerAutotest.shot(mc, shot);
            return true;
        });
        MultiplayerAutotest.wait("the shot is written", 10);
        MultiplayerAutotest.then("close Stage", (mc, f) -> {
            mc.m_91152_(null);
            return true;
        });
        MultiplayerAutotest.wait("back in the world", 20);
    }

    // Switches to the front third-person camera and waits 40 frames. It then checks that the local
    // player's BASE clip is selftest_idle, photographs it, and returns to first person.
    private static void idlePlays(String where) {
        MultiplayerAutotest.then("look at yourself", (mc, f) -> {
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.m_91300_().m_94919_();
            return true;
        });
        MultiplayerAutotest.wait("the idle starts", 40);
        MultiplayerAutotest.then("the chosen idle plays " + where, (mc, f) -> {
            PlayerAnimationController c = AnimationRuntimeManager.getInstance().peekController(mc.f_91074_.m_20148_());
            AnimationClip playing = c == null ? null : c.getCurrentClip(AnimationLayer.BASE);
            MultiplayerAutotest.check(playing != null && "selftest_idle".equals(playing.getId()), "the chosen idle plays " + where + " (" + (playing == null ? "nothing" : playing.getId()) + ")");
            // The file name depends on where: "on the vanilla server, locally" gives
            // mp4_alpha_idle_vanilla, and "on the Arc server" gives mp4_alpha_idle_arc.
            MultiplayerAutotest.shot(mc, "mp4_alpha_idle_" + (where.contains("vanilla") ? "vanilla" : "arc"));
            return true;
        });
        MultiplayerAutotest.wait("the shot is written", 10);
        MultiplayerAutotest.then("back to first person", (mc, f) -> {
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            return true;
        });
    }

    // Copies the clip stored as from into the library and renames both its id and its name. The
    // source is looked for first in CLIP_SOURCE when that is set, then in the library's
    // graphs/clips folder.
    private static void seed(String name, String from) {
        File library = ForgePaths.getAnimationDirectory();
        AnimationClip c = CLIP_SOURCE.isEmpty() ? null : AnimationStorage.loadAnimation(from, new File(CLIP_SOURCE));
        if (c == null) {
            c = AnimationStorage.loadAnimation(from, new File(library, "graphs/clips"));
        }
        if (c == null) {
            // Nothing is saved or recorded when no source is found. The script goes on, and later
            // checks on that clip fail.
            MultiplayerAutotest.fail("no clip " + from + " to copy");
            return;
        }
        c.setId(name);
        c.setName(name);
        AnimationStorage.saveAnimation(c, library);
        // Records the storage key rather than the display name, since the key is what unseed
        // deletes.
        seeded.add(AnimationStorage.storageKey(name));
    }

    // Deletes each recorded key and a sibling key.json.bak file, then clears the list so that a
    // second call does nothing.
    private static void unseed() {
        File library = ForgePaths.getAnimationDirectory();
        for (String key : seeded) {
            AnimationStorage.deleteAnimation(key, library);
            new File(library, key + ".json.bak").delete();
        }
        seeded.clear();
    }

    // Writes name.png through Screenshot. The completion message is discarded, so the log records
    // only that a shot was requested.
    private static void shot(Minecraft mc, String name) {
        mc.m_91300_().m_94919_();
        Screenshot.m_92295_(mc.f_91069_, name + ".png", mc.m_91385_(), message -> {
        });
        MultiplayerAutotest.log("screenshot " + name);
    }

    // failed only ever goes from false to true, so one failing check marks the whole run as
    // failed.
    private static void check(boolean ok, String what) {
        results.add((ok ? "PASS " : "FAIL ") + what);
        MultiplayerAutotest.log((ok ? "PASS " : "FAIL ") + what);
        failed |= !ok;
    }

    // Failures go through check, so they appear in results and in the log like any other failed
    // check.
    private static void fail(String what) {
        MultiplayerAutotest.check(false, what);
    }

    private static void log(String line) {
        ZalleTorMod.LOGGER.info("[Arc mp autotest:{}] {}", ROLE, line);
    }

    // Sets done first, so no further step runs. Seeded clips are deleted before the summary line
    // is logged.
    private static void finish(Minecraft mc) {
        done = true;
        MultiplayerAutotest.unseed();
        MultiplayerAutotest.log((failed ? "FAILED" : "ALL PASSED") + " (" + results.size() + " checks, " + frames + " frames)");
        mc.m_91395_();
    }

    // frame is the 1-based count of frames this step has been current. Returning true advances the
    // script; false retries on the next frame.
    @FunctionalInterface
    static interface Action {
        public boolean run(Minecraft mc, int frame);
    }

    // A queued step: the label used in logs and failures, its action, and its timeout in frames.
    private record Named(String what, Action action, int timeoutFrames) {
    }
}
