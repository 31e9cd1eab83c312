/*
 * Lists four anchor display states, each serialized through StringRepresentable under the
 * lower-case name given in its constructor.
 */
package com.cyravan.neoaeris.block;

import net.minecraft.util.StringRepresentable;

public enum AnchorVisualState implements StringRepresentable {
    ACTIVE("active"),
    PASSIVE("passive"),
    SCANNING("scanning"),
    ERROR("error");

    private final String name;

    AnchorVisualState(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
