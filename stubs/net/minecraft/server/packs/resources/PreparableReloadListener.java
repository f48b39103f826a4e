// Stand-in for Minecraft's PreparableReloadListener: anything the resource manager reloads.
package net.minecraft.server.packs.resources;

/**
 * No reload method here, unlike Minecraft's, which declares one.
 */
public interface PreparableReloadListener {
}
