/*
 * Downloads a list of patch files in parallel on a pool of daemon threads and reports their
 * combined progress. downloadAll submits one task per entry, and each task streams its file
 * through download. download's read wrapper adds byte counts to a shared counter and throws once
 * the shared stopped flag is set. Progress is reported roughly every 100 ms across all threads,
 * plus once as each file ends. The task that finishes last shuts the pool down and runs
 * onComplete; the first failure sets stopped, kills the pool and runs onError, and cancel sets the
 * same flag so that running reads stop.
 */
package com.alvito.launcher.service.game;

import com.alvito.launcher.i18n.I18n;
import com.alvito.launcher.model.PatchFileEntry;
import com.alvito.launcher.util.ErrorUtil;
import com.alvito.launcher.util.FormatUtil;
import com.alvito.launcher.util.HttpUtil;
import com.alvito.launcher.util.ThreadUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads patch files on a fixed number of threads into the game folder. A {@code .zip} entry
 * holds one file and is written extracted, to its path less {@code .zip}.
 */
public class DownloadManager {

    private static final Logger log = LoggerFactory.getLogger(DownloadManager.class);
    /**
     * The smallest gap between throttled progress reports, enforced across all threads through the
     * shared lastReport timestamp.
     */
    private static final long REPORT_INTERVAL_MS = 100;

    /**
     * One client shared by every instance; Redirect.NORMAL follows redirects except from HTTPS to
     * HTTP.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final int threads;
    /**
     * Shared by all tasks and by cancel, and never reset once true, so after a cancel or a failure
     * this instance's later runs stop at once.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Null until downloadAll runs, which is why cancel checks it before shutting the pool down.
     */
    private ExecutorService executor;

    public DownloadManager(int threads) {
        this.threads = threads;
    }

    /**
     * Progress is reported as (share of bytes done, speed, file shown without .zip, elapsed, ETA).
     * onComplete runs once all files are written, onError with a localized text on the first
     * failure; after {@link #cancel()} neither runs.
     */
    public void downloadAll(List<PatchFileEntry> entries, Path gameDir,
                            PatchService.ProgressCallback onProgress,
                            Runnable onComplete, Consumer<String> onError) {
        // The sum of archive sizes, floored at 1 so that the progress division never divides by
        // zero; with an empty list no task is submitted, so neither callback runs.
        long totalBytes = Math.max(1, entries.stream().mapToLong(PatchFileEntry::getArchiveSize).sum());
        AtomicLong downloaded = new AtomicLong();
        AtomicLong lastReport = new AtomicLong();
        // Counts the files still to finish; the task that brings it to 0 is the one that ends the
        // run.
        AtomicInteger remaining = new AtomicInteger(entries.size());
        long startTime = System.currentTimeMillis();

        executor = Executors.newFixedThreadPool(threads, ThreadUtil.daemonFactory("patch-download"));
        log.info("Downloading {} files on {} threads", entries.size(), threads);

        for (PatchFileEntry entry : entries) {
            executor.submit(() -> {
                // A task that starts after a cancel or a failure returns without opening a
                // connection.
                if (stopped.get()) {
                    return;
                }
                // The display path is also the target path, so a.pak.zip is written to
                // gameDir/a.pak.
                String fileName = displayPath(entry.getPath());
                Runnable report = () -> {
                    long done = downloaded.get();
                    long elapsed = System.currentTimeMillis() - startTime;
                    // Bytes per second over the whole run; for example, 5,000,000 bytes after
                    // 2,000 ms give 2,500,000 B/s.
                    double rate = elapsed > 0 ? done * 1000.0 / elapsed : 0;
                    // The remaining time in ms at that rate; with 10,000,000 bytes in total,
                    // (10,000,000 - 5,000,000) / 2,500,000 * 1000 = 2,000 ms.
                    long eta = rate > 0 ? (long) ((totalBytes - done) / rate * 1000) : 0;
                    // Capped at 1.0 because the bytes read can exceed the summed archive sizes.
                    onProgress.onProgress(Math.min(1.0, (double) done / totalBytes), FormatUtil.formatSpeed(rate),
                            fileName, FormatUtil.formatDuration(elapsed), FormatUtil.formatDuration(eta));
                };
                try {
                    download(entry, gameDir.resolve(fileName), bytes -> {
                        downloaded.addAndGet(bytes);
                        long now = System.currentTimeMillis();
                        long last = lastReport.get();
                        // Only the thread whose compareAndSet wins will report, so two threads
                        // crossing the 100 ms mark together give one report, not two.
                        if (now - last >= REPORT_INTERVAL_MS && lastReport.compareAndSet(last, now)) {
                            report.run();
                        }
                    });
                    // A file finished after cancellation neither reports nor counts toward
                    // completion.
                    if (stopped.get()) {
                        return;
                    }
                    // An unthrottled report at the end of each file, so a finish falling between
                    // intervals is still shown.
                    report.run();
                    // decrementAndGet is atomic, so at most one task sees 0 and runs onComplete.
                    if (remaining.decrementAndGet() == 0) {
                        // shutdown is enough here, because every other task has already counted
                        // itself down.
                        executor.shutdown();
                        log.info("All {} files downloaded", entries.size());
                        onComplete.run();
                    }
                } catch (Exception e) {
                    // compareAndSet lets only the first failure report. Failures caused by the
                    // stop it triggers, such as the read wrapper's cancellation IOException, find
                    // stopped already true and stay silent, and so do failures after cancel.
                    if (stopped.compareAndSet(false, true)) {
                        log.error("Download failed: {}", entry.getDownloadUrl(), e);
                        executor.shutdownNow();
                        onError.accept(ErrorUtil.getLocalizedNetworkError(e, I18n.get("patch.error.download_failed")));
                    }
                }
            });
        }
    }

    /**
     * Stops the downloads; neither onComplete nor onError runs afterwards.
     */
    public void cancel() {
        stopped.set(true);
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Streams one entry to target, sending the launcher's user agent in an X-User-Agent header.
     */
    private void download(PatchFileEntry entry, Path target, Consumer<Long> onBytes) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(entry.getDownloadUrl()))
                .header("X-User-Agent", HttpUtil.USER_AGENT)
                .GET()
                .build();
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Every read passes through this wrapper, so byte counting and the stop check happen per
        // chunk; for archives it counts the compressed bytes.
        try (InputStream body = new FilterInputStream(response.body()) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (stopped.get()) {
                    throw new IOException("Download cancelled");
                }
                // At end of stream n is -1, so it is not counted.
                int n = super.read(b, off, len);
                if (n > 0) {
                    onBytes.accept((long) n);
                }
                return n;
            }
        }) {
            // The status is checked inside the try-with-resources, so the body stream is closed
            // for an error answer as well.
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " for " + entry.getDownloadUrl());
            }
            Files.createDirectories(target.getParent());
            if (entry.getPath().toLowerCase().endsWith(".zip")) {
                try (ZipInputStream zip = new ZipInputStream(body)) {
                    // Only the first entry of the archive is extracted; any later entries are not
                    // read.
                    ZipEntry zipEntry = zip.getNextEntry();
                    if (zipEntry == null) {
                        throw new IOException("Empty archive: " + entry.getPath());
                    }
                    // Copying from the ZipInputStream reads the current entry's uncompressed bytes
                    // up to that entry's end, overwriting any earlier file.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static String displayPath(String path) {
        // The check ignores case, so Data/Map.ZIP becomes Data/Map; paths without the suffix come
        // back unchanged.
        return path.toLowerCase().endsWith(".zip") ? path.substring(0, path.length() - 4) : path;
    }
}
