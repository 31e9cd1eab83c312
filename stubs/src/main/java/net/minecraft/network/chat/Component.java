// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: chat text, rendered through the lang files.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.ChatFormatting;

public interface Component {
    /** The whole text: own contents, then the siblings, translations resolved through en_us.json. */
    String getString();

    /** Own contents only (no siblings). */
    String getContents();

    List<Component> getSiblings();

    /** Colour and formats set with withStyle, kept so the host can print colours. */
    List<ChatFormatting> getFormats();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
