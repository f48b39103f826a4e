// Stand-in for Minecraft's ComponentContents: what a component holds; text() renders it plainly.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
