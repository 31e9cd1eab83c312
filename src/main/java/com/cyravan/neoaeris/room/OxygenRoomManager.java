/*
 * Keeps one room manager per server level. It tracks which anchor block positions belong to which
 * oxygen room, either as the single primary anchor or as one of any number of passive ones, and
 * which distributors are bound to which room. Five collaborating services share one registry and
 * receive this manager back, and most world events (sealable changes, broken shell blocks, airlock
 * toggles, ticks) are forwarded to them. This class decides anchor ownership itself: registering,
 * promoting and detaching anchors, writing their visual state into the block, and destroying rooms
 * that have no live anchor and nothing worth keeping. Saves are deferred: changes only mark a room
 * pending, and flushAllPendingPersistence writes them, which clearLevel and both flush helpers
 * call.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.atmosphere.OxygenizationState;
import com.cyravan.neoaeris.block.AirAnchorBlock;
import com.cyravan.neoaeris.block.AnchorVisualState;
import com.cyravan.neoaeris.block.entity.AirAnchorBlockEntity;
import com.cyravan.neoaeris.block.entity.AirDistributorBlockEntity;
import com.cyravan.neoaeris.network.ShellDebugNetworking;
import com.cyravan.neoaeris.registry.NeoAerisBlocks;
import com.cyravan.neoaeris.shell.ShellRoomState;
import com.cyravan.neoaeris.storage.NeoAerisSavedData;
import com.cyravan.neoaeris.storage.RoomTopologyPersistence;
import com.cyravan.neoaeris.util.ShellBlocks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * All per-level state lives in this instance. The registry holds rooms, shell indexes and
 * distributor bindings, while the two anchor maps here hold anchor ownership that the services
 * read through package-private accessors.
 */
public final class OxygenRoomManager {
   /**
    * Entries are created lazily by get and removed only by clearLevel. A level that is never
    * cleared keeps its manager, and every room in it, for as long as this map does.
    */
   private static final Map<ServerLevel, OxygenRoomManager> INSTANCES = new HashMap<>();
   /**
    * Cached once because Direction.values() allocates a new array on each call; it drives the
    * six-neighbour checks.
    */
   private static final Direction[] DIRECTIONS = Direction.values();

   private final ServerLevel level;
   private final RoomRegistry registry = new RoomRegistry();
   private final RoomPersistence persistence;
   private final RoomAtmosphereService atmosphere;
   private final RoomValidationService validation;
   private final RoomDiscoveryService discovery;
   private final RoomTickService tick;
   /**
    * Primary anchor position to room id, with keys stored immutable. claimPrimaryAnchor keeps at
    * most one position per room in this map.
    */
   private final Map<BlockPos, UUID> anchorToRoom = new HashMap<>();
   /**
    * Passive anchor position to owning room; several positions may map to the same room.
    * claimPrimaryAnchor and attachPassiveAnchor each remove the position from the other map.
    */
   private final Map<BlockPos, UUID> passiveAnchors = new HashMap<>();

   /**
    * Build order matters: each service receives only the services created before it. Persistence
    * comes first and tick last, since tick depends on all the others.
    */
   private OxygenRoomManager(ServerLevel level) {
      this.level = level;
      this.persistence = new RoomPersistence(level, registry, this);
      this.atmosphere = new RoomAtmosphereService(level, registry, persistence, this);
      this.validation = new RoomValidationService(level, registry, persistence, atmosphere, this);
      this.discovery = new RoomDiscoveryService(level, registry, validation, atmosphere, persistence, this);
      this.tick = new RoomTickService(level, registry, discovery, validation, atmosphere, persistence, this);
   }

   public static OxygenRoomManager get(ServerLevel level) {
      return INSTANCES.computeIfAbsent(level, OxygenRoomManager::new);
   }

   /**
    * Pending room saves are flushed and the spatial index is cleared before the manager is
    * dropped, so unsaved changes are not lost. A later get for the same level builds a fresh
    * manager with empty anchor maps.
    */
   public static void clearLevel(ServerLevel level) {
      OxygenRoomManager manager = INSTANCES.get(level);
      if (manager != null) {
         manager.flushAllPendingPersistence();
         manager.registry.spatialIndex().clear();
      }
      INSTANCES.remove(level);
   }

   public static void flushAllRoomsForLevel(ServerLevel level) {
      OxygenRoomManager manager = INSTANCES.get(level);
      if (manager != null) {
         manager.flushAllPendingPersistence();
      }
   }

   public static void flushAllRoomsOnServer(MinecraftServer server) {
      for (ServerLevel level : server.getAllLevels()) {
         flushAllRoomsForLevel(level);
      }
   }

   public Map<UUID, OxygenRoom> getAllRooms() {
      return registry.getAllRooms();
   }

   public boolean hasPendingShellValidation(UUID roomId) {
      return validation.hasPendingShellValidation(roomId);
   }

   /**
    * True while a shell validation is pending, the room is evacuating, or hull breach markers are
    * active. A null room is never in this mode.
    */
   public boolean isShellVisualizerBreachResealMode(OxygenRoom room) {
      if (room == null) {
         return false;
      }
      return validation.hasPendingShellValidation(room.getRoomId())
         || room.isEvacuatingAtmosphere()
         || RoomValidationService.hasActiveHullBreachMarkers(room);
   }

   public void notifyShellDebugViewers(UUID roomId) {
      if (roomId == null) {
         return;
      }
      ShellDebugNetworking.syncViewersForRoom(level, roomId);
   }

   /**
    * Collects distinct room ids: the room discovery resolves for the position, plus every room
    * holding a hull obligation or shell material violation at the same packed key. Using a set
    * means each room's viewers are synced only once, even when several of these sources name it.
    */
   public void notifyShellDebugViewersForSealableChange(BlockPos pos) {
      Set<UUID> roomIds = new HashSet<>();
      UUID roomId = discovery.findRoomIdForSealableChange(pos);
      if (roomId != null) {
         roomIds.add(roomId);
      }
      long posKey = pos.asLong();
      // Linear pass over every room, because obligations and violations are keyed per room rather
      // than in a shared index.
      for (OxygenRoom room : registry.rooms().values()) {
         if (!room.hasHullObligation(posKey) && !room.hasShellMaterialViolation(posKey)) {
            continue;
         }
         roomIds.add(room.getRoomId());
      }
      for (UUID targetRoomId : roomIds) {
         notifyShellDebugViewers(targetRoomId);
      }
   }

   /**
    * Returns the union of shell keys, hull obligation keys, material violation keys and the
    * pending breach position. An unknown room id yields an empty mutable set.
    */
   public Set<Long> collectShellDebugMarkerKeys(UUID roomId) {
      Set<Long> keys = new HashSet<>();
      OxygenRoom room = registry.rooms().get(roomId);
      if (room == null) {
         return keys;
      }
      keys.addAll(room.getShellKeys());
      keys.addAll(room.copyHullObligationKeys());
      keys.addAll(room.copyShellMaterialViolationKeys());
      BlockPos pendingBreach = validation.getPendingShellValidationBrokenPos(roomId);
      if (pendingBreach != null) {
         keys.add(pendingBreach.asLong());
      }
      return keys;
   }

   public long getPendingShellValidationDueTick(UUID roomId) {
      return validation.getPendingShellValidationDueTick(roomId);
   }

   public BlockPos getPendingShellValidationBrokenPos(UUID roomId) {
      return validation.getPendingShellValidationBrokenPos(roomId);
   }

   public void restoreFromSavedData() {
      persistence.restoreFromSavedData();
   }

   /**
    * Goes through get, so this creates a manager for the level if none exists yet.
    */
   public static RoomTopologyPersistence.PersistedRoom snapshotPersistedRoom(ServerLevel level, OxygenRoom room) {
      return get(level).persistence.snapshotPersistedRoom(room);
   }

   /**
    * Writes only the map during restore. Block entity flags and visuals are applied afterwards by
    * resyncAnchorsAfterLoad.
    */
   void mapRestoredPrimaryAnchor(BlockPos anchorPos, UUID roomId) {
      anchorToRoom.put(anchorPos.immutable(), roomId);
   }

   void mapRestoredPassiveAnchor(BlockPos anchorPos, UUID roomId) {
      passiveAnchors.put(anchorPos.immutable(), roomId);
   }

   void queueMembershipRebuild(UUID roomId) {
      tick.queueMembershipRebuild(roomId);
   }

   void queueRestoreScan(UUID roomId) {
      tick.queueRestoreScan(roomId);
   }

   void recordStrippedShellMaterial(OxygenRoom room, Set<Long> strippedKeys, long gameTime) {
      validation.recordStrippedShellMaterial(room, strippedKeys, gameTime);
   }

   void enforceHullMaterialBreach(OxygenRoom room, BlockPos breachPos, long gameTime) {
      validation.enforceHullMaterialBreach(room, breachPos, gameTime);
   }

   /**
    * Resolution order: a position already mapped is resynced; a passive-flagged anchor inside an
    * enclosure joins that room as passive; a room awaiting recovery claims it as primary; an
    * enclosure owner takes it as primary when the position matches its anchor, and as passive
    * otherwise. Only when every check fails is a room created or reused from the anchor's own id.
    * The order keeps an anchor placed inside an existing room from spawning a second room.
    */
   public void registerAnchor(BlockPos anchorPos, AirAnchorBlockEntity anchorEntity) {
      BlockPos immutable = anchorPos.immutable();
      UUID mappedRoom = anchorToRoom.get(immutable);
      if (mappedRoom == null) {
         mappedRoom = passiveAnchors.get(immutable);
      }
      // A mapping whose room is gone falls through to the return below. The anchor stays
      // unregistered until something maps it again.
      if (mappedRoom != null) {
         OxygenRoom mapped = registry.rooms().get(mappedRoom);
         if (mapped != null) {
            resyncAnchorBlockEntity(mapped, anchorEntity);
            tryCompletePendingShellValidation(mapped);
         }
         return;
      }

      if (anchorEntity.isPassive()) {
         OxygenRoom owner = discovery.findEnclosureOwnerForAnchor(immutable);
         if (owner != null) {
            attachPassiveAnchor(owner, anchorEntity);
            return;
         }
      }

      OxygenRoom recoveryOwner = discovery.findRecoveryRoomForAnchor(immutable);
      if (recoveryOwner != null) {
         claimPrimaryAnchor(recoveryOwner, anchorEntity);
         tryCompletePendingShellValidation(recoveryOwner);
         return;
      }

      OxygenRoom enclosureOwner = discovery.findEnclosureOwnerForAnchor(immutable);
      if (enclosureOwner != null) {
         if (enclosureOwner.getAnchorPos().equals(immutable)) {
            claimPrimaryAnchor(enclosureOwner, anchorEntity);
         } else {
            attachPassiveAnchor(enclosureOwner, anchorEntity);
         }
         return;
      }

      // The room id is derived from the anchor's UUID, so re-registering the same anchor entity
      // finds its existing room and only moves the room's anchor position.
      UUID anchorUuid = anchorEntity.getOrCreateAnchorUuid();
      UUID roomId = RoomIds.forPrimaryAnchor(anchorUuid);
      OxygenRoom room = registry.rooms().get(roomId);
      if (room == null) {
         room = new OxygenRoom(roomId, anchorUuid, immutable);
         room.setRegisteredAtTick(level.getGameTime());
         registry.rooms().put(roomId, room);
      } else {
         room.updateAnchorPos(immutable);
      }

      // The anchor is claimed before the adjacency check. A room invalidated for lacking an
      // adjacent shell block therefore still owns the anchor and is persisted, rather than being
      // dropped.
      claimPrimaryAnchor(room, anchorEntity);
      if (!AnchorPlacementValidator.hasAdjacentShellBlock(level, immutable)) {
         invalidateRoom(room, "anchor_no_adjacent_shell");
         markPersistPending(room, level.getGameTime());
         return;
      }
      // A full scan (patch false) seeded at the anchor. Pending validation is then tried, but it
      // only completes once that scan is no longer pending.
      tick.scheduleShellScan(room, false, room.getAnchorPos());
      tryCompletePendingShellValidation(room);
   }

   public void queueAnchorRegistrationWhenReady(BlockPos anchorPos) {
      tick.queueAnchorRegistrationWhenReady(anchorPos);
   }

   /**
    * Losing a passive anchor destroys the room only when roomHasLiveAnchor finds neither a live
    * primary nor another live passive anchor.
    */
   public void onPassiveAnchorRemoved(BlockPos anchorPos) {
      BlockPos immutable = anchorPos.immutable();
      UUID roomId = passiveAnchors.remove(immutable);
      if (roomId == null) {
         return;
      }
      OxygenRoom room = registry.rooms().get(roomId);
      if (room != null && !roomHasLiveAnchor(room)) {
         destroyRoom(roomId, "onPassiveAnchorRemoved");
      }
   }

   /**
    * The removed position is excluded when looking for a replacement. A replacement is promoted,
    * which means a full rescan and a save. With none, the room is destroyed directly, without the
    * preservation checks in destroyRoomIfAbandoned.
    */
   public void onPrimaryAnchorRemoved(BlockPos anchorPos) {
      BlockPos immutable = anchorPos.immutable();
      UUID roomId = anchorToRoom.remove(immutable);
      if (roomId == null) {
         return;
      }
      OxygenRoom room = registry.rooms().get(roomId);
      if (room == null) {
         return;
      }
      BlockPos replacement = findReplacementAnchorInShell(room, immutable);
      if (replacement != null) {
         AirAnchorBlockEntity replacementEntity = getAnchorAt(replacement);
         if (replacementEntity != null) {
            promoteAnchor(room, replacementEntity);
            return;
         }
      }
      destroyRoom(roomId, "onPrimaryAnchorRemoved");
   }

   /**
    * Only a completely empty room returns false: no repair or recovery in progress, no shell keys,
    * zero interior volume, no interior seed and no frozen membership index.
    */
   boolean shouldPreserveRoomWithoutAnchor(OxygenRoom room) {
      if (room == null) {
         return false;
      }
      if (isShellRepairInProgress(room) || isAwaitingAnchorRecovery(room.getRoomId())) {
         return true;
      }
      if (!room.getShellKeys().isEmpty()) {
         return true;
      }
      return room.getInteriorVolume() > 0 || room.getInteriorSeed() != null || room.getFrozenMembershipIndex() != null;
   }

   boolean isAwaitingAnchorRecovery(UUID roomId) {
      return tick.isAwaitingAnchorRecovery(roomId);
   }

   Set<UUID> collectAwaitingAnchorRecoveryRoomIds() {
      return tick.collectAwaitingAnchorRecoveryRoomIds();
   }

   /**
    * Returns true if the primary is already mapped and has a block entity, which also clears the
    * awaiting-recovery flag, or if a replacement was promoted. Nothing is excluded from the
    * replacement search, so the recorded primary position itself can be re-promoted when its block
    * is live.
    */
   boolean tryRecoverPrimaryAnchor(OxygenRoom room) {
      if (room == null) {
         return false;
      }
      if (primaryAnchorReadyForValidation(room)) {
         tick.clearAwaitingAnchorRecovery(room.getRoomId());
         return true;
      }

      BlockPos replacement = findReplacementAnchorInShell(room, null);
      if (replacement == null) {
         return false;
      }

      AirAnchorBlockEntity anchor = getAnchorAt(replacement);
      if (anchor == null) {
         return false;
      }

      promoteAnchor(room, anchor);
      return true;
   }

   public boolean hasActiveHullBreachMarkers(OxygenRoom room) {
      return RoomValidationService.hasActiveHullBreachMarkers(room);
   }

   /**
    * Map lookup first, primary then passive. The fallback scans every room's recorded primary
    * position to cover rooms whose mapping was dropped, for example by purgeStaleAnchorMapping.
    */
   public OxygenRoom findRoomForAnchorBlock(BlockPos anchorPos) {
      BlockPos immutable = anchorPos.immutable();
      OxygenRoom mapped = getRoomByAnchor(immutable);
      if (mapped != null) {
         return mapped;
      }
      for (OxygenRoom room : registry.rooms().values()) {
         BlockPos primary = room.getAnchorPos();
         if (primary != null && primary.equals(immutable)) {
            return room;
         }
      }
      return null;
   }

   /**
    * Counts as repair from the cheapest checks to the broadest. The last check covers a hull
    * reseal within the previous 200 ticks; at game time 1000 that means a reseal since tick 800.
    */
   public boolean isShellRepairInProgress(OxygenRoom room) {
      if (room == null) {
         return false;
      }
      if (validation.hasPendingShellValidation(room.getRoomId())
         || RoomValidationService.hasActiveHullBreachMarkers(room)
         || room.isEvacuatingAtmosphere()) {
         return true;
      }
      if (room.getShellState() == ShellRoomState.SCANNING) {
         return true;
      }
      if (tick.hasPendingShellScan(room.getRoomId())) {
         return true;
      }
      if (room.hasHullObligations() || room.hasShellMaterialViolations()) {
         return true;
      }
      return room.hadHullResealSince(level.getGameTime() - 200L);
   }

   /**
    * If the recorded primary block is still a live anchor, validation is deferred instead. That
    * deferral sees a live anchor and returns without calling back here, so the two methods do not
    * recurse.
    */
   void destroyRoomIfAbandoned(OxygenRoom room, String reason) {
      if (room == null) {
         return;
      }
      if (isShellRepairInProgress(room) || shouldPreserveRoomWithoutAnchor(room)) {
         return;
      }
      BlockPos anchorPos = room.getAnchorPos();
      if (anchorPos != null && isLiveAnchorBlock(anchorPos)) {
         deferShellValidationUntilPrimaryAnchor(room);
         return;
      }
      destroyRoom(room.getRoomId(), reason);
   }

   /**
    * Tears down every trace of the room: registry entry, pending validation, distributor bindings,
    * persistence and tick state, anchor maps, shell index, membership, spatial index and saved
    * data. Distributor and passive anchor entries are scrubbed by room id even when the room is
    * already gone from the registry, so a repeated call still clears them.
    */
   void destroyRoom(UUID roomId, String caller) {
      OxygenRoom room = registry.rooms().remove(roomId);
      validation.clearPendingShellValidation(roomId);
      registry.distributorsByRoom().remove(roomId);
      persistence.forget(roomId);
      tick.forgetRoom(roomId, room == null ? null : room.getAnchorPos().immutable());
      registry.distributorToRoom().entrySet().removeIf(entry -> entry.getValue().equals(roomId));
      passiveAnchors.entrySet().removeIf(entry -> entry.getValue().equals(roomId));
      if (room != null) {
         // removeIf scans the whole map by value, because one room may own anchors at positions
         // other than its recorded anchor position.
         anchorToRoom.entrySet().removeIf(entry -> entry.getValue().equals(roomId));
         unindexShellRoom(room.getShellKeys());
         clearRoomMembership(room);
      }
      registry.spatialIndex().removeRoom(roomId);
      NeoAerisSavedData.get(level).removeRoom(roomId);
   }

   public boolean isPassiveAnchor(BlockPos anchorPos) {
      return passiveAnchors.containsKey(anchorPos.immutable());
   }

   /**
    * Linear pass over all passive entries, counting the ones owned by this room.
    */
   public int countPassiveAnchors(UUID roomId) {
      int count = 0;
      for (UUID owner : passiveAnchors.values()) {
         if (owner.equals(roomId)) {
            count++;
         }
      }
      return count;
   }

   /**
    * Viewer sync runs only after discovery has processed the change.
    */
   public void onSealableChange(BlockPos pos, BlockState before, BlockState after) {
      discovery.onSealableChange(pos, before, after);
      notifyShellDebugViewersForSealableChange(pos);
   }

   public void onHullBreachBlockPlaced(BlockPos pos, BlockState placed) {
      discovery.onHullBreachBlockPlaced(pos, placed);
   }

   public void onAirlockOpened(ServerLevel level, BlockPos controllerPos, Direction facing, long gameTime) {
      discovery.onAirlockOpened(controllerPos, facing, gameTime);
   }

   public void onAirlockClosed(ServerLevel level, BlockPos controllerPos, Direction facing, long gameTime) {
      discovery.onAirlockClosed(controllerPos, facing, gameTime);
   }

   public void handleShellBlockBroken(BlockPos pos, BlockState stateBeforeBreak, long gameTime) {
      discovery.handleShellBlockBroken(pos, stateBeforeBreak, gameTime);
      notifyShellDebugViewersForSealableChange(pos);
   }

   void commitShellGraph(OxygenRoom room, Set<Long> newKeys) {
      discovery.commitShellGraph(room, newKeys);
   }

   boolean consumeShellChangeDedup(BlockPos pos, long gameTime) {
      return tick.consumeShellChangeDedup(pos, gameTime);
   }

   public boolean forceRecalculate(BlockPos anchorPos, long gameTime) {
      return discovery.forceRecalculate(anchorPos, gameTime);
   }

   public void tickRooms(long gameTime) {
      tick.tickRooms(gameTime);
   }

   /**
    * Cheap exact checks come first: the position or any of its six neighbours is a tracked shell
    * key or a primary anchor; passive anchors are not consulted. Only then are spatial index
    * candidates checked for a non-empty shell graph whose bounds contain the position.
    */
   public boolean mayAffectShellTopology(BlockPos pos) {
      if (registry.shellKeyToRoom().containsKey(pos.asLong())) {
         return true;
      }
      if (anchorToRoom.containsKey(pos)) {
         return true;
      }
      for (Direction direction : DIRECTIONS) {
         BlockPos neighbor = pos.relative(direction);
         if (registry.shellKeyToRoom().containsKey(neighbor.asLong()) || anchorToRoom.containsKey(neighbor)) {
            return true;
         }
      }
      for (UUID roomId : registry.spatialIndex().candidatesAt(pos)) {
         OxygenRoom room = registry.rooms().get(roomId);
         if (room != null && !room.getShellGraph().isEmpty() && room.getShellGraph().boundsContain(pos)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Primary mapping wins when a position appears in both maps.
    */
   public OxygenRoom getRoomByAnchor(BlockPos anchorPos) {
      UUID roomId = anchorToRoom.get(anchorPos.immutable());
      if (roomId == null) {
         roomId = passiveAnchors.get(anchorPos.immutable());
      }
      return roomId == null ? null : registry.rooms().get(roomId);
   }

   public OxygenRoom findRoomContaining(BlockPos pos) {
      return discovery.findRoomContaining(pos);
   }

   public OxygenRoom findPressurizedRoomForAtmosphere(LivingEntity entity) {
      return atmosphere.findPressurizedRoomForAtmosphere(entity);
   }

   /**
    * A cached binding is reused only while the room is VALID, breathable and its shell bounds
    * contain the distributor. Otherwise the distributor is detached from that room and rebound
    * from scratch.
    */
   public OxygenRoom findRoomForDistributor(BlockPos distributorPos) {
      UUID cached = registry.distributorToRoom().get(distributorPos);
      if (cached != null) {
         OxygenRoom room = registry.rooms().get(cached);
         if (room != null
            && room.getShellState() == ShellRoomState.VALID
            && room.isBreathable()
            && room.getShellGraph().boundsContain(distributorPos)) {
            return room;
         }
         // Detaching can trigger an operational state update if this was the room's last
         // distributor, before the rebind below runs.
         detachDistributor(distributorPos);
      }
      return bindDistributorRoom(distributorPos);
   }

   /**
    * Prefers the room discovery reports as containing the position. Otherwise the first VALID,
    * breathable candidate whose effective interior index places the distributor in pressurized
    * volume wins, in the candidate set's iteration order. Both directions of the binding are
    * recorded; when nothing matches, null is returned and nothing is recorded.
    */
   private OxygenRoom bindDistributorRoom(BlockPos distributorPos) {
      OxygenRoom room = findRoomContaining(distributorPos);
      if (room == null) {
         for (UUID roomId : collectCandidateRoomIds(distributorPos)) {
            OxygenRoom candidate = registry.rooms().get(roomId);
            if (candidate == null || candidate.getShellState() != ShellRoomState.VALID || !candidate.isBreathable()) {
               continue;
            }
            InteriorMembershipIndex index = InteriorMembership.effectiveIndex(candidate);
            if (InteriorMembership.isInPressurizedVolume(level, index, distributorPos)) {
               room = candidate;
               break;
            }
         }
      }
      if (room != null) {
         registry.distributorToRoom().put(distributorPos.immutable(), room.getRoomId());
         registry.distributorsByRoom()
            .computeIfAbsent(room.getRoomId(), ignored -> new HashSet<>())
            .add(distributorPos.immutable());
      }
      return room;
   }

   public void attachDistributor(BlockPos distributorPos) {
      bindDistributorRoom(distributorPos);
   }

   /**
    * A bound distributor is removed from its room's set, and emptying that set refreshes the
    * room's operational state. An unbound one is still removed from every room's set, clearing
    * entries that outlived the forward mapping.
    */
   public void detachDistributor(BlockPos distributorPos) {
      UUID roomId = registry.distributorToRoom().remove(distributorPos);
      if (roomId != null) {
         Set<BlockPos> distributors = registry.distributorsByRoom().get(roomId);
         if (distributors != null) {
            distributors.remove(distributorPos);
            if (distributors.isEmpty()) {
               OxygenRoom room = registry.rooms().get(roomId);
               if (room != null) {
                  atmosphere.updateRoomOperationalState(room, level.getGameTime());
               }
            }
         }
         return;
      }

      for (Set<BlockPos> distributors : registry.distributorsByRoom().values()) {
         distributors.remove(distributorPos);
      }
   }

   public int countDistributorsInRoom(OxygenRoom room) {
      if (room == null) {
         return 0;
      }
      Set<BlockPos> distributors = registry.distributorsByRoom().get(room.getRoomId());
      return distributors == null ? 0 : distributors.size();
   }

   public Collection<BlockPos> distributorsInRoom(OxygenRoom room) {
      if (room == null) {
         return List.of();
      }
      Set<BlockPos> distributors = registry.distributorsByRoom().get(room.getRoomId());
      // List.copyOf hands out an unmodifiable copy, so callers cannot alter the registry's set. A
      // null room or a room with no distributors gives an empty list.
      return distributors == null ? List.of() : List.copyOf(distributors);
   }

   public AirDistributorBlockEntity getDistributorAt(BlockPos pos) {
      BlockEntity blockEntity = level.getBlockEntity(pos);
      return blockEntity instanceof AirDistributorBlockEntity distributor ? distributor : null;
   }

   public boolean isDistributorReady(AirDistributorBlockEntity distributor) {
      return atmosphere.isDistributorReady(distributor);
   }

   public boolean isDistributorOperational(AirDistributorBlockEntity distributor) {
      return atmosphere.isDistributorOperational(distributor);
   }

   public void updateRoomOperationalState(OxygenRoom room, long gameTime) {
      atmosphere.updateRoomOperationalState(room, gameTime);
   }

   public long injectAirFromDistributor(OxygenRoom room, AirDistributorBlockEntity distributor, long requestedMb) {
      return atmosphere.injectAirFromDistributor(room, distributor, requestedMb);
   }

   public OxygenizationState resolveAtmosphere(LivingEntity entity) {
      return atmosphere.resolveAtmosphere(entity);
   }

   void removePendingShellScan(UUID roomId) {
      tick.removePendingShellScan(roomId);
   }

   boolean hasPendingShellScan(UUID roomId) {
      return tick.hasPendingShellScan(roomId);
   }

   void forgetShellReconcileState(UUID roomId) {
      tick.forgetShellReconcileState(roomId);
   }

   void scheduleShellScan(OxygenRoom room, boolean patch, BlockPos seed) {
      tick.scheduleShellScan(room, patch, seed);
   }

   void applyValidatedShell(OxygenRoom room, Set<Long> shellKeys, boolean useKnownInteriorVolume) {
      discovery.applyValidatedShell(room, shellKeys, useKnownInteriorVolume);
   }

   /**
    * The candidate at the primary position is claimed and every other candidate becomes passive.
    * Candidates without an anchor block entity at their position are skipped, so they keep
    * whatever mapping they had.
    */
   void applyAnchorRoles(OxygenRoom room, List<ShellAnchorOwnership.AnchorCandidate> anchors, BlockPos primary) {
      for (ShellAnchorOwnership.AnchorCandidate candidate : anchors) {
         AirAnchorBlockEntity anchor = getAnchorAt(candidate.pos());
         if (anchor == null) {
            continue;
         }
         if (candidate.pos().equals(primary)) {
            claimPrimaryAnchor(room, anchor);
         } else {
            attachPassiveAnchor(room, anchor);
         }
      }
   }

   /**
    * Steps, in order: drop any passive mapping at this position; drop every other primary mapping
    * for this room so it has one primary; clear the entity's passive flag; map the position; move
    * the room's anchor; clear awaiting-recovery; refresh the visual. The loop iterates a copy
    * because it removes entries from anchorToRoom. The old primary block's visual is not reset
    * here.
    */
   void claimPrimaryAnchor(OxygenRoom room, AirAnchorBlockEntity anchor) {
      BlockPos pos = anchor.getBlockPos().immutable();
      UUID roomId = room.getRoomId();
      passiveAnchors.remove(pos);
      for (Map.Entry<BlockPos, UUID> entry : new HashMap<>(anchorToRoom).entrySet()) {
         if (entry.getValue().equals(roomId) && !entry.getKey().equals(pos)) {
            anchorToRoom.remove(entry.getKey());
         }
      }
      anchor.setPassive(false);
      anchorToRoom.put(pos, roomId);
      room.updateAnchorPos(pos);
      tick.clearAwaitingAnchorRecovery(roomId);
      refreshAnchorVisuals(room);
   }

   /**
    * Does not touch the room's anchor position, so attaching the room's current primary as passive
    * leaves the room pointing at a position that is no longer in anchorToRoom.
    */
   void attachPassiveAnchor(OxygenRoom room, AirAnchorBlockEntity anchor) {
      BlockPos pos = anchor.getBlockPos().immutable();
      anchorToRoom.remove(pos);
      anchor.setPassive(true);
      passiveAnchors.put(pos, room.getRoomId());
      setAnchorVisual(pos, AnchorVisualState.PASSIVE);
      markPersistPending(room, level.getGameTime());
   }

   /**
    * Claiming alone does not rescan. Promotion adds a full scan seeded at the new anchor and marks
    * the room for saving.
    */
   private void promoteAnchor(OxygenRoom room, AirAnchorBlockEntity anchor) {
      claimPrimaryAnchor(room, anchor);
      tick.scheduleShellScan(room, false, room.getAnchorPos());
      markPersistPending(room, level.getGameTime());
   }

   void refreshAnchorVisuals(OxygenRoom room) {
      if (room == null) {
         return;
      }
      BlockPos primary = room.getAnchorPos();
      if (primary != null) {
         setAnchorVisual(primary, computePrimaryAnchorVisual(room));
      }
   }

   /**
    * ERROR outranks SCANNING, which outranks ACTIVE. For example, an INVALID room that also has a
    * pending scan shows ERROR.
    */
   AnchorVisualState computePrimaryAnchorVisual(OxygenRoom room) {
      if (room.isEvacuatingAtmosphere() || room.getShellState() == ShellRoomState.INVALID || room.isLeaked()) {
         return AnchorVisualState.ERROR;
      }
      if (room.getShellState() == ShellRoomState.SCANNING
         || hasPendingShellValidation(room.getRoomId())
         || hasActiveHullBreachMarkers(room)
         || tick.hasPendingShellScan(room.getRoomId())) {
         return AnchorVisualState.SCANNING;
      }
      return AnchorVisualState.ACTIVE;
   }

   /**
    * Skips unloaded chunks and positions that no longer hold an anchor block. The identity check
    * works because setValue returns the same state instance when the value is unchanged, so no
    * redundant write occurs. UPDATE_CLIENTS sends the change to clients without neighbour block
    * updates.
    */
   private void setAnchorVisual(BlockPos pos, AnchorVisualState visual) {
      if (pos == null || !ShellBlocks.isChunkLoaded(level, pos)) {
         return;
      }
      BlockState state = level.getBlockState(pos);
      if (!state.is(NeoAerisBlocks.AIR_ANCHOR.get())) {
         return;
      }
      BlockState updated = state.setValue(AirAnchorBlock.STATE, visual);
      if (updated != state) {
         level.setBlock(pos, updated, Block.UPDATE_CLIENTS);
      }
   }

   AirAnchorBlockEntity getAnchorAt(BlockPos pos) {
      BlockEntity blockEntity = level.getBlockEntity(pos);
      return blockEntity instanceof AirAnchorBlockEntity anchor ? anchor : null;
   }

   /**
    * Requires both an anchor block entity at the recorded primary position and a primary mapping
    * from that position to this same room.
    */
   boolean primaryAnchorReadyForValidation(OxygenRoom room) {
      BlockPos primary = room.getAnchorPos();
      AirAnchorBlockEntity anchor = getAnchorAt(primary);
      if (anchor == null) {
         return false;
      }
      UUID mapped = anchorToRoom.get(primary);
      return mapped != null && mapped.equals(room.getRoomId());
   }

   /**
    * With a live anchor, registration is queued at the primary, or at a live passive anchor when
    * the primary is not ready, and the room is marked SCANNING and saved. Without one, a room with
    * repair in progress or content worth keeping is flagged as awaiting recovery instead, with
    * registration queued at its remembered anchor position if it has one. Only otherwise is
    * abandonment considered.
    */
   void deferShellValidationUntilPrimaryAnchor(OxygenRoom room) {
      if (roomHasLiveAnchor(room)) {
         BlockPos registrationPos = room.getAnchorPos();
         if (!primaryAnchorReadyForValidation(room)) {
            BlockPos passive = findPassiveAnchorInRoom(room);
            if (passive != null) {
               registrationPos = passive;
            } else if (isLiveAnchorBlock(registrationPos)) {
               tick.queueAnchorRegistration(registrationPos, room.getRoomId());
               room.setShellState(ShellRoomState.SCANNING);
               markPersistPending(room, level.getGameTime());
               return;
            }
         }
         tick.queueAnchorRegistration(registrationPos, room.getRoomId());
         room.setShellState(ShellRoomState.SCANNING);
         markPersistPending(room, level.getGameTime());
         return;
      }
      if (isShellRepairInProgress(room) || shouldPreserveRoomWithoutAnchor(room)) {
         tick.markAwaitingAnchorRecovery(room.getRoomId());
         BlockPos anchorPos = room.getAnchorPos();
         if (anchorPos != null) {
            tick.queueAnchorRegistration(anchorPos, room.getRoomId());
         }
         room.setShellState(ShellRoomState.SCANNING);
         markPersistPending(room, level.getGameTime());
         return;
      }
      destroyRoomIfAbandoned(room, "no_live_anchor");
   }

   /**
    * Not read-only: a stale primary mapping is purged first, so the ready check that follows
    * cannot pass on a dead anchor.
    */
   boolean roomHasLiveAnchor(OxygenRoom room) {
      if (room == null) {
         return false;
      }
      purgeStaleAnchorMapping(room);
      if (primaryAnchorReadyForValidation(room)) {
         return true;
      }

      BlockPos anchorPos = room.getAnchorPos();
      if (anchorPos != null && isLiveAnchorBlock(anchorPos)) {
         return true;
      }

      return findPassiveAnchorInRoom(room) != null;
   }

   /**
    * Removes the mapping only when it points to this room and the block is no longer a live
    * anchor, which leaves other rooms' mappings alone.
    */
   private void purgeStaleAnchorMapping(OxygenRoom room) {
      BlockPos primary = room.getAnchorPos();
      if (primary == null) {
         return;
      }
      UUID mapped = anchorToRoom.get(primary);
      if (mapped != null && mapped.equals(room.getRoomId()) && !isLiveAnchorBlock(primary)) {
         anchorToRoom.remove(primary);
      }
   }

   /**
    * Completes only when a registration is queued at the primary position, the primary is ready,
    * and no shell scan is pending. It then clears the registration and reapplies the room's
    * current shell keys using the already known interior volume.
    */
   void tryCompletePendingShellValidation(OxygenRoom room) {
      BlockPos primary = room.getAnchorPos();
      if (!tick.hasPendingAnchorRegistration(primary)) {
         return;
      }
      if (!primaryAnchorReadyForValidation(room)) {
         return;
      }

      if (tick.hasPendingShellScan(room.getRoomId())) {
         return;
      }

      tick.removePendingAnchorRegistration(primary);
      applyValidatedShell(room, room.getShellKeys(), true);
   }

   /**
    * Needs both the anchor block and its block entity; a block whose entity is not present yet
    * does not count.
    */
   private boolean isLiveAnchorBlock(BlockPos pos) {
      if (pos == null || !level.getBlockState(pos).is(NeoAerisBlocks.AIR_ANCHOR.get())) {
         return false;
      }
      return getAnchorAt(pos) != null;
   }

   /**
    * Search order: the live passive anchor with the lowest anchor UUID, then the recorded primary,
    * then any live anchor beside a shell block that is unmapped or mapped only to this room. The
    * last step costs six lookups per shell key. For example, with no passives and the primary
    * excluded, an unmapped anchor next to a shell block is returned.
    */
   private BlockPos findReplacementAnchorInShell(OxygenRoom room, BlockPos excludePos) {
      BlockPos passive = findPassiveAnchorInRoom(room);
      if (passive != null && !passive.equals(excludePos) && isLiveAnchorBlock(passive)) {
         return passive;
      }

      BlockPos primary = room.getAnchorPos();
      if (primary != null && !primary.equals(excludePos) && isLiveAnchorBlock(primary)) {
         return primary;
      }

      UUID roomId = room.getRoomId();
      for (long shellKey : room.getShellKeys()) {
         BlockPos shellPos = BlockPos.of(shellKey);
         for (Direction direction : DIRECTIONS) {
            BlockPos neighbor = shellPos.relative(direction);
            if (neighbor.equals(excludePos) || !isLiveAnchorBlock(neighbor)) {
               continue;
            }
            AirAnchorBlockEntity anchor = getAnchorAt(neighbor);
            if (anchor == null) {
               continue;
            }
            UUID mappedRoom = anchorToRoom.get(neighbor);
            UUID passiveRoom = passiveAnchors.get(neighbor);
            if ((mappedRoom == null || mappedRoom.equals(roomId))
               && (passiveRoom == null || passiveRoom.equals(roomId))) {
               return neighbor;
            }
         }
      }
      return null;
   }

   private BlockPos findPassiveAnchorInRoom(OxygenRoom room) {
      List<BlockPos> passives = new ArrayList<>();
      for (Map.Entry<BlockPos, UUID> entry : passiveAnchors.entrySet()) {
         if (entry.getValue().equals(room.getRoomId())) {
            passives.add(entry.getKey());
         }
      }
      // Sorting by anchor UUID makes the choice stable across calls; a pair with a missing entity
      // compares equal and keeps its relative order.
      passives.sort((a, b) -> {
         AirAnchorBlockEntity left = getAnchorAt(a);
         AirAnchorBlockEntity right = getAnchorAt(b);
         if (left != null && right != null) {
            return left.getAnchorUuid().compareTo(right.getAnchorUuid());
         }
         return 0;
      });
      for (BlockPos pos : passives) {
         if (isLiveAnchorBlock(pos)) {
            return pos;
         }
      }
      return null;
   }

   BlockPos resolvePrimaryControllerPos(OxygenRoom room) {
      return discovery.resolvePrimaryControllerPos(room);
   }

   boolean shouldValidateAsRoomMerge(Set<Long> shellKeys, UUID scanningRoomId) {
      return discovery.shouldValidateAsRoomMerge(shellKeys, scanningRoomId);
   }

   boolean shouldDeferMergeValidation(Set<Long> shellKeys, UUID scanningRoomId) {
      return discovery.shouldDeferMergeValidation(shellKeys, scanningRoomId);
   }

   Set<Long> mergeValidationShellKeys(Set<Long> scannedKeys, UUID scanningRoomId) {
      return discovery.mergeValidationShellKeys(scannedKeys, scanningRoomId);
   }

   Set<Long> unionShellGraphForRooms(Set<UUID> roomIds) {
      return discovery.unionShellGraphForRooms(roomIds);
   }

   int countEstablishedMergeCandidates(Set<UUID> roomIds) {
      return discovery.countEstablishedMergeCandidates(roomIds);
   }

   List<ShellAnchorOwnership.AnchorCandidate> collectAnchorsForRoom(OxygenRoom room) {
      return discovery.collectAnchorsForRoom(room);
   }

   /**
    * Returns packed position keys in a new set, so callers can change passiveAnchors while
    * iterating it.
    */
   Set<Long> collectPassiveAnchorKeys(UUID roomId) {
      Set<Long> keys = new HashSet<>();
      for (Map.Entry<BlockPos, UUID> entry : passiveAnchors.entrySet()) {
         if (entry.getValue().equals(roomId)) {
            keys.add(entry.getKey().asLong());
         }
      }
      return keys;
   }

   /**
    * Reapplies roles to the loaded block entities after restore. The primary goes first, then each
    * passive position from a snapshot of the passive map.
    */
   void resyncAnchorsAfterLoad(OxygenRoom room) {
      AirAnchorBlockEntity primary = getAnchorAt(room.getAnchorPos());
      if (primary != null) {
         resyncAnchorBlockEntity(room, primary);
      }
      for (long passiveKey : collectPassiveAnchorKeys(room.getRoomId())) {
         AirAnchorBlockEntity passive = getAnchorAt(BlockPos.of(passiveKey));
         if (passive != null) {
            resyncAnchorBlockEntity(room, passive);
         }
      }
   }

   /**
    * Any anchor not in the passive map is claimed as primary, which also removes any other primary
    * mapping the room had.
    */
   void resyncAnchorBlockEntity(OxygenRoom room, AirAnchorBlockEntity anchor) {
      BlockPos pos = anchor.getBlockPos().immutable();
      if (passiveAnchors.containsKey(pos)) {
         attachPassiveAnchor(room, anchor);
      } else {
         claimPrimaryAnchor(room, anchor);
      }
   }

   public void completeAtmosphereEvacuation(OxygenRoom room, long gameTime) {
      validation.completeAtmosphereEvacuation(room, gameTime);
   }

   private void invalidateRoom(OxygenRoom room, String reason) {
      validation.invalidateRoom(room, reason);
   }

   void clearRoomMembership(OxygenRoom room) {
      if (room == null) {
         return;
      }
      room.clearMembershipIndexes();
   }

   private Set<UUID> collectCandidateRoomIds(BlockPos pos) {
      return registry.collectCandidateRoomIds(pos);
   }

   public UUID findRoomIdForSealableChange(BlockPos pos) {
      return discovery.findRoomIdForSealableChange(pos);
   }

   public boolean isTrackedShellPosition(BlockPos pos) {
      return registry.isTrackedShellPosition(pos);
   }

   private void unindexShellRoom(Set<Long> keys) {
      registry.unindexShellRoom(keys);
   }

   /**
    * Returns the live map, not a copy; the services' writes change this manager's ownership state
    * directly.
    */
   Map<BlockPos, UUID> anchorToRoom() {
      return anchorToRoom;
   }

   Map<BlockPos, UUID> passiveAnchors() {
      return passiveAnchors;
   }

   void invalidateReconcileCache(UUID roomId) {
      tick.invalidateReconcileCache(roomId);
   }

   /**
    * Only marks the room; the write happens when flushAllPendingPersistence runs.
    */
   private void markPersistPending(OxygenRoom room, long gameTime) {
      persistence.markPersistPending(room, gameTime);
   }

   public void flushAllPendingPersistence() {
      persistence.flushAllPendingPersistence();
   }
}
