/*
 * Reads and writes the stick's mode as one byte in the stack's custom data component, falling back
 * to ROOM_INSPECTOR for other items or stacks with no custom data. It also turns the mode into a
 * float for item model properties.
 */
package com.cyravan.neoaeris.item;

import com.cyravan.neoaeris.registry.NeoAerisRegistries;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Helpers for {@link AerisStickMode} stored in {@link DataComponents#CUSTOM_DATA}. */
public final class AerisStickData {
    private static final String TAG_MODE = "AerisMode";

    private AerisStickData() {
    }

    public static boolean isAerisStick(ItemStack stack) {
        return stack.is(NeoAerisRegistries.AERIS_STICK.get());
    }

    public static AerisStickMode getMode(ItemStack stack) {
        if (!isAerisStick(stack)) {
            return AerisStickMode.ROOM_INSPECTOR;
        }
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) {
            return AerisStickMode.ROOM_INSPECTOR;
        }
        // A missing key reads as 0 and unknown ids fall back in fromId, so both give
        // ROOM_INSPECTOR.
        return AerisStickMode.fromId(custom.copyTag().getByte(TAG_MODE));
    }

    public static void setMode(ItemStack stack, AerisStickMode mode) {
        if (!isAerisStick(stack)) {
            return;
        }
        // A fresh tag is built, so setting the mode replaces any other keys held in the stack's
        // custom data.
        CompoundTag tag = new CompoundTag();
        tag.putByte(TAG_MODE, (byte) mode.id());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Mode id as a float item property value. */
    public static float modeProperty(ItemStack stack) {
        // Ids 0 to 3 become property values 0.0 to 1.0, as the game clamps item properties to 0..1.
        return getMode(stack).id() / 3.0F;
    }
}
