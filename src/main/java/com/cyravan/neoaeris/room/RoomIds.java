/*
 * Derives a room id as a name-based UUID from a fixed namespace and the anchor UUID. The same
 * primary anchor therefore yields the same room id on every run.
 */
package com.cyravan.neoaeris.room;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Deterministic room identity from the primary anchor.
 */
public final class RoomIds {

    private static final String ROOM_NAMESPACE = "neoaeris:room";

    private RoomIds() {}

    public static UUID forPrimaryAnchor(UUID anchorUuid) {
        String seed = ROOM_NAMESPACE + "|" + anchorUuid;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }
}
