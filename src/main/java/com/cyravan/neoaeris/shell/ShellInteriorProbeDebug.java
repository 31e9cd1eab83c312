/*
 * Picks a probe limit for a room's interior: the room's volume plus 64, or 4096 if that is larger,
 * and never above the configured maximum interior volume.
 */
package com.cyravan.neoaeris.shell;

import com.cyravan.neoaeris.config.NeoAerisConfig;
import com.cyravan.neoaeris.room.OxygenRoom;

public final class ShellInteriorProbeDebug {
    private static final int MIN_MEMBERSHIP_PROBE_LIMIT = 4096;

    private ShellInteriorProbeDebug() {
    }

    public static int probeLimitFor(OxygenRoom room) {
        int maxInterior = NeoAerisConfig.getMaxInteriorVolume();
        int volume = room == null ? 0 : room.getInteriorVolume();
        // A null room or a volume that is not positive gets the 4096 floor, still capped by the
        // maximum.
        if (volume <= 0) {
            return Math.min(maxInterior, MIN_MEMBERSHIP_PROBE_LIMIT);
        }
        // For example, a volume of 10000 with a maximum of 50000 gives 10064.
        return Math.min(maxInterior, Math.max(MIN_MEMBERSHIP_PROBE_LIMIT, volume + 64));
    }
}
