/*
 * Shell validation states of a room; persistence stores them by ordinal, so their order is part of
 * the save format.
 */
package com.cyravan.neoaeris.shell;

public enum ShellRoomState {
    INVALID,
    SCANNING,
    VALID
}
