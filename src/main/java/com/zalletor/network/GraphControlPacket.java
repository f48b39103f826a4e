package com.zalletor.network;

import com.zalletor.client.flash.FlashRecorder;
import com.zalletor.core.graph.AnimationGraph;
import com.zalletor.core.runtime.AnimationLayer;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.PlayerAnimationController;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One wire op for the controller parts that are not clips: graphs, blackboard values, triggers,
 * forced states.
 *
 * <p>Names are bounded on the wire ({@value #MAX_NAME}) and resolved against the receiver's
 * registries — a name that does not resolve is dropped with a log line.</p>
 */
public class GraphControlPacket {

    /**
     * The same bound is passed to both the write and the read of the name, so the two can never
     * disagree about it.
     */
    private static final int MAX_NAME = 128;

    /**
     * Ops travel as their ordinal, so reordering or inserting constants changes what older packets
     * mean. Add new ones at the end only.
     */
    public enum Op {
        SET_GRAPH, SET_FLOAT, SET_BOOL, FIRE_TRIGGER, FORCE_STATE
    }

    private final UUID playerUUID;
    private final Op op;
    private final AnimationLayer layer;
    private final String name;
    private final float value;

    /**
     * @param name  target graph name, or null/empty to collapse the layer ({@code SET_GRAPH});
     *              the parameter name ({@code SET_FLOAT}/{@code SET_BOOL}/{@code FIRE_TRIGGER});
     *              the state name ({@code FORCE_STATE})
     * @param layer the target layer where one exists
     * @param value the float value for {@code SET_FLOAT}; non-zero as true for {@code SET_BOOL};
     *              &lt;0 means no explicit value for {@code FORCE_STATE}
     */
    public GraphControlPacket(UUID playerUUID, Op op, AnimationLayer layer, String name, float value) {
        this.playerUUID = playerUUID;
        this.op = op;
        this.layer = layer;
        // A null name is stored as empty so encode always has a string to write. Empty is also
        // what SET_GRAPH reads as "collapse the layer".
        this.name = name == null ? "" : name;
        this.value = value;
    }

    public GraphControlPacket(FriendlyByteBuf buf) {
        this.playerUUID = buf.m_130259_();
        // The op byte indexes the enum directly, so a byte outside the enum's range throws here
        // while decoding.
        this.op = Op.values()[buf.readByte()];
        this.layer = AnimationLayer.fromId(buf.readByte());
        this.name = buf.m_130136_(MAX_NAME);
        this.value = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(playerUUID);
        buf.writeByte(op.ordinal());
        // A null layer goes out as 0, so the receiver gets whatever fromId(0) gives, not null.
        buf.writeByte(layer == null ? 0 : layer.ordinal());
        buf.m_130072_(name, MAX_NAME);
        buf.writeFloat(value);
    }

    public static GraphControlPacket decode(FriendlyByteBuf buf) {
        return new GraphControlPacket(buf);
    }

    // ---- accessors ----

    public Op op() { return op; }

    public AnimationLayer layer() { return layer; }

    public String name() { return name; }

    public float value() { return value; }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The recorder sees the request before it is applied.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FlashRecorder.onArcRequest(this));
            applyHere();
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Apply on whichever side this lands.
     */
    public void applyHere() {
        AnimationRuntimeManager mgr = AnimationRuntimeManager.getInstance();
        PlayerAnimationController ctrl = mgr.getController(playerUUID);
        try {
            switch (op) {
                case SET_GRAPH -> {
                    // An empty name asks for no graph on purpose. Only a non-empty name that fails
                    // to resolve is an error.
                    AnimationGraph graph = name.isEmpty() ? null : mgr.graph(name);
                    if (!name.isEmpty() && graph == null) {
                        System.err.println("[Arc] GraphControlPacket: no graph \"" + name + "\" here");
                        return;
                    }
                    // The layer is set before it is released, so setGraph also sees the null.
                    ctrl.setGraph(layer, graph);
                    if (graph == null) ctrl.releaseGraph(layer);
                }
                case SET_FLOAT -> ctrl.setFloat(name, value);
                // Only exactly 0 is false. For example, 0.5 and -1 both set true.
                case SET_BOOL -> ctrl.setBool(name, value != 0f);
                case FIRE_TRIGGER -> ctrl.fireTrigger(name);
                // A negative value is sent as null, meaning no explicit value. Zero counts as an
                // explicit value.
                case FORCE_STATE -> ctrl.forceState(layer, name, value < 0 ? null : value);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            // A name or state the controller rejects is logged and dropped, not rethrown.
            System.err.println("[Arc] GraphControlPacket " + op + " " + name + ": " + e.getMessage());
        }
    }
}
