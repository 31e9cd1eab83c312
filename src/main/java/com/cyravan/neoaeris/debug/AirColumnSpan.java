package com.cyravan.neoaeris.debug;

/**
 * Lowest and highest Y of interior air in one (x, z) column for debug rendering.
 */
public record AirColumnSpan(int x, int z, int yMin, int yMax) {
}
