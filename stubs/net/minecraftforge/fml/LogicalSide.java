// Stand-in for Forge's LogicalSide: which logical side (client or server thread) handles something.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER
}
