/*
 * Holds the mutable state of one oxygen room: its shell graph and state, interior extent, leak and
 * breathability flags, air amounts, tick markers, key sets and membership indexes.
 * applyShellSnapshot replaces the shell result in one step and rederives breathability, then lets
 * RoomAtmosphere refresh storage capacity and the cached stage. InteriorMembership reads the shell
 * state, the leak, evacuation and breathable flags, and the indexes to decide what is inside. Tick
 * fields use -1 as the unset marker.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.shell.ShellGraph;
import com.cyravan.neoaeris.shell.ShellRoomState;
import com.cyravan.neoaeris.storage.RoomTopologyPersistence;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class OxygenRoom {
    private final UUID roomId;
    private final UUID anchorUuid;
    /**
     * Not final because updateAnchorPos can move it; it is stored immutable so a caller's mutable
     * BlockPos can't change it later.
     */
    private BlockPos anchorPos;

    private final ShellGraph shellGraph = new ShellGraph();
    /**
     * Starts INVALID, so a new room fails every membership check until a snapshot marks it VALID.
     */
    private ShellRoomState shellState = ShellRoomState.INVALID;
    private BlockPos interiorSeed;
    private int interiorVolume;
    private boolean breathable;
    private boolean leaked;
    private long currentAir;
    private long maxAir;
    private String failureReason;
    private float cachedCoverage;
    private byte cachedOxygenizationStage;
    private boolean operationallyActive;
    /**
     * -1 marks an unset tick, here and in the tick fields that follow.
     */
    private long operationalEvalTick = -1L;
    private long atmosphereTick = -1L;
    private long atmosphereEvacuationEndTick = -1L;
    private long registeredAtTick;
    /**
     * While this is -1, hadHullResealSince is false for every start tick of zero or more.
     */
    private long lastHullResealGameTick = -1L;
    /**
     * Live index; a frozen one, when set, overrides it in InteriorMembership.effectiveIndex.
     */
    private InteriorMembershipIndex interiorMembershipIndex;
    private InteriorMembershipIndex frozenMembershipIndex;
    private long membershipVersion;
    private boolean suppressFreshSealAfterRestore;
    private final Set<Long> shellMaterialViolationKeys = new HashSet<>();
    private final Set<Long> hullObligationKeys = new HashSet<>();
    /**
     * Long.MIN_VALUE matches no real game tick, so the cached count reads as stale until the first
     * cacheReadyDistributorCount.
     */
    private long readyDistributorCacheTick = Long.MIN_VALUE;
    private int readyDistributorCount;

    public OxygenRoom(UUID roomId, UUID anchorUuid, BlockPos anchorPos) {
        this.roomId = roomId;
        this.anchorUuid = anchorUuid;
        // A null anchorPos throws here.
        this.anchorPos = anchorPos.immutable();
    }

    public void setRegisteredAtTick(long registeredAtTick) {
        this.registeredAtTick = registeredAtTick;
    }

    public long getRegisteredAtTick() {
        return registeredAtTick;
    }

    public long getLastHullResealGameTick() {
        return lastHullResealGameTick;
    }

    public void markHullResealActivity(long gameTick) {
        this.lastHullResealGameTick = gameTick;
    }

    /**
     * Inclusive: a reseal at exactly startTick counts.
     */
    public boolean hadHullResealSince(long startTick) {
        return lastHullResealGameTick >= startTick;
    }

    /**
     * A cached count is valid only for the exact tick it was stored for; asking one tick later
     * reports a miss.
     */
    public boolean hasReadyDistributorCountFor(long gameTick) {
        return readyDistributorCacheTick == gameTick;
    }

    public int getCachedReadyDistributorCount() {
        return readyDistributorCount;
    }

    public void cacheReadyDistributorCount(long gameTick, int count) {
        this.readyDistributorCacheTick = gameTick;
        this.readyDistributorCount = count;
    }

    public UUID getRoomId() {
        return roomId;
    }

    public UUID getAnchorUuid() {
        return anchorUuid;
    }

    public BlockPos getAnchorPos() {
        return anchorPos;
    }

    public void updateAnchorPos(BlockPos pos) {
        this.anchorPos = pos.immutable();
    }

    public ShellGraph getShellGraph() {
        return shellGraph;
    }

    public Set<Long> getShellKeys() {
        return shellGraph.keys();
    }

    public ShellRoomState getShellState() {
        return shellState;
    }

    public void setShellState(ShellRoomState shellState) {
        this.shellState = shellState;
    }

    public BlockPos getInteriorSeed() {
        return interiorSeed;
    }

    public void setInteriorSeed(BlockPos interiorSeed) {
        this.interiorSeed = interiorSeed == null ? null : interiorSeed.immutable();
    }

    public int getInteriorVolume() {
        return interiorVolume;
    }

    /**
     * Same value as getInteriorVolume.
     */
    public int size() {
        return interiorVolume;
    }

    public void setInteriorVolume(int interiorVolume) {
        // Negative volumes are clamped to 0, which fails the volume check in
        // InteriorMembership.roomAcceptsPressurizedEntity.
        this.interiorVolume = Math.max(0, interiorVolume);
    }

    public boolean isBreathable() {
        return breathable;
    }

    public void setBreathable(boolean breathable) {
        this.breathable = breathable;
    }

    public boolean isLeaked() {
        return leaked;
    }

    public void setLeaked(boolean leaked) {
        this.leaked = leaked;
    }

    /**
     * Sealed means a VALID shell with no leak; breathability is tracked separately and also needs
     * a positive volume and hull promotion.
     */
    public boolean isSealed() {
        return shellState == ShellRoomState.VALID && !leaked;
    }

    /**
     * True only for a VALID shell whose graph isn't empty.
     */
    public boolean hasRuntimeTopology() {
        return shellState == ShellRoomState.VALID && !shellGraph.isEmpty();
    }

    /**
     * Every room is persisted.
     */
    public boolean shouldPersist() {
        return true;
    }

    /**
     * Reports the persistence format's topology version, the same for every room.
     */
    public int topologyVersion() {
        return RoomTopologyPersistence.TOPOLOGY_VERSION;
    }

    public Set<Long> copyHullObligationKeys() {
        // Set.copyOf returns an unmodifiable snapshot, so later obligation changes don't show in
        // it.
        return Set.copyOf(hullObligationKeys);
    }

    public boolean hasHullObligations() {
        return !hullObligationKeys.isEmpty();
    }

    public int hullObligationCount() {
        return hullObligationKeys.size();
    }

    public boolean hasHullObligation(long key) {
        return hullObligationKeys.contains(key);
    }

    public void addHullObligation(long key) {
        hullObligationKeys.add(key);
    }

    public void removeHullObligation(long key) {
        hullObligationKeys.remove(key);
    }

    public void clearHullObligations() {
        hullObligationKeys.clear();
    }

    public long getCurrentAir() {
        return currentAir;
    }

    public void setCurrentAir(long currentAir) {
        // Air amounts are clamped at 0; there is no upper clamp against maxAir here.
        this.currentAir = Math.max(0L, currentAir);
    }

    public long getMaxAir() {
        return maxAir;
    }

    public void setMaxAir(long maxAir) {
        this.maxAir = Math.max(0L, maxAir);
    }

    public float getDisplayAtmosphereRatio() {
        return RoomAtmosphere.displayAtmosphereRatio(this);
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public float getCachedCoverage() {
        return cachedCoverage;
    }

    public void setCachedCoverage(float cachedCoverage) {
        this.cachedCoverage = cachedCoverage;
    }

    public byte getCachedOxygenizationStage() {
        return cachedOxygenizationStage;
    }

    public void setCachedOxygenizationStage(byte cachedOxygenizationStage) {
        this.cachedOxygenizationStage = cachedOxygenizationStage;
    }

    public boolean isOperationallyActive() {
        return operationallyActive;
    }

    public void setOperationallyActive(boolean operationallyActive) {
        this.operationallyActive = operationallyActive;
    }

    public long getOperationalEvalTick() {
        return operationalEvalTick;
    }

    public void setOperationalEvalTick(long operationalEvalTick) {
        this.operationalEvalTick = operationalEvalTick;
    }

    public long getAtmosphereTick() {
        return atmosphereTick;
    }

    public void setAtmosphereTick(long atmosphereTick) {
        this.atmosphereTick = atmosphereTick;
    }

    public long getAtmosphereEvacuationEndTick() {
        return atmosphereEvacuationEndTick;
    }

    public void setAtmosphereEvacuationEndTick(long atmosphereEvacuationEndTick) {
        this.atmosphereEvacuationEndTick = atmosphereEvacuationEndTick;
    }

    public boolean isEvacuatingAtmosphere() {
        // Evacuation needs both a leak and a set end tick, so a leaked room whose end tick is
        // still -1 isn't evacuating.
        return leaked && atmosphereEvacuationEndTick >= 0L;
    }

    public InteriorMembershipIndex getInteriorMembershipIndex() {
        return interiorMembershipIndex;
    }

    public void setInteriorMembershipIndex(InteriorMembershipIndex index) {
        this.interiorMembershipIndex = index;
    }

    public InteriorMembershipIndex getFrozenMembershipIndex() {
        return frozenMembershipIndex;
    }

    public void setFrozenMembershipIndex(InteriorMembershipIndex index) {
        this.frozenMembershipIndex = index;
    }

    public long getMembershipVersion() {
        return membershipVersion;
    }

    public void setMembershipVersion(long membershipVersion) {
        this.membershipVersion = membershipVersion;
    }

    public boolean shouldSuppressFreshSealAfterRestore() {
        return suppressFreshSealAfterRestore;
    }

    public void setSuppressFreshSealAfterRestore(boolean suppressFreshSealAfterRestore) {
        this.suppressFreshSealAfterRestore = suppressFreshSealAfterRestore;
    }

    public boolean hasShellMaterialViolations() {
        return !shellMaterialViolationKeys.isEmpty();
    }

    public Set<Long> copyShellMaterialViolationKeys() {
        return Set.copyOf(shellMaterialViolationKeys);
    }

    public boolean hasShellMaterialViolation(long packedPos) {
        return shellMaterialViolationKeys.contains(packedPos);
    }

    public int shellMaterialViolationCount() {
        return shellMaterialViolationKeys.size();
    }

    public void addShellMaterialViolation(long packedPos) {
        shellMaterialViolationKeys.add(packedPos);
    }

    public void removeShellMaterialViolation(long packedPos) {
        shellMaterialViolationKeys.remove(packedPos);
    }

    public void clearShellMaterialViolations() {
        shellMaterialViolationKeys.clear();
    }

    public void freezeMembershipForBreach() {
        // Copies the live index into the frozen slot so membership stays fixed through a breach;
        // with no live index, any earlier frozen index is kept.
        if (interiorMembershipIndex != null) {
            this.frozenMembershipIndex = interiorMembershipIndex;
        }
    }

    public void clearMembershipIndexes() {
        // With both cleared, effectiveIndex returns null and every membership check fails until a
        // new index is set.
        this.interiorMembershipIndex = null;
        this.frozenMembershipIndex = null;
    }

    public void applyShellSnapshot(
        ServerLevel level,
        Set<Long> shellKeys,
        ShellRoomState shellState,
        BlockPos interiorSeed,
        int interiorVolume,
        boolean leaked,
        String failureReason
    ) {
        // All shell fields are assigned before the HullIntegrity calls below, so those calls see
        // the new snapshot.
        this.shellGraph.replace(shellKeys);
        this.shellState = shellState;
        this.interiorSeed = interiorSeed == null ? null : interiorSeed.immutable();
        // Stored as given, without the clamp setInteriorVolume applies; the breathable rule below
        // still requires it above 0.
        this.interiorVolume = interiorVolume;
        this.leaked = leaked;
        this.failureReason = failureReason;
        // A VALID, unleaked shell ends any evacuation by resetting the end tick to -1 and calls
        // HullIntegrity.clearResolvedMarkers.
        if (shellState == ShellRoomState.VALID && !leaked) {
            this.atmosphereEvacuationEndTick = -1L;
            HullIntegrity.clearResolvedMarkers(this, level);
        }
        // Breathable needs all four conditions: a VALID shell, no leak, a positive volume and
        // HullIntegrity allowing promotion, e.g. a VALID unleaked room with volume 0 stays
        // non-breathable.
        this.breathable = shellState == ShellRoomState.VALID
            && !leaked
            && interiorVolume > 0
            && HullIntegrity.canPromoteToValid(this, level);
        // Losing breathability also switches the room off operationally; gaining it leaves
        // operationallyActive as it was.
        if (!breathable) {
            operationallyActive = false;
        }
        // Runs last so the atmosphere helpers see the completed snapshot, including the new
        // breathable flag.
        RoomAtmosphere.syncStorageCapacity(this);
        RoomAtmosphere.refreshCachedStage(this);
    }

}
