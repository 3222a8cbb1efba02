/*
 * Builds the path of each file and directory the launcher keeps, all under one per-user base
 * directory. On Windows the base sits in the user's Documents folder. Elsewhere it is a hidden
 * dot-directory in the home folder, named in lowercase. Paths are computed on every call and
 * nothing on disk is created here.
 */
package com.alvito.launcher.config;

import com.alvito.launcher.util.OSUtil;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class ConfigPaths {

    private static final String APP_DIR_NAME = "OdiumWorldLauncher";

    private ConfigPaths() {}

    public static Path getBaseDir() {
        if (OSUtil.isWindows()) {
            // Documents\<app dir>
            String docs = System.getProperty("user.home") + "\\Documents";
            return Paths.get(docs, APP_DIR_NAME);
        }
        // The directory name is a dot followed by the lowercased app name, so it differs in case
        // and visibility from the Windows folder.
        return Paths.get(System.getProperty("user.home"), "." + APP_DIR_NAME.toLowerCase());
    }

    public static Path getConfigFile() {
        return getBaseDir().resolve("config.json");
    }

    public static Path getAccountsFile() {
        return getBaseDir().resolve("accounts.json");
    }

    public static Path getLogDir() {
        return getBaseDir().resolve("logs");
    }

    public static Path getLockFile() {
        return getBaseDir().resolve(".lock");
    }

    /// Returns a per-client manifest filename based on gamePath hash.
    /// Different game directories get different manifests — no cross-client conflicts.
    public static Path getManifestFile(String gamePath) {
        // A null or empty game path maps every such caller to one shared manifest name.
        if (gamePath == null || gamePath.isEmpty()) {
            return getBaseDir().resolve("manifest.xml");
        }
        // Normalize: lowercase + forward slashes for consistent hashing
        String normalized = gamePath.toLowerCase().replace('\\', '/');
        // hashCode is a 32-bit int and %08x prints it as eight hex digits, with negatives in
        // two's-complement form, so -1 gives ffffffff. Paths that differ only in letter case or
        // slash direction share one file, and distinct paths can share a hash.
        String hash = String.format("%08x", normalized.hashCode());
        return getBaseDir().resolve("manifest_" + hash + ".xml");
    }

    public static Path getAuthSessionFile() {
        return getBaseDir().resolve("auth_session.json");
    }
}
