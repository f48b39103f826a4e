// Stand-in for Minecraft's Options: the client options the mod reads, as plain state.
package net.minecraft.client;

import net.minecraft.world.entity.HumanoidArm;

/**
 * Client options kept as plain fields with fixed defaults.
 */
public class Options {
    public boolean f_92062_;
    public boolean f_92126_ = true;
    public int renderDistance = 12;
    public CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<HumanoidArm> mainHand = new OptionInstance<>(HumanoidArm.RIGHT);

    public OptionInstance<Integer> m_231837_() { return fov; }
    public OptionInstance<HumanoidArm> m_232107_() { return mainHand; }
    public int m_193772_() { return renderDistance; }
    public void m_92157_(CameraType type) { cameraType = type; }
}
