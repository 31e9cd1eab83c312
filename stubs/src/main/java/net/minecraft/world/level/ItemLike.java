// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: anything that stands for an item (items, blocks with a block item).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
