// Stand-in for Minecraft's HumanoidArmorModel: the humanoid shape worn as armour.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

/**
 * The humanoid mesh, each box grown, worn as armour.
 */
public class HumanoidArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
    public HumanoidArmorModel(ModelPart root) { super(root); }

    public static MeshDefinition m_269566_(CubeDeformation grow) { return HumanoidModel.createMesh(grow); }
}
