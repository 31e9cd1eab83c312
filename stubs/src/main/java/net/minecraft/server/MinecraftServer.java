// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the server: the three levels, the player list, the task queue and the tick counter.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer implements Executor {
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread serverThread = Thread.currentThread();
    private int runningTasks;
    private int tickCount;

    /** Host side: made on the thread that will run the server; holds overworld, the_nether and the_end. */
    public MinecraftServer() {
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return Collections.unmodifiableCollection(levels.values()); }

    public Set<ResourceKey<Level>> levelKeys() { return Collections.unmodifiableSet(levels.keySet()); }

    public PlayerList getPlayerList() { return playerList; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public int getTickCount() { return tickCount; }

    /** Host side: one tick passes: the tick counter and every level's game time go up by one. */
    public void tickTime() {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.setGameTime(level.getGameTime() + 1);
        }
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** As the game: on the server thread outside a queued task the task runs at once; otherwise it is queued. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread() && runningTasks == 0) {
            task.run();
        } else {
            tell(task);
        }
    }

    /** Queues the task for the next runAllTasks. */
    public synchronized void tell(Runnable task) { tasks.add(task); }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            task.run();
            done.complete(null);
        });
        return done;
    }

    /** Host side: runs queued tasks until none is left (start of each tick). */
    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (this) {
                task = tasks.poll();
            }
            if (task == null) {
                return;
            }
            runningTasks++;
            try {
                task.run();
            } finally {
                runningTasks--;
            }
        }
    }

    /** Host side: the queued tasks not run yet. */
    public synchronized Collection<Runnable> pendingTasks() { return java.util.List.copyOf(tasks); }
}
