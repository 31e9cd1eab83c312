/*
 * Holds a set of packed block-position keys and keeps an inclusive axis-aligned bounding box of
 * them up to date. Adding widens the box in place, while any removal or replace rebuilds it by
 * scanning every key, so removals cost time in proportion to the set size.
 */
package com.cyravan.neoaeris.shell;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Set of shell block keys with a cached bounding box.
 */
public final class ShellGraph {
    /**
     * Keys come from BlockPos.asLong and are decoded with BlockPos.of when the bounds are rebuilt.
     */
    private final Set<Long> shellKeys = new HashSet<>();
    private BlockPos minBound;
    private BlockPos maxBound;

    public boolean contains(BlockPos pos) {
        return shellKeys.contains(pos.asLong());
    }

    public boolean contains(long key) {
        return shellKeys.contains(key);
    }

    public void add(BlockPos pos) {
        // Bounds only grow for a new key; adding a key already present changes nothing.
        if (shellKeys.add(pos.asLong())) {
            refreshBounds(pos);
        }
    }

    public void addAll(Collection<BlockPos> positions) {
        for (BlockPos pos : positions) {
            add(pos);
        }
    }

    public void remove(BlockPos pos) {
        if (shellKeys.remove(pos.asLong())) {
            recomputeBounds();
        }
    }

    /**
     * Bounds are rebuilt once after the whole batch rather than once per removed position, and not
     * at all when no position was present.
     */
    public void removeAll(Collection<BlockPos> positions) {
        if (positions.isEmpty()) {
            return;
        }
        boolean removed = false;
        for (BlockPos pos : positions) {
            if (shellKeys.remove(pos.asLong())) {
                removed = true;
            }
        }
        if (removed) {
            recomputeBounds();
        }
    }

    public Set<Long> keys() {
        // A read-only view of the live set, so it reflects later additions and removals.
        return Collections.unmodifiableSet(shellKeys);
    }

    public int size() {
        return shellKeys.size();
    }

    public boolean isEmpty() {
        return shellKeys.isEmpty();
    }

    /**
     * Replacing with an empty set leaves both bounds null.
     */
    public void replace(Set<Long> keys) {
        shellKeys.clear();
        shellKeys.addAll(keys);
        recomputeBounds();
    }

    /**
     * Inclusive min corner of the shell AABB, or null when empty.
     */
    public BlockPos minBound() {
        return minBound;
    }

    /**
     * Inclusive max corner of the shell AABB, or null when empty.
     */
    public BlockPos maxBound() {
        return maxBound;
    }

    public boolean boundsContain(BlockPos pos) {
        if (minBound == null || maxBound == null) {
            return false;
        }
        // Inclusive on every axis: with bounds (0,-2,0) to (5,0,3), the position (5,0,3) is inside
        // and (6,0,3) is not.
        return pos.getX() >= minBound.getX() && pos.getX() <= maxBound.getX()
                && pos.getY() >= minBound.getY() && pos.getY() <= maxBound.getY()
                && pos.getZ() >= minBound.getZ() && pos.getZ() <= maxBound.getZ();
    }

    private void refreshBounds(BlockPos pos) {
        if (minBound == null) {
            minBound = pos.immutable();
            maxBound = pos.immutable();
            return;
        }
        // For example, a box from (0,0,0) to (0,0,0) widened by (5,-2,3) becomes (0,-2,0) to
        // (5,0,3).
        minBound = new BlockPos(
                Math.min(minBound.getX(), pos.getX()),
                Math.min(minBound.getY(), pos.getY()),
                Math.min(minBound.getZ(), pos.getZ())
        );
        maxBound = new BlockPos(
                Math.max(maxBound.getX(), pos.getX()),
                Math.max(maxBound.getY(), pos.getY()),
                Math.max(maxBound.getZ(), pos.getZ())
        );
    }

    private void recomputeBounds() {
        // Clearing first lets the first key in the loop seed the box again, and leaves null bounds
        // when the set is empty.
        minBound = null;
        maxBound = null;
        for (long key : shellKeys) {
            refreshBounds(BlockPos.of(key));
        }
    }
}
