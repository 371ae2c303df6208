// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): hand slots of a living entity.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND
}
