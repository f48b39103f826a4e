// Stand-in for blaze3d's Lighting: lighting setup; nothing is lit here.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void m_166384_() { }
    public static void m_84930_() { }
}
