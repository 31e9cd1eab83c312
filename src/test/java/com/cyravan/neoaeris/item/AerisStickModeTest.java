/*
 * Pins AerisStickMode's ids to a literal order and checks fromId's fallback and the cycle of
 * next(). Needs no host or fixture.
 */
package com.cyravan.neoaeris.item;

import static com.cyravan.neoaeris.item.AerisStickMode.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Mode ids are stored in item data: they stay as they are, unknown ones read as the inspector, next() wraps. */
class AerisStickModeTest {
    @Test
    void idsAreStableAndUnknownIdsFallBack() {
        // The array index is the id each mode must keep, because ids are read back from stored
        // item data.
        AerisStickMode[] byId = {ROOM_INSPECTOR, SHELL_VISUALIZER, ATMOSPHERE_VISUALIZER, RECONFIGURE};
        for (int id = 0; id < byId.length; id++) {
            assertEquals(id, byId[id].id());
            assertSame(byId[id], fromId(id));
        }
        assertEquals(byId.length, values().length, "a new mode needs a new id here");
        // An id one past the last mode and a negative id both read as ROOM_INSPECTOR.
        assertSame(ROOM_INSPECTOR, fromId(4));
        assertSame(ROOM_INSPECTOR, fromId(-1));
    }

    @Test
    void nextCyclesInOrderAndWraps() {
        assertSame(SHELL_VISUALIZER, ROOM_INSPECTOR.next());
        assertSame(ATMOSPHERE_VISUALIZER, SHELL_VISUALIZER.next());
        assertSame(RECONFIGURE, ATMOSPHERE_VISUALIZER.next());
        assertSame(ROOM_INSPECTOR, RECONFIGURE.next());
    }
}
