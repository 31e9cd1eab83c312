// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the sound categories.
package net.minecraft.sounds;

import java.util.Locale;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE;

    public String getName() { return name().toLowerCase(Locale.ROOT); }
}
