/*
 * Runs PatchService full and quick checks against one project's patch folder, served by the stub
 * from copied test data. Because the data is a copy, tests can change server files between checks.
 * Each check is awaited through its completion or error callback and reports the file names given
 * to the progress callback as downloaded. The patch URL is a global constant set by serverFolder,
 * so every test calls it before running checks.
 */
package com.alvito.launcher.service.game;

import com.alvito.launcher.TestEnv;
import com.alvito.launcher.config.AppConfig;
import com.alvito.launcher.config.ConfigPaths;
import com.alvito.launcher.config.LauncherConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Update check and download against a project's patch folder on the stand-in. */
class PatchServiceTest {

    private Path gameDir;
    private PatchService patchService;

    @BeforeAll
    static void start() throws Exception {
        TestEnv.start();
    }

    /**
     * Points the patch URL at the project, creates a fresh empty game folder and service, and
     * returns that project's folder in the stub data.
     */
    private Path serverFolder(String project) throws Exception {
        LauncherConstants.PATCH_SERVER_URL = TestEnv.stub.baseUrl() + "/patches/" + project + "/";
        gameDir = Files.createTempDirectory("game");
        AppConfig config = new AppConfig();
        config.setGamePath(gameDir.toString());
        patchService = new PatchService(config);
        return TestEnv.data.resolve("patches").resolve(project);
    }

    /** Runs one check to its end and returns the files it downloaded. */
    private Set<String> check(boolean quick) throws Exception {
        Set<String> downloaded = ConcurrentHashMap.newKeySet();
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Only the file name from progress reports is kept; status and file-check callbacks are
        // ignored.
        PatchService.ProgressCallback onProgress = (progress, speed, fileName, elapsed, eta) -> downloaded.add(fileName);
        if (quick) {
            patchService.quickCheck(() -> { }, (p, f, c, t) -> { }, onProgress, () -> done.complete(null),
                    error -> done.completeExceptionally(new AssertionError(error)));
        } else {
            patchService.fullCheck(() -> { }, (p, f, c, t) -> { }, onProgress, () -> done.complete(null),
                    error -> done.completeExceptionally(new AssertionError(error)));
        }
        // A service error surfaces here as an ExecutionException around an AssertionError, and a
        // check that never ends fails after 30 s.
        done.get(30, TimeUnit.SECONDS);
        return downloaded;
    }

    @Test
    void fullCheckDownloadsAllThenQuickCheckFollowsTheServer() throws Exception {
        Path server = serverFolder("classic");
        assertEquals(Set.of("system/interface.ini", "system/servers.txt", "system/video.ini"), check(false));
        assertEquals(Files.readString(server.resolve("system/video.ini")), Files.readString(gameDir.resolve("system/video.ini")));
        assertTrue(Files.exists(ConfigPaths.getManifestFile(gameDir.toString())));
        // Right after a full check nothing differs, so a quick check downloads nothing.
        assertEquals(Set.of(), check(true));

        Files.writeString(server.resolve("system/video.ini"), "[Video]\nWidth=800\n");
        Files.delete(server.resolve("system/servers.txt"));
        // The changed server file is downloaded again, and the file removed from the server is
        // deleted locally.
        assertEquals(Set.of("system/video.ini"), check(true));
        assertEquals("[Video]\nWidth=800\n", Files.readString(gameDir.resolve("system/video.ini")));
        assertFalse(Files.exists(gameDir.resolve("system/servers.txt")));
    }

    @Test
    void quickCheckSkipsExcludedFilesAndPathsOutsideTheGameFolderAndRepairsAfterBadManifest() throws Exception {
        Path server = serverFolder("test");
        Files.writeString(server.resolve("system/option.ini"), "sound=1\n");
        assertTrue(check(false).contains("system/option.ini"));
        Files.writeString(server.resolve("system/option.ini"), "sound=0\n");
        // A server change to option.ini is ignored by the quick check and picked up only by the
        // next full check.
        assertEquals(Set.of(), check(true));
        assertEquals(Set.of("system/option.ini"), check(false));

        Path manifest = ConfigPaths.getManifestFile(gameDir.toString());
        // A file beside the game folder, added to the local manifest as ../name, must be neither
        // downloaded nor deleted by the quick check.
        Path outside = Files.writeString(gameDir.resolveSibling(gameDir.getFileName() + "-outside.txt"), "keep");
        Files.writeString(manifest, Files.readString(manifest).replace("</manifest>",
                "<file path=\"../" + outside.getFileName() + "\" hash=\"0\" size=\"1\"/></manifest>"));
        assertEquals(Set.of(), check(true));
        assertTrue(Files.exists(outside));

        // An unreadable local manifest must not stop the quick check from restoring the locally
        // changed video.ini.
        Files.writeString(manifest, "not xml");
        Files.writeString(gameDir.resolve("system/video.ini"), "changed locally");
        assertEquals(Set.of("system/video.ini"), check(true));
    }

    @Test
    void cancelStopsTheDownloadWithoutCompleting() throws Exception {
        serverFolder("test");
        CompletableFuture<Void> done = new CompletableFuture<>();
        patchService.fullCheck(() -> { }, (p, f, c, t) -> { },
                (progress, speed, fileName, elapsed, eta) -> patchService.cancelUpdate(),
                () -> done.complete(null), error -> done.complete(null));
        assertThrows(TimeoutException.class, () -> done.get(2, TimeUnit.SECONDS));
        assertFalse(Files.exists(ConfigPaths.getManifestFile(gameDir.toString())));
    }
}
