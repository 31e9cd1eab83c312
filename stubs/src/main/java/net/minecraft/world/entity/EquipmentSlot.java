// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the hand and armour slots.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND("mainhand"), OFFHAND("offhand"), FEET("feet"), LEGS("legs"), CHEST("chest"), HEAD("head"), BODY("body");

    private final String name;

    EquipmentSlot(String name) { this.name = name; }

    public String getName() { return name; }

    public boolean isArmor() { return this == FEET || this == LEGS || this == CHEST || this == HEAD || this == BODY; }

    public static EquipmentSlot byName(String name) {
        for (EquipmentSlot slot : values()) if (slot.name.equals(name)) return slot;
        throw new IllegalArgumentException("Invalid slot '" + name + "'");
    }
}
