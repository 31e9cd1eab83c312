// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: the console host: loads the mod as the loader does and plays it by typed commands.
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DrawLog;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Reads one command a line and prints what the game shows. Tests drive it in-process:
 * {@code new ConsoleHost(dir).start()}, {@code run("...")}, {@code stop()}, output through {@link HostOutput#sink}.
 * The mod is loaded once per JVM (registries, payload types and bus listeners are global, as in the game);
 * a later start in the same JVM reuses it and builds a new server whose levels are read back from disk.
 */
public final class ConsoleHost {
    /** The loaded mods (each with its mod bus) by mod id; filled by the first start in this JVM. */
    private static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    private static final UUID PLAYER_ID = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));

    private final Path runDir;
    private MinecraftServer server;
    private CommandDispatcher<CommandSourceStack> dispatcher;
    private ServerPlayer player;
    private boolean running;

    static {
        // The event bus logs through log4j-api, which has no backend here: its simple logger, without the warning.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    public ConsoleHost(Path runDir) { this.runDir = runDir.toAbsolutePath().normalize(); }

    public static void main(String[] args) throws Exception {
        ConsoleHost host = new ConsoleHost(Path.of(args.length > 0 ? args[0] : "run"));
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; host.running && (line = in.readLine()) != null; ) {
            if (!line.isBlank()) HostOutput.println("> " + line.trim());
            host.run(line);
        }
        if (host.running) host.stop();
        System.exit(0); // the mod's config watcher thread may still run
    }

    public MinecraftServer server() { return server; }

    public ServerPlayer player() { return player; }

    public boolean isRunning() { return running; }

    // ---- start-up, as the loader and the integrated server do it ----

    public void start() throws Exception {
        FMLPaths.setGameDir(runDir);
        if (MODS.isEmpty()) loadMods();
        server = new MinecraftServer();
        for (ServerLevel level : server.getAllLevels()) load(level);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        for (ServerLevel level : server.getAllLevels()) level.loadFreshBlockEntities();
        join(server.overworld(), new Vec3(0, 64, 0), null);
        running = true;
    }

    private static void loadMods() throws Exception {
        ClassLoader loader = ConsoleHost.class.getClassLoader();
        URL toml = loader.getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
        List<String> ids = new ArrayList<>();
        try (var reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
            for (Config mod : TomlFormat.instance().createParser().parse(reader).<List<Config>>get("mods")) ids.add(mod.get("modId"));
        }
        for (String id : ids) MODS.put(id, new ModContainer(id, BusBuilder.builder().markerType(IModBusEvent.class).build()));
        List<Class<?>> classes = modClasses(toml.toURI(), loader);
        // Constructed common first, then client-only ones (this host is a client with its own server).
        classes.sort(Comparator.comparing(c -> c.isAnnotationPresent(Mod.class) && !List.of(c.getAnnotation(Mod.class).dist()).contains(Dist.DEDICATED_SERVER)));
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod == null || !ids.contains(mod.value()) || !List.of(mod.dist()).contains(Dist.CLIENT)) continue;
            ModContainer container = MODS.get(mod.value());
            Map<Class<?>, Object> offered = Map.of(IEventBus.class, container.getEventBus(), ModContainer.class, container, Dist.class, Dist.CLIENT);
            Constructor<?> ctor = Arrays.stream(c.getConstructors()).filter(k -> offered.keySet().containsAll(List.of(k.getParameterTypes())))
                    .max(Comparator.comparingInt(Constructor::getParameterCount))
                    .orElseThrow(() -> new IllegalStateException(c.getName() + " has no constructor taking (IEventBus, ModContainer, Dist)"));
            try {
                ctor.newInstance(Arrays.stream(ctor.getParameterTypes()).map(offered::get).toArray());
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception x ? x : e;
            }
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            String id = sub == null || sub.modid().isEmpty() ? ids.getFirst() : sub.modid();
            if (sub == null || !ids.contains(id) || !List.of(sub.value()).contains(Dist.CLIENT)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? MODS.get(id).getEventBus() : NeoForge.EVENT_BUS).register(c);
        }
        Items.bootstrap();
        EntityType.bootstrap();
        MobEffects.bootstrap();
        for (var key : RegisterEvent.firingOrder()) postMod(new RegisterEvent(key, BuiltInRegistries.byKey(key)));
        postMod(new RegisterCapabilitiesEvent());
        postMod(new RegisterPayloadHandlersEvent());
        postMod(new FMLCommonSetupEvent());
        postMod(new FMLClientSetupEvent());
        postMod(new EntityRenderersEvent.RegisterRenderers());
        postMod(new ModelEvent.RegisterAdditional());
    }

    /** The classes next to META-INF/neoforge.mods.toml (a classes directory or a jar), loaded without initialising them. */
    private static List<Class<?>> modClasses(URI toml, ClassLoader loader) throws IOException {
        if (toml.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(toml, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
            }
        }
        Path root = Path.of(toml).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "");
                try {
                    classes.add(Class.forName(name, false, loader));
                } catch (Throwable ignored) { // module-info, or a class whose dependencies are absent
                }
            }
        }
        classes.sort(Comparator.comparing(Class::getName));
        return classes;
    }

    private static void postMod(Event event) {
        for (ModContainer mod : MODS.values()) mod.getEventBus().post(event);
        if (event instanceof ParallelDispatchEvent setup) setup.runEnqueuedWork();
    }

    /** The player joins at pos; a reconnect (old given) carries over what the old player had. */
    private void join(ServerLevel level, Vec3 pos, ServerPlayer old) {
        spawn(level, pos, old, true);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        HostOutput.println("Player joined the game");
    }

    private void spawn(ServerLevel level, Vec3 pos, ServerPlayer old, boolean keepItems) {
        player = new ServerPlayer(level, "Player");
        player.setUUID(PLAYER_ID);
        player.setPermissionLevel(4);
        player.setPos(pos.x, pos.y, pos.z);
        if (old != null) {
            player.setYRot(old.getYRot());
            player.setGameMode(old.getGameMode());
            if (keepItems) {
                player.setHealth(old.getHealth());
                for (EquipmentSlot slot : EquipmentSlot.values()) player.setItemSlot(slot, old.getItemBySlot(slot).copy());
            }
        }
        server.getPlayerList().addPlayer(player);
        level.addFreshEntity(player);
        NetworkRegistry.serverPlayerOfClient = () -> player;
        Minecraft mc = Minecraft.getInstance();
        mc.level = level.createClientView();
        mc.player = new LocalPlayer(mc.level, "Player");
        mc.player.syncFrom(player);
    }

    /** A dead player clicks "Respawn": a new player at the world spawn, without what the old one carried. */
    private void respawn() {
        ServerPlayer old = player;
        server.getPlayerList().removePlayer(old);
        old.level().removeEntity(old);
        // Respawn is always at 0 64 0 in the overworld here; the game uses the player's respawn
        // point, or the world spawn when there is none.
        spawn(server.overworld(), new Vec3(0, 64, 0), old, false);
        HostOutput.println("Player respawned in minecraft:overworld at 0 64 0");
    }

    private void leave() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(Minecraft.getInstance().player));
        server.getPlayerList().removePlayer(player);
        player.level().removeEntity(player);
        NetworkRegistry.serverPlayerOfClient = () -> null;
        Minecraft.getInstance().player = null;
        Minecraft.getInstance().level = null;
        HostOutput.println("Player left the game");
    }

    public void stop() throws IOException {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        leave();
        save();
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        running = false;
        HostOutput.println("Server stopped");
    }

    // ---- the game tick ----

    public void tick() {
        server.tickTime();
        server.runAllTasks();
        for (ServerLevel level : server.getAllLevels()) level.tickBlockEntities();
        for (ServerLevel level : server.getAllLevels()) {
            // Only living entities that are alive are ticked here; the game also ticks non-living
            // entities such as items and projectiles.
            for (Entity e : List.copyOf(level.entities())) {
                if (e.isRemoved()) {
                    level.removeEntity(e);
                } else if (e instanceof LivingEntity living && living.isAlive()) {
                    living.tick();
                    NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(living));
                }
            }
        }
        LocalPlayer local = Minecraft.getInstance().player;
        if (player != null && local != null) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            local.syncFrom(player);
            local.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(local));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        NetworkRegistry.drain();
        // Death leads straight to a respawn at the end of the same tick; in the game the player
        // stays dead until the respawn button is clicked.
        if (player != null && player.isDeadOrDying()) respawn();
    }

    // ---- commands ----

    /** Runs one command line ('#' starts a comment); errors are printed, never thrown. */
    public void run(String line) {
        int hash = line.indexOf('#');
        String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
        if (text.isEmpty() || !running) return;
        try {
            command(text, text.split("\\s+"));
        } catch (CommandSyntaxException e) {
            HostOutput.println("[failure] " + e.getMessage());
        } catch (Exception | LinkageError e) {
            HostOutput.println("[error] " + e);
            for (Throwable c = e.getCause(); c != null; c = c.getCause()) HostOutput.println("[error]   caused by " + c);
        }
        if (running && Minecraft.getInstance().player != null) Minecraft.getInstance().player.syncFrom(player);
    }

    private void command(String text, String[] a) throws Exception {
        ServerLevel level = player.serverLevel();
        switch (a[0]) {
            case "tick" -> {
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) tick();
            }
            case "tp" -> {
                ServerLevel to = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(a[1])));
                if (to == null) throw new IllegalArgumentException("Unknown dimension " + a[1]);
                // Moving between dimensions here posts no event, whereas NeoForge posts
                // PlayerChangedDimensionEvent when a player changes dimension.
                if (to != level) {
                    level.removeEntity(player);
                    player.setLevel(to);
                    to.addFreshEntity(player);
                    Minecraft.getInstance().level = to.createClientView();
                    Minecraft.getInstance().player.setLevel(Minecraft.getInstance().level);
                }
                player.setPos(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                HostOutput.println("[feedback] Teleported Player to " + to.dimension().location() + " " + a[2] + " " + a[3] + " " + a[4]);
            }
            case "face" -> player.setYRot(Direction.byName(a[1]).toYRot());
            case "gamemode" -> player.setGameMode(Player.GameMode.valueOf(a[1].toUpperCase(Locale.ROOT)));
            case "op" -> player.setPermissionLevel(Integer.parseInt(a[1])); // as ops.json: the player's permission level
            case "setblock" -> HostOutput.println(level.setBlock(pos(a, 1), parseState(a[4]), Block.UPDATE_ALL)
                    ? "[feedback] Changed the block at " + a[1] + ", " + a[2] + ", " + a[3] : "[failure] Could not set the block");
            case "fill" -> fill(level, pos(a, 1), pos(a, 4), parseState(a[7]), a.length > 8 && a[8].equals("hollow"));
            case "place" -> {
                BlockPos pos = pos(a, 1);
                if (!(item(a[4]) instanceof BlockItem blockItem)) throw new IllegalArgumentException(a[4] + " is not a block item");
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
                // Placement uses a fresh one-item stack, so the held stack is neither needed nor
                // shrunk, unlike the game, which places from the held stack and uses it up outside
                // creative.
                BlockPlaceContext context = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, new ItemStack(blockItem), hit);
                if (!context.getClickedPos().equals(pos)) throw new IllegalArgumentException(level.getBlockState(pos) + " is in the way");
                HostOutput.println("place " + blockItem.place(context));
            }
            case "break" -> breakBlock(level, pos(a, 1));
            case "hold" -> player.setItemInHand(a.length > 2 && a[2].equals("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, stack(a[1]));
            case "wear" -> player.setItemSlot(EquipmentSlot.byName(a[1]), stack(a[2]));
            case "use" -> use(level, pos(a, 1));
            case "scroll" -> {
                Screen.setShiftDown(a.length > 1 && a[1].equals("shift"));
                boolean cancelled = NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, -1, 0, 0)).isCanceled();
                Screen.setShiftDown(false);
                HostOutput.println(cancelled ? "scroll taken by the mod" : "scroll changes the hotbar slot");
            }
            case "summon" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(a[1]));
                Entity e = type == null ? null : type.create(level);
                if (e == null) throw new IllegalArgumentException("Cannot summon " + a[1]);
                e.setPos(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                level.addFreshEntity(e);
                HostOutput.println("[feedback] Summoned new " + e.getName().getString() + " (id " + e.getId() + ")");
            }
            case "pump" -> {
                IFluidHandler h = level.getCapability(Capabilities.FluidHandler.BLOCK, pos(a, 1), Direction.byName(a[4]));
                HostOutput.println(h == null ? "no fluid handler on side " + a[4]
                        : "filled " + h.fill(new FluidStack(Fluids.WATER, Integer.parseInt(a[5])), IFluidHandler.FluidAction.EXECUTE) + " mB");
            }
            case "charge" -> {
                IEnergyStorage h = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos(a, 1), Direction.byName(a[4]));
                HostOutput.println(h == null ? "no energy storage on side " + a[4] : "received " + h.receiveEnergy(Integer.parseInt(a[5]), false) + " FE");
            }
            case "explode" -> {
                Vec3 at = Vec3.atCenterOf(pos(a, 1));
                Explosion explosion = new Explosion(level, null, at.x, at.y, at.z, a.length > 4 ? Float.parseFloat(a[4]) : 4.0F); // TNT: 4
                explosion.explode();
                explosion.finalizeExplosion();
                HostOutput.println("explosion broke " + explosion.getToBlow().size() + " blocks");
            }
            case "console" -> dispatcher.execute(text.substring(a[0].length()).trim(), CommandSourceStack.console(server.overworld()));
            case "hud" -> {
                DrawLog.clear();
                NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics()));
                printDrawn();
            }
            case "render" -> render();
            case "tooltip" -> {
                Item item = item(a[1]);
                ItemStack stack = Minecraft.getInstance().player.getMainHandItem().is(item) ? Minecraft.getInstance().player.getMainHandItem() : new ItemStack(item);
                for (Component c : stack.getTooltipLines(Item.TooltipContext.of(Minecraft.getInstance().level), Minecraft.getInstance().player, TooltipFlag.NORMAL)) {
                    HostOutput.println("[tooltip] " + c.getString());
                }
            }
            case "tab" -> {
                for (var e : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
                    if (!MODS.containsKey(e.getKey().getNamespace())) continue;
                    HostOutput.println("[tab] " + e.getKey() + " \"" + e.getValue().getDisplayName().getString() + "\"");
                    for (ItemStack s : e.getValue().getDisplayItems(new CreativeModeTab.ItemDisplayParameters(true))) HostOutput.println("[tab]   " + s.getItem());
                }
            }
            case "look" -> {
                BlockPos pos = pos(a, 1);
                BlockEntity be = level.getBlockEntity(pos);
                HostOutput.println("[look] " + level.getBlockState(pos) + (be == null ? "" : " " + be.saveWithFullMetadata(level.registryAccess())));
            }
            case "player" -> {
                HostOutput.println(String.format(Locale.ROOT, "[player] %s %.2f %.2f %.2f facing %s %s health %.1f/%.1f",
                        level.dimension().location(), player.getX(), player.getY(), player.getZ(), player.getDirection().getName(),
                        player.getGameMode().name().toLowerCase(Locale.ROOT), player.getHealth(), player.getMaxHealth()));
                player.getActiveEffects().forEach(e -> HostOutput.println("[player] effect " + e));
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    if (!player.getItemBySlot(slot).isEmpty()) HostOutput.println("[player] " + slot.getName() + " " + player.getItemBySlot(slot));
                }
            }
            case "logout" -> {
                ServerPlayer old = player;
                leave();
                // A reconnect here carries over only the position, rotation, game mode, health and
                // equipment slots of the old object; the game reloads the saved player, so active
                // effects also return.
                join(old.serverLevel(), old.position(), old);
            }
            case "save" -> save();
            case "stop" -> stop();
            default -> {
                if (!a[0].startsWith("/")) throw new IllegalArgumentException("Unknown command " + a[0]);
                dispatcher.execute(text, player.createCommandSourceStack());
            }
        }
    }

    /** As the vanilla fill: every block set without neighbour updates, then the updates for each changed block. */
    private static void fill(ServerLevel level, BlockPos a, BlockPos b, BlockState state, boolean hollow) {
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        long volume = (long) (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1);
        if (volume > 32768) throw new IllegalArgumentException("Too many blocks in the specified area (maximum 32768, specified " + volume + ")");
        List<BlockPos> changed = new ArrayList<>();
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    boolean edge = x == min.getX() || x == max.getX() || y == min.getY() || y == max.getY() || z == min.getZ() || z == max.getZ();
                    BlockPos pos = new BlockPos(x, y, z);
                    if (level.setBlock(pos, hollow && !edge ? Blocks.AIR.defaultBlockState() : state, Block.UPDATE_CLIENTS)) changed.add(pos);
                }
            }
        }
        for (BlockPos pos : changed) level.blockUpdated(pos, level.getBlockState(pos).getBlock());
        HostOutput.println(changed.isEmpty() ? "[failure] No blocks were filled" : "[feedback] Successfully filled " + changed.size() + " block(s)");
    }

    /** As the game's block breaking by a player: BreakEvent, playerWillDestroy, removal. */
    private void breakBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            HostOutput.println("nothing to break");
        } else if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            HostOutput.println("break cancelled");
        } else {
            state.getBlock().playerWillDestroy(level, pos, state, player);
            // The game replaces the block with its fluid, such as water for a waterlogged block,
            // then calls destroy and, outside creative, playerDestroy, which drops loot; here the
            // block just becomes air.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_IMMEDIATE);
            HostOutput.println("broke " + state);
        }
    }

    /** A right-click on the top of the block with the main hand: RightClickBlock, the block's use, then the item's useOn. */
    private void use(ServerLevel level, BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit));
        if (event.isCanceled()) {
            HostOutput.println("use cancelled: " + event.getCancellationResult());
            return;
        }
        // The game first tries the block's useItemOn with the held item and only then
        // useWithoutItem; here useItemOn is skipped, and the event's use-block and use-item
        // results are not read.
        InteractionResult result = level.getBlockState(pos).useWithoutItem(level, player, hit);
        ItemStack stack = player.getMainHandItem();
        if (!result.consumesAction() && !stack.isEmpty()) result = stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        HostOutput.println("use " + result);
    }

    private void render() {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = new Camera();
        camera.setPosition(new Vec3(player.getX(), player.getEyeY(), player.getZ()));
        // Block entities are picked by a 64-block radius around the eye here; the game culls by
        // render distance, the view frustum and each renderer's own view distance.
        List<BlockEntity> near = mc.level.blockEntities().values().stream()
                .filter(be -> Vec3.atCenterOf(be.getBlockPos()).distanceToSqr(camera.getPosition()) < 64 * 64).toList();
        DrawLog.clear();
        mc.levelRenderer.renderLevel(camera, 0.0F, near);
        printDrawn();
    }

    private static void printDrawn() {
        List<String> lines = DrawLog.drain();
        if (lines.isEmpty()) HostOutput.println("(nothing drawn)");
        lines.forEach(HostOutput::println);
    }

    // ---- parsing ----

    private static BlockPos pos(String[] a, int i) {
        // Only plain integers are read: the relative ~ and local ^ coordinates of game commands
        // fail here with a NumberFormatException.
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == null) throw new IllegalArgumentException("Unknown item " + id);
        return item;
    }

    private static ItemStack stack(String id) { return id.equals("empty") ? ItemStack.EMPTY : new ItemStack(item(id)); }

    /** "ns:id[prop=value,...]"; the id goes through the block registry, so legacy aliases resolve. */
    public static BlockState parseState(String text) {
        int open = text.indexOf('[');
        ResourceLocation id = ResourceLocation.parse(open < 0 ? text : text.substring(0, open));
        Block block = BuiltInRegistries.BLOCK.get(id);
        if (block == null) throw new IllegalArgumentException("Unknown block " + id);
        BlockState state = block.defaultBlockState();
        if (open >= 0) {
            for (String pair : text.substring(open + 1, text.lastIndexOf(']')).split(",")) {
                if (pair.isBlank()) continue;
                String[] kv = pair.split("=", 2);
                Property<?> property = block.getStateDefinition().getProperty(kv[0].trim());
                if (property == null || kv.length < 2) throw new IllegalArgumentException(id + " has no property " + pair);
                state = with(state, property, kv[1].trim());
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value)
                .orElseThrow(() -> new IllegalArgumentException("Bad value " + value + " for " + property.getName())));
    }

    // ---- saving: world/<namespace>/<dimension>/blocks.txt ("x y z state" lines) and level.dat (NBT) ----

    private Path levelDir(Level level) {
        ResourceLocation id = level.dimension().location();
        return runDir.resolve("world").resolve(id.getNamespace()).resolve(id.getPath());
    }

    public void save() throws IOException {
        for (ServerLevel level : server.getAllLevels()) {
            Path dir = levelDir(level);
            Files.createDirectories(dir);
            List<String> lines = new ArrayList<>();
            level.blocks().forEach((p, s) -> lines.add(p.getX() + " " + p.getY() + " " + p.getZ() + " " + s));
            lines.sort(null);
            Files.write(dir.resolve("blocks.txt"), lines);
            CompoundTag root = new CompoundTag();
            root.putLong("Time", level.getGameTime());
            ListTag blockEntities = new ListTag();
            level.blockEntities().values().forEach(be -> blockEntities.add(be.saveWithFullMetadata(level.registryAccess())));
            root.put("BlockEntities", blockEntities);
            CompoundTag data = new CompoundTag();
            level.getDataStorage().saveAll().forEach(data::put);
            root.put("Data", data);
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(dir.resolve("level.dat")))) {
                root.write(out);
            }
        }
        HostOutput.println("Saved the game");
    }

    private void load(ServerLevel level) throws IOException {
        Path dir = levelDir(level);
        if (Files.exists(dir.resolve("blocks.txt"))) {
            for (String line : Files.readAllLines(dir.resolve("blocks.txt"))) {
                String[] a = line.trim().split("\\s+", 4);
                if (a.length < 4) continue;
                try {
                    level.loadBlock(pos(a, 0), parseState(a[3]));
                } catch (IllegalArgumentException e) {
                    HostOutput.println("[warn] " + dir.resolve("blocks.txt") + ": " + e.getMessage());
                }
            }
        }
        if (Files.exists(dir.resolve("level.dat"))) {
            CompoundTag root;
            try (DataInputStream in = new DataInputStream(Files.newInputStream(dir.resolve("level.dat")))) {
                root = CompoundTag.read(in);
            }
            level.setGameTime(root.getLong("Time"));
            ListTag blockEntities = root.getList("BlockEntities", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag tag = blockEntities.getCompound(i);
                BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
                BlockEntity be = BlockEntity.loadStatic(pos, level.getBlockState(pos), tag, level.registryAccess());
                if (be != null && be.getType().isValid(level.getBlockState(pos))) level.setBlockEntity(be);
            }
            CompoundTag data = root.getCompound("Data");
            for (String name : data.getAllKeys()) level.getDataStorage().savedTags().put(name, data.getCompound(name));
        }
        // A block that has a block entity but none was saved gets a new one, as the game makes it on first access.
        level.blocks().forEach((pos, state) -> {
            if (state.getBlock() instanceof EntityBlock eb && level.getBlockEntity(pos) == null) {
                BlockEntity be = eb.newBlockEntity(pos, state);
                if (be != null) level.setBlockEntity(be);
            }
        });
    }
}
