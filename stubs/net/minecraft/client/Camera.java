// Stand-in for Minecraft's Camera: position, angles and detached flag as plain state; each frame's setup (m_90575_)
// follows the viewing entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private boolean f_90560_;
    private Vec3 position = new Vec3(0, 0, 0);
    private float xRot, yRot;

    /** Places the camera at the entity's eyes, looking where it looks. */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirror, float partialTick) {
        // Unlike Minecraft, ignores mirror and never pulls a detached camera back.
        f_90560_ = detached;
        m_90572_(entity.m_146908_(), entity.m_146909_());
        Vec3 eye = entity.m_20299_(partialTick);
        m_90584_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
    }

    protected void m_90572_(float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; }

    protected void m_90584_(double x, double y, double z) { position = new Vec3(x, y, z); }

    public Vec3 m_90583_() { return position; }
    public float m_90589_() { return xRot; }
    public float m_90590_() { return yRot; }
    public boolean m_90594_() { return f_90560_; }
}
