// Stand-in for Minecraft's EquipmentSlot: the equipment slots, hands then armour.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
