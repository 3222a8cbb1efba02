/*
 * Brings a game folder in line with a patch server's manifest on a background task. Both public
 * entry points fetch the server manifest, then choose the files to download in one of two ways: by
 * diffing the manifest against the locally saved copy of the last applied one (quick check), or by
 * hashing every file on disk (full check). The quick path falls back to hashing when there is no
 * usable local copy or the hash algorithm changed. Entries that would leave the game folder are
 * dropped, obsolete files are deleted, and the rest go to a DownloadManager. The server manifest
 * becomes the local copy only when nothing needs downloading or from the download completion
 * callback.
 */
package com.alvito.launcher.service.game;

import com.alvito.launcher.config.AppConfig;
import com.alvito.launcher.config.ConfigPaths;
import com.alvito.launcher.config.LauncherConstants;
import com.alvito.launcher.i18n.I18n;
import com.alvito.launcher.model.PatchFileEntry;
import com.alvito.launcher.model.PatchManifest;
import com.alvito.launcher.util.ErrorUtil;
import com.alvito.launcher.util.HttpUtil;
import com.alvito.launcher.util.ThreadUtil;
import com.alvito.launcher.util.XmlUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchService {

    private static final Logger log = LoggerFactory.getLogger(PatchService.class);

    /**
     * Lower-case file names, matched against the last path segment with any .zip removed, that the
     * quick diff never schedules; a full hash check still verifies them.
     */
    private static final Set<String> QUICK_CHECK_EXCLUDED_FILES =
            Set.of("chatfilter.ini", "l2compiledshader.bin", "option.ini", "windowsinfo.ini");

    private final AppConfig config;
    /**
     * Replaced on every run that has files to download and null until the first such run, which is
     * why cancelUpdate checks it.
     */
    private DownloadManager downloadManager;

    @FunctionalInterface
    public interface ProgressCallback {
        /**
         * Handed unchanged to DownloadManager.downloadAll; this class never calls it itself.
         */
        void onProgress(double progress, String speed, String fileName, String elapsed, String eta);
    }

    @FunctionalInterface
    public interface CheckCallback {
        /**
         * progress runs from 0 to 1, current and total count manifest entries, and displayPath is
         * the entry path with any trailing .zip removed.
         */
        void onCheckProgress(double progress, String displayPath, int current, int total);
    }

    public PatchService(AppConfig config) {
        this.config = config;
    }

    // ── Quick check (manifest diff) ──

    public void quickCheck(Runnable onStart, CheckCallback onCheck,
                           ProgressCallback onProgress, Runnable onComplete,
                           Consumer<String> onError) {
        checkForUpdates(true, onStart, onCheck, onProgress, onComplete, onError);
    }

    // ── Full check (hash verification + download) ──

    public void fullCheck(Runnable onStart, CheckCallback onCheck,
                          ProgressCallback onProgress, Runnable onComplete,
                          Consumer<String> onError) {
        checkForUpdates(false, onStart, onCheck, onProgress, onComplete, onError);
    }

    /**
     * The two early returns run onComplete synchronously on the caller's thread and start nothing;
     * otherwise onStart and all later callbacks run on the asynchronous task, or on whatever
     * threads DownloadManager uses.
     */
    private void checkForUpdates(boolean quickCheck, Runnable onStart, CheckCallback onCheck,
                                  ProgressCallback onProgress, Runnable onComplete,
                                  Consumer<String> onError) {
        // Copied into a local once, so the whole run uses one base URL even if the shared static
        // value is reassigned meanwhile.
        String patchServerUrl = LauncherConstants.PATCH_SERVER_URL;
        String gamePath = config.getGamePath();

        // An empty URL means patching is turned off, and that is reported as completion rather
        // than an error.
        if (patchServerUrl.isEmpty()) {
            log.info("No manifest URL configured, skipping update check.");
            onComplete.run();
            return;
        }

        if (gamePath == null || gamePath.isEmpty()) {
            log.warn("Game path not configured, skipping update check.");
            onComplete.run();
            return;
        }

        CompletableFuture.runAsync(() -> {
            onStart.run();

            try {
                Path gameDir = Paths.get(gamePath);
                Path localManifestPath = ConfigPaths.getManifestFile(gamePath);

                // Plain concatenation, so the base URL is expected to end in a slash.
                String manifestUrl = patchServerUrl + "manifest.xml";
                log.info("Fetching manifest from {}", manifestUrl);

                String serverManifestXml = HttpUtil.getString(manifestUrl);
                PatchManifest serverManifest = XmlUtil.parseManifest(serverManifestXml, patchServerUrl);
                log.info("Server manifest loaded: {} files", serverManifest.getFiles().size());

                List<PatchFileEntry> toUpdate;
                // Only a successful manifest diff fills this list; after any hash check nothing is
                // deleted.
                List<Path> toDelete = new ArrayList<>();

                // The quick path needs the saved copy of the last applied manifest; without it a
                // quick check does the same work as a full check.
                if (quickCheck && Files.exists(localManifestPath)) {
                    // Quick check: compare hashes in memory
                    log.info("Quick check: comparing manifests");
                    try {
                        String localManifestXml = Files.readString(localManifestPath);
                        PatchManifest localManifest = XmlUtil.parseManifest(localManifestXml, patchServerUrl);

                        if (!serverManifest.getHashAlgo().equalsIgnoreCase(localManifest.getHashAlgo())) {
                            // Hashes from different algorithms can't be compared, so verify files on disk
                            log.info("Hash algo changed ({} -> {}), falling back to full check",
                                    localManifest.getHashAlgo(), serverManifest.getHashAlgo());
                            toUpdate = verifyFilesByHash(serverManifest, gameDir, onCheck);
                        } else {
                            toUpdate = findChangedFiles(localManifest, serverManifest, onCheck);
                            toDelete = findRemovedFiles(localManifest, serverManifest, gameDir);
                            log.info("Manifest comparison: {} to update, {} to delete", toUpdate.size(), toDelete.size());
                        }
                    } catch (Exception e) {
                        log.warn("Local manifest is corrupted, falling back to full check", e);
                        toUpdate = verifyFilesByHash(serverManifest, gameDir, onCheck);
                    }
                } else {
                    // No local manifest or full check - verify by hash
                    if (quickCheck) {
                        log.info("No local manifest found, falling back to full check");
                    }
                    log.info("Full check: verifying all files by hash");
                    toUpdate = verifyFilesByHash(serverManifest, gameDir, onCheck);
                }

                // Delete files no longer in manifest
                for (Path file : toDelete) {
                    try {
                        // Each file is tried on its own. A non-empty directory makes this throw an
                        // IOException, which is only logged.
                        Files.deleteIfExists(file);
                        log.info("Deleted removed file: {}", file);
                    } catch (IOException e) {
                        log.warn("Failed to delete file: {}", file, e);
                    }
                }

                // Entries from the hash check were already skipped there when outside the folder,
                // so this mainly filters diff results; an entry such as ../x is removed here.
                toUpdate.removeIf(entry -> {
                    if (resolveInGameDir(gameDir, entry.getPath()) == null) {
                        log.warn("Skipping manifest entry outside game folder: {}", entry.getPath());
                        return true;
                    }
                    return false;
                });

                // With nothing to download, the server manifest becomes the local baseline
                // straight away, so the next quick check diffs against it.
                if (toUpdate.isEmpty()) {
                    saveLocalManifest(localManifestPath, serverManifestXml);
                    onComplete.run();
                    return;
                }

                // A new manager is created for each run; the field lets cancelUpdate reach the one
                // that is currently downloading.
                downloadManager = new DownloadManager(LauncherConstants.MAX_DOWNLOAD_THREADS);
                // The baseline is saved only inside this completion callback, not on the onError
                // path, so the previous local manifest stays until this callback runs.
                downloadManager.downloadAll(toUpdate, gameDir, onProgress, () -> {
                    saveLocalManifest(localManifestPath, serverManifestXml);
                    onComplete.run();
                }, onError);

            } catch (Exception e) {
                log.error("Update check failed", e);
                onError.accept(ErrorUtil.getLocalizedNetworkError(e, I18n.get("patch.error.check_failed")));
            }
        });
    }

    /**
     * Returns the server entries that are new or whose hash differs, compared case-insensitively,
     * without touching the disk. Entries are matched by their exact path string, so an entry whose
     * path only changed case counts as new. Progress is reported for every entry, skipped ones
     * included, so it reaches 1.0 on the last one; for example, entry 1 of 4 reports 0.25.
     */
    private List<PatchFileEntry> findChangedFiles(PatchManifest local, PatchManifest server,
                                                   CheckCallback onCheck) {
        List<PatchFileEntry> toUpdate = new ArrayList<>();
        // Duplicate paths in the local manifest make toMap throw, and the caller's catch turns
        // that into a full hash check.
        Map<String, PatchFileEntry> localFiles = local.getFiles().stream()
                .collect(Collectors.toMap(PatchFileEntry::getPath, e -> e));

        List<PatchFileEntry> serverFiles = server.getFiles();
        int total = serverFiles.size();

        for (int i = 0; i < total; i++) {
            PatchFileEntry serverEntry = serverFiles.get(i);
            String path = serverEntry.getPath();

            // Report progress with display path (without .zip)
            double progress = (double) (i + 1) / total;
            // For example, data/pack.zip is shown and matched as data/pack.
            String displayPath = path.toLowerCase().endsWith(".zip") ? path.substring(0, path.length() - 4) : path;
            onCheck.onCheckProgress(progress, displayPath, i + 1, total);

            // Skip files excluded from quick check
            String fileName = displayPath.contains("/")
                    ? displayPath.substring(displayPath.lastIndexOf('/') + 1)
                    : displayPath;
            // Only the last segment counts: data/Option.ini becomes option.ini and is skipped
            // whatever folder it is in.
            if (QUICK_CHECK_EXCLUDED_FILES.contains(fileName.toLowerCase())) {
                log.debug("Skipping excluded file in quick check: {}", displayPath);
                continue;
            }

            PatchFileEntry localEntry = localFiles.get(path);

            if (localEntry == null) {
                // New file
                toUpdate.add(serverEntry);
            } else if (!serverEntry.getFileHash().equalsIgnoreCase(localEntry.getFileHash())) {
                // Hash changed
                toUpdate.add(serverEntry);
            }
        }

        return toUpdate;
    }

    /**
     * Lists local files whose entry no longer appears in the server manifest, matching paths
     * exactly. An archive entry maps to its path without .zip. Only files that exist right now are
     * returned, and paths that resolve outside the game folder are skipped.
     */
    private List<Path> findRemovedFiles(PatchManifest local, PatchManifest server, Path gameDir) {
        List<Path> toDelete = new ArrayList<>();

        Set<String> serverPaths = server.getFiles().stream()
                .map(PatchFileEntry::getPath)
                .collect(Collectors.toSet());

        for (PatchFileEntry localEntry : local.getFiles()) {
            if (!serverPaths.contains(localEntry.getPath())) {
                // File removed from manifest - delete if exists
                // Strip .zip extension if present (ZIP archives are extracted)
                String filePath = localEntry.getPath();
                if (filePath.toLowerCase().endsWith(".zip")) {
                    filePath = filePath.substring(0, filePath.length() - 4);
                }
                Path localFile = resolveInGameDir(gameDir, filePath);
                if (localFile == null) {
                    log.warn("Skipping manifest entry outside game folder: {}", localEntry.getPath());
                    continue;
                }
                if (Files.exists(localFile)) {
                    toDelete.add(localFile);
                }
            }
        }

        return toDelete;
    }

    /**
     * Hashes each entry's file on disk in a fixed pool of MAX_HASH_THREADS workers. It returns the
     * entries whose file is missing, has a different hash or could not be read. The result list is
     * synchronized because workers add to it concurrently. The call blocks until every task ends
     * or an hour passes, then sends one final 1.0 progress report.
     */
    private List<PatchFileEntry> verifyFilesByHash(PatchManifest manifest, Path gameDir,
                                                    CheckCallback onCheck) {
        List<PatchFileEntry> files = manifest.getFiles();
        int total = files.size();
        List<PatchFileEntry> toUpdate = Collections.synchronizedList(new ArrayList<>());
        // Counts finished entries, including skipped and failed ones, and drives the periodic
        // reporter.
        AtomicInteger checked = new AtomicInteger(0);
        int threads = LauncherConstants.MAX_HASH_THREADS;
        ExecutorService executor = Executors.newFixedThreadPool(threads);

        log.info("Starting parallel hash verification with {} threads", threads);

        // Progress reporter at 50ms interval
        String[] lastFileName = {""};
        ScheduledExecutorService reporter = Executors.newSingleThreadScheduledExecutor(ThreadUtil.daemonFactory("hash-progress-reporter"));
        reporter.scheduleAtFixedRate(() -> {
            int current = checked.get();
            // Skips 0 and total so the final 1.0 report sent after the pool ends is not
            // duplicated; for example, 30 of 120 done reports 0.25.
            if (current > 0 && current < total) {
                double progress = (double) current / total;
                onCheck.onCheckProgress(progress, lastFileName[0], current, total);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);

        for (PatchFileEntry entry : files) {
            executor.submit(() -> {
                try {
                    // Strip .zip extension if present (ZIP archives are extracted)
                    String filePath = entry.getPath();
                    if (filePath.toLowerCase().endsWith(".zip")) {
                        filePath = filePath.substring(0, filePath.length() - 4);
                    }

                    Path localFile = resolveInGameDir(gameDir, filePath);
                    if (localFile == null) {
                        log.warn("Skipping manifest entry outside game folder: {}", entry.getPath());
                        checked.incrementAndGet();
                        return;
                    }
                    boolean needsUpdate = false;

                    if (!Files.exists(localFile)) {
                        // File doesn't exist - needs download
                        needsUpdate = true;
                    } else {
                        // File exists - verify hash
                        String localHash = HashService.hashFile(localFile);
                        if (!localHash.equalsIgnoreCase(entry.getFileHash())) {
                            // Hash mismatch - needs update
                            needsUpdate = true;
                        }
                    }

                    if (needsUpdate) {
                        toUpdate.add(entry);
                    }

                    // Track progress
                    lastFileName[0] = filePath;
                    checked.incrementAndGet();
                } catch (IOException e) {
                    log.error("Error hashing file: {}", entry.getPath(), e);
                    toUpdate.add(entry); // If hashing fails, assume it needs update
                    checked.incrementAndGet();
                }
            });
        }

        // Stops new submissions but lets the queued tasks run; the wait below blocks the calling
        // thread until they finish or the limit passes.
        executor.shutdown();
        try {
            executor.awaitTermination(1, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            log.warn("Hash verification interrupted");
            Thread.currentThread().interrupt();
        }
        // Stops further periodic reports before the final callback is sent.
        reporter.shutdownNow();

        // Final callback
        onCheck.onCheckProgress(1.0, lastFileName[0], total, total);

        return toUpdate;
    }

    /**
     * Resolves a manifest path against the absolute, normalized game folder and returns null
     * unless the result lies strictly inside that folder. For example, with folder /games/x,
     * data/a.bin gives /games/x/data/a.bin, while ../y normalizes to /games/y and is rejected. A
     * path of . resolves to the folder itself and is also rejected, and an absolute entry path
     * replaces the base and fails the check. Text the platform cannot parse as a path yields null.
     */
    private static Path resolveInGameDir(Path gameDir, String relativePath) {
        Path base = gameDir.toAbsolutePath().normalize();
        Path resolved;
        try {
            resolved = base.resolve(relativePath).normalize();
        } catch (InvalidPathException e) {
            return null;
        }
        return resolved.startsWith(base) && !resolved.equals(base) ? resolved : null;
    }

    /**
     * A failed write is only logged, so the run still completes; the next quick check then diffs
     * against the older copy, or hashes everything if no copy exists.
     */
    private void saveLocalManifest(Path path, String manifestXml) {
        try {
            Files.writeString(path, manifestXml);
            log.info("Local manifest saved: {}", path);
        } catch (IOException e) {
            log.warn("Failed to save local manifest", e);
        }
    }

    /**
     * Acts only on the most recent run's manager. It does nothing before any download has started
     * and does not stop a diff or hash check in progress.
     */
    public void cancelUpdate() {
        if (downloadManager != null) {
            downloadManager.cancel();
        }
    }
}
