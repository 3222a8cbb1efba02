/*
 * Checks that the local manifest path depends only on the normalized game folder. Empty or null
 * gives manifest.xml in the base directory, case and slash spellings of one folder share a file,
 * and different folders get different files.
 */
package com.alvito.launcher.config;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/** One local manifest per game folder, the same for spellings of one folder. */
class ConfigPathsTest {

    @Test
    void manifestFileFollowsTheNormalizedGamePath() {
        assertEquals(ConfigPaths.getBaseDir().resolve("manifest.xml"), ConfigPaths.getManifestFile(""));
        assertEquals(ConfigPaths.getBaseDir().resolve("manifest.xml"), ConfigPaths.getManifestFile(null));
        assertEquals(ConfigPaths.getManifestFile("C:\\Games\\L2"), ConfigPaths.getManifestFile("c:/games/l2"));
        assertNotEquals(ConfigPaths.getManifestFile("c:/games/l2"), ConfigPaths.getManifestFile("c:/games/l3"));
    }
}
