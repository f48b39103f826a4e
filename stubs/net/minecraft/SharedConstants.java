// Stand-in for Minecraft's SharedConstants: the game version this stand-in plays (1.20.1) and its protocol number.
package net.minecraft;

public class SharedConstants {
    private static final WorldVersion VERSION = () -> "1.20.1";

    public static WorldVersion m_183709_() { return VERSION; }

    public static int m_136192_() { return 763; }
}
