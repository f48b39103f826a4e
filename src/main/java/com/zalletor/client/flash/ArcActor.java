package com.zalletor.client.flash;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;

/**
 * A client-side player figure that takes its skin, model and equipment
 * from another player, the look. This class positions it and keeps it
 * from being pushed, picked or collided with.
 */
public final class ArcActor extends RemotePlayer implements SceneEntity {

    /** Negative so an actor id can never collide with a real entity's. */
    private static int nextId = -1095910144;

    private final AbstractClientPlayer look;
    private final float[] tint;

    public ArcActor(ClientLevel level, AbstractClientPlayer look) {
        this(level, look, null);
    }

    /**
     * An actor wearing the look's skin; a non-null {@code tint} marks it as
     * tinted.
     */
    public ArcActor(ClientLevel level, AbstractClientPlayer look, float[] tint) {
        // A random UUID gives each actor its own identity, while the name is copied from the
        // look's profile.
        super(level, new GameProfile(UUID.randomUUID(), look.m_36316_().getName()));
        this.look = look;
        this.tint = tint;
        // Each actor takes the next lower id, so actors created in one run never share an id.
        this.m_20234_(nextId--);
        this.f_19794_ = true;
        this.m_20225_(true);
        // Runs after tint is assigned, because wearLook checks tint to decide whether to copy
        // anything.
        wearLook();
    }

    public AbstractClientPlayer look() {
        return look;
    }

    /** Non-null for a tinted actor. */
    public float[] tint() {
        return tint;
    }

    /** Sets where the figure stands and faces, including the previous-tick
     *  fields so the move is not interpolated. */
    public void place(double x, double y, double z, float bodyYawDeg) {
        m_6034_(x, y, z);
        this.f_19790_ = x;
        this.f_19854_ = x;
        this.f_19791_ = y;
        this.f_19855_ = y;
        this.f_19792_ = z;
        this.f_19856_ = z;
        m_146922_(bodyYawDeg);
        this.f_19859_ = bodyYawDeg;
        this.f_20884_ = bodyYawDeg;
        this.f_20883_ = bodyYawDeg;
        this.f_20886_ = bodyYawDeg;
        this.f_20885_ = bodyYawDeg;
        m_146926_(0.0F);
        this.f_19860_ = 0.0F;
    }

    @Override
    public void m_8119_() {
        // Keep the equipment in step with the look every tick.
        wearLook();
        // Equipment is synced before the inherited m_8119_ runs, so that call already sees the
        // look's current items.
        super.m_8119_();
    }

    /**
     * Copies the look's equipment onto the actor, slot by slot, where it
     * differs. A tinted actor keeps its own.
     */
    private void wearLook() {
        // A tinted actor never copies equipment from the look, not even at construction.
        if (tint != null) {
            return;
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack want = look.m_6844_(slot);
            // Slots that already match are left alone, so an unchanged look causes no writes.
            if (!ItemStack.m_41728_(m_6844_(slot), want)) {
                m_8061_(slot, want.m_41777_());
            }
        }
    }

    // The figure shows the looked-at player: the same skin, the same
    // model variant, the same worn layers.

    @Override
    public ResourceLocation m_108560_() {
        return look.m_108560_();
    }

    @Override
    public String m_108564_() {
        return look.m_108564_();
    }

    @Override
    public boolean m_108559_() {
        return look.m_108559_();
    }

    // A tinted actor shows neither cape nor elytra.

    @Override
    public ResourceLocation m_108561_() {
        return look.m_108561_();
    }

    @Override
    public boolean m_108555_() {
        // Tint is checked first, so a tinted actor returns false without asking the look.
        return tint == null && look.m_108555_();
    }

    @Override
    public ResourceLocation m_108563_() {
        return look.m_108563_();
    }

    @Override
    public boolean m_108562_() {
        // Same rule as above: a tinted actor returns false no matter what the look reports.
        return tint == null && look.m_108562_();
    }

    @Override
    public boolean m_36170_(PlayerModelPart part) {
        return look.m_36170_(part);
    }

    @Override
    public HumanoidArm m_5737_() {
        return look.m_5737_();
    }

    protected void m_7594_() {
        // Always standing.
        m_20124_(Pose.STANDING);
    }

    public boolean m_6094_() {
        return false; // never pushed
    }

    protected void m_6138_() {
        // Pushes nothing.
    }

    public void m_7334_(Entity other) {
        // Is pushed by nothing.
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }
}
