// Stand-in for Minecraft's Entity: an entity as plain state (id, uuid, type, level, position, rotations, flags); tick keeps the old values.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextEntityId = 1;

    private final EntityType<?> type;
    protected Level level;
    private int id = nextEntityId++;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    public double f_19854_, f_19855_, f_19856_;
    public double f_19790_, f_19791_, f_19792_;
    public float f_19859_, f_19860_;
    public int f_19797_;
    public boolean f_19794_;
    /** Host-side plain state. */
    public boolean noGravity, onGround, removed, passenger, crouching, sprinting, swimming, sleeping;
    public float width = 0.6F, height = 1.8F;
    public Component customName;
    public final List<Entity> passengers = new ArrayList<>();
    private final SynchedEntityData entityData = new SynchedEntityData();
    public Pose pose = Pose.STANDING;
    /** Host-side: the sprint dust this entity has kicked up, one puff a tick (particles are not drawn here). */
    public int sprintDust;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    /** Host-side. */
    public void setUuid(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }

    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }

    public void m_6034_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    public ChunkPos m_146902_() { return new ChunkPos(m_20183_()); }

    public float m_20192_() { return height * 0.85F; }
    public float m_20206_() { return height; }

    public Vec3 m_20299_(float partial) {
        return new Vec3(f_19854_ + (x - f_19854_) * partial, f_19855_ + (y - f_19855_) * partial + m_20192_(),
            f_19856_ + (z - f_19856_) * partial);
    }

    public AABB m_20191_() { return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2); }

    public float m_20270_(Entity other) {
        double dx = other.x - x, dy = other.y - y, dz = other.z - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public float m_146908_() { return yRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public float m_146909_() { return xRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }

    public void m_20225_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_213877_() { return removed; }
    public List<Entity> m_20197_() { return passengers; }
    public boolean m_20159_() { return passenger; }
    public boolean m_6047_() { return crouching; }
    public boolean m_20142_() { return sprinting; }
    /** Host-side: sets the sprint, kept in the entity's data too (as value 0), which is synced to the clients. */
    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
        // Stores a plain boolean as value 0, unlike Minecraft, which sets bit 3 of the
        // shared-flags byte there.
        entityData.set(0, sprinting);
    }
    public boolean m_6069_() { return swimming; }
    public void m_20124_(Pose pose) { this.pose = pose; }

    public Component m_7770_() { return customName; }
    public boolean m_8077_() { return customName != null; }

    public SynchedEntityData m_20088_() { return entityData; }

    public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }

    /** Whether a tick kicks up sprint dust: sprinting, not crouching. */
    public boolean m_5843_() { return sprinting && !crouching; }

    /** One game tick: the current position and angles become the old ones; a sprint kicks up dust. */
    public void m_8119_() {
        f_19790_ = f_19854_ = x;
        f_19791_ = f_19855_ = y;
        f_19792_ = f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
        // This dust check looks only at sprinting and crouching; Minecraft's also rules out water,
        // lava, spectators and dead entities.
        if (m_5843_()) sprintDust++;
    }

    /** Host-side: the entity leaves its level. */
    public void setRemoved(RemovalReason reason) { removed = true; }

    /** Updates the pose each tick; nothing changes it here. */
    protected void m_7594_() { }

    public enum RemovalReason { KILLED, DISCARDED }
}
