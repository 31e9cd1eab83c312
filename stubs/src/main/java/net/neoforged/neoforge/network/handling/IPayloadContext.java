// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: what a payload handler gets with its payload.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving client's player, or on the server the player who sent the payload. */
    Player player();

    /** Runs the work on the main thread of the receiving side after the handler returns. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
