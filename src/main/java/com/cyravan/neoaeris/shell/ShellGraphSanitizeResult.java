package com.cyravan.neoaeris.shell;

import java.util.Set;

/**
 * Result of a sanitize pass over a shell key set.
 *
 * @param shellKeys material (or still-unloaded) shell blocks only
 * @param strippedLoadedNonShell loaded keys removed because the block is not shell material
 */
public record ShellGraphSanitizeResult(Set<Long> shellKeys, Set<Long> strippedLoadedNonShell) {
    /**
     * True only for loaded non-shell strips. Dropped controller blocks are not counted here.
     */
    public boolean hadMaterialStrip() {
        return !this.strippedLoadedNonShell.isEmpty();
    }
}
