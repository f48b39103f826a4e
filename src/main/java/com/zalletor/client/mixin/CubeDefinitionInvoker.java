package com.zalletor.client.mixin;

import java.util.Set;

import net.minecraft.client.model.geom.builders.CubeDefinition;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@link CubeDefinition}'s constructor
 * ({@code CubeDefinition(String, float, float, float, float, float, float,
 * float, float, CubeDeformation, boolean, float, float, Set)}) so cube
 * definitions can be created directly.
 */
@Mixin(CubeDefinition.class)
public interface CubeDefinitionInvoker {

    /**
     * Constructor invoker: must stay static, return CubeDefinition, and list parameters in the
     * constructor's exact order and types, or Mixin cannot bind it.
     */
    @Invoker("<init>")
    static CubeDefinition zalletor$create(
            String name,
            float texCoordU,
            float texCoordV,
            float originX,
            float originY,
            float originZ,
            float dimensionX,
            float dimensionY,
            float dimensionZ,
            CubeDeformation deformation,
            boolean mirror,
            float textureScaleU,
            float textureScaleV,
            Set<Direction> visibleFaces
    ) {
        // Reached only if the mixin was not applied.
        throw new AssertionError("Replaced by the mixin invoker at class-load time.");
    }
}
