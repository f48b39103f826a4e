// Stand-in for Forge's ForgeRegistries: the registries the mod looks things up in. The host registers
// its entity types (EntityType.BY_ID) into ENTITY_TYPES.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public class ForgeRegistries {
    public static final ForgeRegistry<EntityType<?>> ENTITY_TYPES =
            RegistryManager.ACTIVE.create(new ResourceLocation("minecraft", "entity_type"));

    static {
        EntityType.BY_ID.forEach(ENTITY_TYPES::register);
    }
}
