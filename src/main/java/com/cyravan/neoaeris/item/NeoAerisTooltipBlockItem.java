/*
 * Block item that adds one translated gray tooltip line, taken from a key given at construction,
 * after the tooltip lines that BlockItem builds.
 */
package com.cyravan.neoaeris.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;

/** Block item with one translated gray tooltip line. */
public class NeoAerisTooltipBlockItem extends BlockItem {
    /**
     * The key is stored, not a resolved text, so the line is translated each time the tooltip is
     * built.
     */
    private final String tooltipKey;

    public NeoAerisTooltipBlockItem(Block block, Properties properties, String tooltipKey) {
        super(block, properties);
        this.tooltipKey = tooltipKey;
    }

    /**
     * The line goes after the usual ones.
     */
    @Override
    public void appendHoverText(@NotNull ItemStack stack, @NotNull TooltipContext context,
            @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // super runs first, so the extra line comes after the standard lines.
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable(tooltipKey).withStyle(ChatFormatting.GRAY));
    }
}
