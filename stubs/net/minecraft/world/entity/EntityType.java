// Stand-in for Minecraft's EntityType: a named entity kind that creates its entities; the known types are kept by id.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** Host-side: every type by id, for the registry. */
    public static final Map<ResourceLocation, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<LivingEntity> f_20501_ = register("zombie", LivingEntity::new);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new);
    public static final EntityType<Entity> PLAYER = register("player", (t, l) -> null);

    static {
        for (String mob : "skeleton husk pillager vindicator villager iron_golem piglin enderman creeper spider wolf horse cow pig sheep".split(" ")) {
            register(mob, LivingEntity::new);
        }
    }

    public final ResourceLocation id;
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(ResourceLocation id, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String name, BiFunction<EntityType<T>, Level, T> factory) {
        EntityType<T> type = new EntityType<>(new ResourceLocation("minecraft", name), factory);
        BY_ID.put(type.id, type);
        return type;
    }

    /** A new entity of this type in {@code level}, or null when it cannot be made. */
    public T m_20615_(Level level) { return factory.apply(this, level); }

    @Override public String toString() { return id.toString(); }
}
