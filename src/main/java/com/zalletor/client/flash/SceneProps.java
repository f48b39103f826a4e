package com.zalletor.client.flash;

import com.zalletor.core.flash.SceneFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A scene's props: client-side entities stood in the level at the position and
 * facing their scene entry records.
 */
public final class SceneProps
{
    /** The entity types the panel offers as props. */
    public static final List<String> TYPES = List.of(
            "minecraft:zombie", "minecraft:skeleton",
            "minecraft:husk", "minecraft:pillager", "minecraft:vindicator",
            "minecraft:villager", "minecraft:iron_golem", "minecraft:piglin",
            "minecraft:enderman", "minecraft:creeper", "minecraft:spider",
            "minecraft:wolf", "minecraft:horse", "minecraft:cow", "minecraft:pig",
            "minecraft:sheep", "minecraft:armor_stand");

    /** Prop entity ids, counting down from a negative start. */
    private static int nextId = -1342177280;
    /** The props currently alive, id -> the scene entry they render from. */
    private static final Map<Integer, SceneFile.Prop> STANDING = new LinkedHashMap<>();

    private SceneProps()
    {
    }

    public static boolean isProp(Entity entity)
    {
        // Props are recognised by entity id alone.
        return STANDING.containsKey(entity.m_19879_());
    }

    /** Spawn one prop at its recorded place and yaw. Null when there is no level or
     *  the game has no such type. */
    public static Entity stand(SceneFile.Prop prop)
    {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(prop.type));

        if (level == null || type == null)
        {
            return null;
        }

        Entity entity = type.m_20615_(level);

        if (entity == null)
        {
            return null;
        }

        // Ids count down from a large negative number, so every prop gets its own id, away from
        // the positive ids the game hands out.
        entity.m_20234_(nextId--);
        entity.m_20225_(true);
        entity.f_19794_ = true;
        // The entity is placed before joining the level, so its first frame is already in
        // position.
        place(entity, prop);
        level.m_104627_(entity.m_19879_(), entity);
        // The entity only counts as a prop once it is in the level.
        STANDING.put(entity.m_19879_(), prop);
        return entity;
    }

    /** Stand this entity exactly where the scene entry records it - position and
     *  facing together, current and previous values alike. */
    static void place(Entity entity, SceneFile.Prop prop)
    {
        entity.m_6034_(prop.x, prop.y, prop.z);
        // Previous positions equal the current ones, so rendering does not slide in from an old
        // spot.
        entity.f_19854_ = entity.f_19790_ = prop.x;
        entity.f_19855_ = entity.f_19791_ = prop.y;
        entity.f_19856_ = entity.f_19792_ = prop.z;
        entity.m_146922_(prop.yaw);
        entity.f_19859_ = prop.yaw;

        if (entity instanceof LivingEntity living)
        {
            // For living entities, body yaw follows the prop's yaw and head yaw follows headYaw.
            living.f_20883_ = living.f_20884_ = prop.yaw;
            living.f_20885_ = living.f_20886_ = prop.headYaw;
        }
    }

    public static void remove(Entity entity)
    {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The id is forgotten even when there is no level.
        STANDING.remove(entity.m_19879_());

        // Only entities not already removed are discarded from the level.
        if (level != null && !entity.m_213877_())
        {
            level.m_171642_(entity.m_19879_(), Entity.RemovalReason.DISCARDED);
        }
    }

    /** Every prop standing in the level right now, with its entry. */
    public static List<Map.Entry<Entity, SceneFile.Prop>> standing()
    {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        List<Map.Entry<Entity, SceneFile.Prop>> out = new ArrayList<>();

        if (level == null)
        {
            return out;
        }

        for (Map.Entry<Integer, SceneFile.Prop> e : STANDING.entrySet())
        {
            // Ids whose entity has left the level are skipped but stay in STANDING.
            Entity entity = level.m_6815_(e.getKey());

            if (entity != null)
            {
                out.add(Map.entry(entity, e.getValue()));
            }
        }

        return out;
    }

    static void clear()
    {
        // This only forgets the ids; no entity is removed from the level.
        STANDING.clear();
    }

    /** The registry path, as the panel labels it. */
    public static String label(String type)
    {
        // "minecraft:iron_golem" becomes "iron golem". A type with no colon is kept whole.
        int colon = type.indexOf(':');
        return (colon >= 0 ? type.substring(colon + 1) : type).replace('_', ' ');
    }
}
