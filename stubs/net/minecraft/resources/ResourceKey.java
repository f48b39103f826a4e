// Stand-in for Minecraft's ResourceKey: an id within a named registry.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
    /** Host-side: a key in {@code registry} ("minecraft:dimension"...). */
    public static <T> ResourceKey<T> of(String registry, String location) {
        return new ResourceKey<>(new ResourceLocation(registry), new ResourceLocation(location));
    }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
