// Stand-in for Minecraft's WorldSessionTelemetryManager: a world session's telemetry; nothing is recorded here.
package net.minecraft.client.telemetry;

import java.time.Duration;

public class WorldSessionTelemetryManager {
    public WorldSessionTelemetryManager(TelemetryEventSender sender, boolean newWorld, Duration loadTime, String minigame) { }
}
