// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: events about a whole level.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelEvent extends Event {
    private final Level level;

    protected LevelEvent(Level level) { this.level = level; }

    public Level getLevel() { return level; }

    /** The level has been loaded (server start). */
    public static class Load extends LevelEvent {
        public Load(Level level) { super(level); }
    }

    /** The level is being unloaded (server stop). */
    public static class Unload extends LevelEvent {
        public Unload(Level level) { super(level); }
    }
}
