// Stand-in for Minecraft's TelemetryEventSender: where telemetry would go; nothing is sent here.
package net.minecraft.client.telemetry;

public interface TelemetryEventSender {
    /** Sends nothing. */
    TelemetryEventSender f_260501_ = event -> { };

    void send(Object event);
}
