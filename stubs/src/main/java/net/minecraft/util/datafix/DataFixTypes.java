// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the data fixer category of saved data (no fixing happens here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL, PLAYER, CHUNK, SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_RAIDS
}
