// Stand-in for Minecraft's PackType: client or server packs.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES, SERVER_DATA
}
