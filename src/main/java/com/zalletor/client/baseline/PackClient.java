package com.zalletor.client.baseline;

import com.zalletor.ZalleTorMod;
import com.zalletor.client.delivery.ClientDelivery;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.baseline.PackDefaults;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.PlayerAnimationController;
import com.zalletor.network.BaselinePackets;

import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The pack's half of the client: the file to fall back on, and — on a server that speaks Arc — what
 * that server sent instead.
 *
 * <p>Two sources and one answer. If the server has delivered the pack, that is THE pack; the file on
 * this disk is not consulted at all. If it has not, the file is.
 */
@Mod.EventBusSubscriber(modid = "zalletor", value = Dist.CLIENT)
public final class PackClient {

 /** What the server sent; {@code null} means no server, or a server without the mod. */
 private static volatile Map<String, BaselinePackets.PackEntry> fromServer;

 private static PackDefaults.Loaded local;

 private PackClient() {}

 public static synchronized PackDefaults.Loaded local() {
 if (local == null) {
 // Read once per game session. Logging out does not reload it.
 local = PackDefaults.load(FMLPaths.CONFIGDIR.get().resolve("arc"));
 local.problems().forEach((role, why) ->
 ZalleTorMod.LOGGER.warn("[Arc] Pack default for {} skipped: {}", role, why));
 }
 return local;
 }

 /** The pack's clip for a role. */
 public static AnimationClip clipFor(String role) {
 // Read the volatile field once, so a logout between the check and the lookup cannot null it.
 Map<String, BaselinePackets.PackEntry> server = fromServer;
 if (server != null) {
 BaselinePackets.PackEntry e = server.get(role);
 // With a server pack, a role it lacks has no default, and the disk file is not used as a
 // fallback.
 return e == null ? null : ClientDelivery.cached(e.hash());
 }
 PackDefaults.Entry e = local().roles().get(role);
 return e == null ? null : e.clip();
 }

 /** The name to show in the editor for a role's pack default. */
 public static String nameFor(String role) {
 Map<String, BaselinePackets.PackEntry> server = fromServer;
 if (server != null) {
 BaselinePackets.PackEntry e = server.get(role);
 return e == null ? null : e.name();
 }
 PackDefaults.Entry e = local().roles().get(role);
 return e == null ? null : e.name();
 }

 /** Why a pack default this disk cannot use was skipped; {@code null} if it was not. */
 public static String problemFor(String role) {
 if (fromServer != null) {
 // Problems in the disk pack do not matter while the server's pack is in use.
 return null;
 }
 PackDefaults.Loaded p = local();
 String why = p.problems().get(role);
 // A problem under "*" applies to every role.
 return why != null ? why : p.problems().get("*");
 }

 /** The server sent its pack. Everything downstream re-reads, and bytes that were late arrive. */
 public static void onPack(BaselinePackets.PackDefaults packet) {
 fromServer = packet.roles();
 for (BaselinePackets.PackEntry e : packet.roles().values()) {
 // clipFor returns null for a hash that is not cached yet, so each arrival triggers another
 // rebind.
 ClientDelivery.whenAvailable(e.hash(), clip -> rebindAll());
 }
 rebindAll();
 }

 public static boolean fromServer() {
 return fromServer != null;
 }

 /** Let every player's controller re-answer "what clip is that?". */
 static void rebindAll() {
 AnimationRuntimeManager.getInstance().forEachController(PlayerAnimationController::rebindRoles);
 }

 @SubscribeEvent
 public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
 // From now on clipFor and nameFor answer from the disk pack again.
 fromServer = null;
 rebindAll();
 }
}
