// Stand-in for Minecraft's LivingEntity: body and head rotations, swing state, equipment by slot, and lerp toward a target.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Concrete here, so entity types can build it directly; Minecraft's LivingEntity is abstract.
 */
public class LivingEntity extends Entity {
    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public boolean f_20911_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20913_;
    /** Host-side plain state. */
    public boolean fallFlying, usingItem;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot, lerpHeadYaw;
    private int lerpSteps, lerpHeadSteps;

    public LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public HumanoidArm m_5737_() { return mainArm; }

    public float m_6080_() { return f_20885_; }
    public void m_5616_(float headYaw) { f_20885_ = headYaw; }
    public void m_5618_(float bodyYaw) { f_20883_ = bodyYaw; }

    public boolean m_21255_() { return fallFlying; }
    public boolean m_6117_() { return usingItem; }
    public boolean m_5803_() { return sleeping; }

    /** Moves toward the given place and angles over {@code steps} ticks. */
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        lerpX = x; lerpY = y; lerpZ = z; lerpYRot = yRot; lerpXRot = xRot; lerpSteps = steps;
    }

    public void m_6541_(float headYaw, int steps) { lerpHeadYaw = headYaw; lerpHeadSteps = steps; }

    @Override public void m_8119_() {
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (lerpSteps > 0) {
            double k = 1.0 / lerpSteps;
            m_6034_(m_20185_() + (lerpX - m_20185_()) * k, m_20186_() + (lerpY - m_20186_()) * k, m_20189_() + (lerpZ - m_20189_()) * k);
            m_146922_(m_146908_() + net.minecraft.util.Mth.m_14177_(lerpYRot - m_146908_()) * (float) k);
            m_146926_(m_146909_() + (lerpXRot - m_146909_()) * (float) k);
            lerpSteps--;
        }
        if (lerpHeadSteps > 0) {
            f_20885_ += net.minecraft.util.Mth.m_14177_(lerpHeadYaw - f_20885_) / lerpHeadSteps;
            lerpHeadSteps--;
        }
        // A swing always ends after six ticks here; in Minecraft its length also depends on haste
        // and mining fatigue.
        if (f_20911_ && ++f_20913_ >= 6) { f_20913_ = 0; f_20911_ = false; }
        m_7594_();
    }
}
