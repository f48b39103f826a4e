// Stand-in for Minecraft's PartDefinition: a part's cubes, pose and named children; bakes to a ModelPart tree.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    /** Adds a child, replacing one of the same name. */
    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.m_171557_(), pose);
        children.put(name, child);
        return child;
    }

    public PartDefinition m_171597_(String name) { return children.get(name); }

    /** Host-side: the baked part tree. */
    public ModelPart bake(int texWidth, int texHeight) {
        List<ModelPart.Cube> baked = new ArrayList<>();
        for (CubeDefinition c : cubes) baked.add(c.bake(texWidth, texHeight));
        Map<String, ModelPart> kids = new LinkedHashMap<>();
        children.forEach((name, child) -> kids.put(name, child.bake(texWidth, texHeight)));
        ModelPart part = new ModelPart(baked, kids);
        part.setInitialPose(pose);
        return part;
    }
}
