/*
 * Holds an immutable snapshot of a room's interior cells as packed BlockPos longs, together with
 * the interior volume and a version number supplied by the caller. The factories return null for
 * missing or empty input or a non-positive volume, so every instance holds at least one key.
 * Lookups go through an unmodifiable set, while a parallel array is kept for export as copies.
 */
package com.cyravan.neoaeris.room;

import com.cyravan.neoaeris.shell.ShellEnclosureValidator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class InteriorMembershipIndex {
    private final long version;
    private final int interiorVolume;
    /**
     * Parallel copy of the keys; from fromPassableKeys it keeps duplicates that the set collapses,
     * e.g. keys {7, 7} give an array of length 2 but one set entry.
     */
    private final long[] interiorKeys;
    private final Set<Long> interiorKeySet;

    private InteriorMembershipIndex(long version, int interiorVolume, long[] interiorKeys, Set<Long> interiorKeySet) {
        this.version = version;
        this.interiorVolume = interiorVolume;
        this.interiorKeys = interiorKeys;
        this.interiorKeySet = interiorKeySet;
    }

    /**
     * The volume is taken as given, not derived from the key count; Set.copyOf yields the
     * unmodifiable lookup set.
     */
    public static InteriorMembershipIndex fromPassable(Set<Long> interiorPassable, int interiorVolume, long version) {
        if (interiorPassable == null || interiorPassable.isEmpty() || interiorVolume <= 0) {
            return null;
        }
        long[] arr = new long[interiorPassable.size()];
        int i = 0;
        for (long key : interiorPassable) {
            arr[i++] = key;
        }
        return new InteriorMembershipIndex(version, interiorVolume, arr, Set.copyOf(interiorPassable));
    }

    public static InteriorMembershipIndex fromPassableKeys(long[] interiorKeys, int interiorVolume, long version) {
        if (interiorKeys == null || interiorKeys.length == 0 || interiorVolume <= 0) {
            return null;
        }
        Set<Long> set = new HashSet<>(interiorKeys.length);
        for (long key : interiorKeys) {
            set.add(key);
        }
        return new InteriorMembershipIndex(version, interiorVolume, Arrays.copyOf(interiorKeys, interiorKeys.length),
            Collections.unmodifiableSet(set));
    }

    /**
     * An analysis that isn't enclosed yields no index, the same as empty input.
     */
    public static InteriorMembershipIndex fromAnalysis(ShellEnclosureValidator.EnclosureAnalysis analysis, long version) {
        if (analysis == null || !analysis.enclosed()) {
            return null;
        }
        return fromPassable(analysis.interiorPassable(), analysis.interiorVolume(), version);
    }

    public long version() {
        return version;
    }

    public int interiorVolume() {
        return interiorVolume;
    }

    /**
     * Returns a fresh copy each call, so callers can't alter the stored array.
     */
    public long[] interiorKeysArray() {
        return Arrays.copyOf(interiorKeys, interiorKeys.length);
    }

    public boolean contains(long passableKey) {
        return interiorKeySet.contains(passableKey);
    }

    public boolean contains(BlockPos pos) {
        return interiorKeySet.contains(pos.asLong());
    }

    /**
     * Because the factories reject empty input, an index built by them is never empty.
     */
    public boolean isEmpty() {
        return interiorKeySet.isEmpty();
    }

    /**
     * Returns the set itself rather than a copy; both factories make it unmodifiable, so callers
     * can read it but not change it.
     */
    public Collection<Long> interiorKeys() {
        return interiorKeySet;
    }
}
