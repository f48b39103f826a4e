// Stand-in for Minecraft's Items: the items the mod names, kept by id.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Items {
    /** Host-side: every item by id, for the registry. */
    public static final Map<ResourceLocation, Item> BY_ID = new LinkedHashMap<>();

    public static final Item AIR = register("air");
    public static final Item f_42388_ = register("diamond_sword");
    public static final Item f_42740_ = register("shield");

    public static Item register(String name) {
        Item item = new Item(new ResourceLocation("minecraft", name));
        BY_ID.put(item.id, item);
        return item;
    }
}
