// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a plain holder for a block's codec factory.
package com.mojang.serialization;

import java.util.function.Function;

public final class MapCodec<A> {
    private final Function<?, ? extends A> factory;

    public MapCodec(Function<?, ? extends A> factory) { this.factory = factory; }

    public Function<?, ? extends A> factory() { return factory; }
}
