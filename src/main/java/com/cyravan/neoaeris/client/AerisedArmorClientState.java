/*
 * Tracks on the client whether the local player wears a full aerised set, and opens a 60-tick
 * window when the set becomes complete, during which the HUD shows a brief message. The state is
 * static, fed by onPlayerTick and cleared by reset.
 */
package com.cyravan.neoaeris.client;

import com.cyravan.neoaeris.atmosphere.AerisedArmorRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/** Client-side full-set tracking and brief equip message timer. */
public final class AerisedArmorClientState {
    public static final int BRIEF_MESSAGE_TICKS = 60;

    /**
     * -1 means no window; otherwise it is the last game tick on which the message shows.
     */
    private static long briefMessageUntilGameTime = -1L;
    private static boolean hadFullSet;

    private AerisedArmorClientState() {}

    public static void onPlayerTick(Player player) {
        boolean fullSet = AerisedArmorRegistry.hasFullSet(player);
        // Only the change from incomplete to full starts the window, so wearing the set does not
        // restart it. For example, if the set is completed at game time 1000, the window ends at
        // 1060.
        if (fullSet && !hadFullSet) {
            briefMessageUntilGameTime = player.level().getGameTime() + BRIEF_MESSAGE_TICKS;
        }
        if (!fullSet) {
            briefMessageUntilGameTime = -1L;
        }
        hadFullSet = fullSet;
    }

    public static void reset() {
        briefMessageUntilGameTime = -1L;
        hadFullSet = false;
    }

    public static boolean showsAerisedBriefMessage() {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // Re-checking the set here hides the message at once after a piece is removed, before the
        // next tick clears the timer.
        if (player == null || !AerisedArmorRegistry.hasFullSet(player)) {
            return false;
        }
        long gameTime = player.level().getGameTime();
        // The end is inclusive: the message shows at tick 1060 and not at 1061.
        return briefMessageUntilGameTime >= 0 && gameTime <= briefMessageUntilGameTime;
    }
}
