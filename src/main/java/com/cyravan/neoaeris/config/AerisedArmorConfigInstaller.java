/*
 * Under a class-wide lock, reads the server TOML and, only if the file exists and lacks the armor
 * sets key, splices in the armor block from an embedded defaults resource. The resource is cut at
 * its marker comment, and a position is picked: before [shell] inside the general section,
 * otherwise before the next known section after the atmosphere heading. The snippet is indented to
 * match the entries under [general], and the whole file is written back. Every failure is logged
 * and reported as false, so callers can treat false as "nothing written".
 */
package com.cyravan.neoaeris.config;

import com.cyravan.neoaeris.NeoAerisMod;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Inserts the embedded default aerised armor sets into the server TOML when the
 * file exists but does not yet contain the armor set key.
 */
public final class AerisedArmorConfigInstaller {

    /** Serializes reads and writes of the server config file. */
    private static final Object INSTALL_LOCK = new Object();

    private static final String CONFIG_FILE = "neoaeris-server.toml";
    private static final String GENERAL_SECTION = "general";
    private static final String ATMOSPHERE_SECTION = "atmosphere";
    private static final String SETS_KEY = "aerisedArmorSets";
    private static final String DEFAULTS_RESOURCE = "/neoaeris/aerised_armor_defaults.toml";
    private static final String ARMOR_SNIPPET_START = "# Aerised armor sets.";
    /**
     * Searched for from the atmosphere heading onward; the earliest match ends the region where
     * the snippet goes.
     */
    private static final String[] NEXT_SECTION_MARKERS = {
            "\n[shell]", "\n#Shell",
            "\n#Air", "\n#Room", "\n#Energy", "\n#Atmosphere",
            "\n[air]", "\n[room]", "\n[energy]", "\n[atmosphere]"
    };

    private AerisedArmorConfigInstaller() {
        // utility
    }

    public static Path serverConfigPath() {
        return FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE);
    }

    /**
     * Adds the default aerised armor sets to the server TOML if the key is missing.
     *
     * @return true if this call wrote the defaults into the file.
     */
    public static boolean ensureDefaultsPresent() {
        synchronized (INSTALL_LOCK) {
            Path path = serverConfigPath();
            // A missing file is not created here, so an early call just returns false.
            if (!path.toFile().isFile()) {
                NeoAerisMod.LOGGER.warn(
                        "[AerisedArmor] Server config not found at {} (defaults not installed yet)",
                        path
                );
                return false;
            }

            try {
                String content = Files.readString(path, StandardCharsets.UTF_8);

                // This is a plain substring test, so any mention of the key, even in a comment,
                // counts as already installed.
                if (content.contains(SETS_KEY)) {
                    return false;
                }

                // Empty covers a missing resource, a resource without the start marker, and a read
                // error.
                String snippet = loadEmbeddedArmorSnippet();
                if (snippet.isEmpty()) {
                    NeoAerisMod.LOGGER.error(
                            "[AerisedArmor] Embedded defaults resource is empty: {}",
                            DEFAULTS_RESOURCE
                    );
                    return false;
                }

                int insertAt = findArmorInsertIndex(content);
                String indent = detectSectionChildIndent(content, GENERAL_SECTION);
                String indentedSnippet = indentSnippet(snippet, indent);
                // A newline is added only when the text before the insert point does not already
                // end in one, such as when the snippet goes at the end of a file with no final
                // newline; the text after it begins with the marker's own newline.
                String updated = content.substring(0, insertAt)
                        + (insertAt > 0 && content.charAt(insertAt - 1) != '\n' ? "\n" : "")
                        + indentedSnippet
                        + content.substring(insertAt);

                Files.writeString(path, updated, StandardCharsets.UTF_8);

                // Counted from the unindented snippet; a set header behind a leading "#" is not
                // counted.
                int installedSets = countActiveArmorSets(snippet);
                NeoAerisMod.LOGGER.info(
                        "[AerisedArmor] Installed {} default armor set(s) into {}",
                        installedSets,
                        path
                );
                return true;
            } catch (Exception exception) {
                NeoAerisMod.LOGGER.error(
                        "[AerisedArmor] Failed to install defaults into {}",
                        path,
                        exception
                );
                return false;
            }
        }
    }

    private static String loadEmbeddedArmorSnippet() {
        try (InputStream input = AerisedArmorConfigInstaller.class.getResourceAsStream(DEFAULTS_RESOURCE)) {
            if (input == null) {
                NeoAerisMod.LOGGER.error("[AerisedArmor] Missing embedded defaults: {}", DEFAULTS_RESOURCE);
                return "";
            }

            String resource = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            // Everything before the marker comment is dropped, and trailing whitespace is
            // stripped.
            int start = resource.indexOf(ARMOR_SNIPPET_START);
            if (start < 0) {
                return "";
            }
            return resource.substring(start).stripTrailing();
        } catch (Exception exception) {
            NeoAerisMod.LOGGER.error("[AerisedArmor] Failed to read embedded defaults", exception);
            return "";
        }
    }

    private static int findArmorInsertIndex(String content) {
        // The first choice is just before "\n[shell]" after [general], which puts the snippet at
        // the end of the general section.
        int generalStart = content.indexOf("[" + GENERAL_SECTION + "]");
        if (generalStart >= 0) {
            int shellStart = content.indexOf("\n[shell]", generalStart);
            if (shellStart >= 0) {
                return shellStart;
            }
        }

        int searchFrom = indexOfAtmosphereSection(content);
        if (searchFrom < 0) {
            searchFrom = 0;
        }

        // If no marker follows, the snippet is appended at the end of the file.
        int best = content.length();
        for (String marker : NEXT_SECTION_MARKERS) {
            int idx = content.indexOf(marker, searchFrom);
            if (idx >= 0 && idx < best) {
                best = idx;
            }
        }
        return best;
    }

    private static int indexOfAtmosphereSection(String content) {
        int bracket = content.indexOf("[" + ATMOSPHERE_SECTION + "]");
        if (bracket >= 0) {
            return bracket;
        }
        // Fallback for a commented heading, matched without regard to case.
        return content.toLowerCase(Locale.ROOT).indexOf("#" + ATMOSPHERE_SECTION);
    }

    /**
     * Scans the lines under the section header and returns the leading whitespace of the first
     * indented line; for example, "  key = 1" gives two spaces. An unindented comment or header
     * reached first, a missing section or no indented line gives a tab; unindented key lines are
     * passed over.
     */
    private static String detectSectionChildIndent(String content, String sectionName) {
        int sectionStart = content.indexOf("[" + sectionName + "]");
        if (sectionStart < 0) {
            return "\t";
        }

        int lineStart = content.indexOf('\n', sectionStart);
        if (lineStart < 0) {
            return "\t";
        }
        // Skips past the newline that ends the header line itself.
        lineStart++;

        while (lineStart < content.length()) {
            int lineEnd = content.indexOf('\n', lineStart);
            if (lineEnd < 0) {
                lineEnd = content.length();
            }

            String line = content.substring(lineStart, lineEnd);
            if (!line.isBlank()) {
                if ((line.startsWith("#") && !line.startsWith("\t") && !line.startsWith(" "))
                        || (line.startsWith("[") && !line.startsWith("\t") && !line.startsWith(" "))) {
                    return "\t";
                }

                int indentEnd = 0;
                while (indentEnd < line.length()
                        && (line.charAt(indentEnd) == '\t' || line.charAt(indentEnd) == ' ')) {
                    indentEnd++;
                }
                if (indentEnd > 0) {
                    return line.substring(0, indentEnd);
                }
            }

            lineStart = lineEnd + 1;
        }

        return "\t";
    }

    private static String indentSnippet(String snippet, String indent) {
        // The -1 limit keeps trailing empty lines, so the snippet's line count is kept; empty
        // lines stay unindented, while whitespace-only lines still get the prefix.
        String[] lines = snippet.split("\n", -1);
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                builder.append('\n');
            }

            String line = lines[i];
            if (!line.isEmpty()) {
                builder.append(indent);
            }
            builder.append(line);
        }

        return builder.toString();
    }

    private static int countActiveArmorSets(String snippet) {
        int count = 0;
        for (String line : snippet.split("\n")) {
            String trimmed = line.stripLeading();
            if (trimmed.startsWith("[[atmosphere.aerisedArmorSets]]")) {
                count++;
            }
        }
        return count;
    }
}
