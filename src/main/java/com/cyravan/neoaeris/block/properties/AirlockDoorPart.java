package com.cyravan.neoaeris.block.properties;

import net.minecraft.util.StringRepresentable;

/**
 * The six parts of the airlock door: two wide (spread toward the clockwise side of FACING) and
 * three high. Serialized names must stay lowercase to be valid block state values.
 */
public enum AirlockDoorPart implements StringRepresentable {
    BOTTOM("bottom", 0, 0),
    BOTTOM_RIGHT("bottom_right", 1, 0),
    MIDDLE("middle", 0, 1),
    MIDDLE_RIGHT("middle_right", 1, 1),
    TOP("top", 0, 2),
    TOP_RIGHT("top_right", 1, 2);

    private final String name;
    private final int spreadOffset;
    private final int heightOffset;

    AirlockDoorPart(String name, int spreadOffset, int heightOffset) {
        this.name = name;
        this.spreadOffset = spreadOffset;
        this.heightOffset = heightOffset;
    }

    public int spreadOffset() {
        return spreadOffset;
    }

    public int heightOffset() {
        return heightOffset;
    }

    /**
     * The bottom part at spread 0 is the controller, the only part with a block entity.
     */
    public boolean isController() {
        return this == BOTTOM;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
