/*
 * Keeps a single running launcher per lock file by holding an OS file lock for the life of the
 * process, and lets later copies wake the first one. The instance that gets the lock opens a
 * loopback server socket on a free port and writes that port to a .port file. A copy that fails to
 * get the lock reads the port, opens and closes a connection as its signal, and returns false. The
 * listener thread runs the activation callback for each connection. All state is static, so
 * tryAcquire is meant to run once at startup and release once at exit.
 */
package com.alvito.launcher.service.system;

import com.alvito.launcher.config.ConfigPaths;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-instance guard using FileLock + loopback socket IPC.
 * When a second instance detects the lock, it connects to the
 * primary instance's socket to bring its window to front, then exits.
 */
public class SingleInstanceGuard {

    private static final Logger log = LoggerFactory.getLogger(SingleInstanceGuard.class);

    /**
     * These handles stay open for as long as the lock must be held; closing the channel or the
     * file releases the lock.
     */
    private static RandomAccessFile lockRaf;
    private static FileChannel lockChannel;
    private static FileLock lock;

    private static ServerSocket serverSocket;
    private static Thread listenerThread;
    private static Runnable onActivateCallback;

    private SingleInstanceGuard() {
    }

    /**
     * Sets the callback invoked when another instance signals activation.
     */
    public static void setOnActivateCallback(Runnable callback) {
        onActivateCallback = callback;
    }

    /**
     * Tries to acquire the single-instance lock.
     *
     * @return true if this is the only instance; false if another instance is already running
     */
    public static boolean tryAcquire() {
        try {
            Path lockFile = ConfigPaths.getLockFile();
            // The parent directory is created first so that opening in "rw" mode can create the
            // lock file on a first run.
            Files.createDirectories(lockFile.getParent());

            lockRaf = new RandomAccessFile(lockFile.toFile(), "rw");
            lockChannel = lockRaf.getChannel();
            // tryLock returns null instead of waiting when another process holds the lock.
            lock = lockChannel.tryLock();

            if (lock == null) {
                log.warn("Could not acquire lock — another instance is running.");
                signalExistingInstance();
                // The losing instance never held the lock, so it only closes its file handles.
                closeQuietly();
                return false;
            }

            startListener();
            log.info("Single instance lock acquired.");
            return true;

        } catch (IOException e) {
            log.error("Failed to acquire single instance lock", e);
            // An I/O error while setting up the lock still lets this instance start, with no
            // listener and no port file.
            return true; // Allow startup on lock failure
        }
    }

    /**
     * Releases the lock and cleans up resources.
     */
    public static void release() {
        // Closing the socket first makes the blocked accept throw, and the listener loop then ends
        // because isClosed is true.
        stopListener();

        try {
            if (lock != null && lock.isValid()) {
                lock.release();
            }
        } catch (IOException e) {
            log.debug("Error releasing lock", e);
        }

        closeQuietly();
        // Only the port file is removed and the lock file stays in place; the next instance that
        // gets the lock writes a new port file.
        deletePortFile();
        log.info("Single instance lock released.");
    }

    // --- Internal ---

    private static Path getPortFile() {
        return ConfigPaths.getBaseDir().resolve(".port");
    }

    private static void startListener() {
        try {
            // Port 0 lets the OS pick a free port, the backlog of 1 limits the queue of pending
            // connections, and the socket is bound only to the loopback address.
            serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            int port = serverSocket.getLocalPort();
            Files.writeString(getPortFile(), String.valueOf(port));
            log.info("Single instance listener started on port {}", port);

            listenerThread = new Thread(() -> {
                while (!serverSocket.isClosed()) {
                    try {
                        Socket client = serverSocket.accept();
                        // The connection carries no data; accepting it is the whole signal, so the
                        // client socket is closed at once.
                        client.close();
                        log.info("Received activation signal from another instance.");
                        if (onActivateCallback != null) {
                            // The callback runs on this listener thread, not on a UI thread.
                            onActivateCallback.run();
                        }
                    } catch (IOException e) {
                        // After release closes the socket, accept throws; this expected case is
                        // not logged.
                        if (!serverSocket.isClosed()) {
                            log.debug("Listener accept error", e);
                        }
                    }
                }
            }, "SingleInstanceListener");
            listenerThread.setDaemon(true);
            listenerThread.start();

        } catch (IOException e) {
            // If this fails, the lock is still held and tryAcquire still returns true, but this
            // instance writes no port file for later copies to read.
            log.error("Failed to start single instance listener", e);
        }
    }

    private static void stopListener() {
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                log.debug("Error closing server socket", e);
            }
        }
    }

    private static void signalExistingInstance() {
        try {
            Path portFile = getPortFile();
            if (!Files.exists(portFile)) {
                log.warn("Port file not found, cannot signal existing instance.");
                return;
            }
            // The file holds the port as decimal text; a value that does not parse ends in the
            // catch below, and the signal is skipped.
            int port = Integer.parseInt(Files.readString(portFile).trim());
            // Opening the connection is the signal; try-with-resources closes it at once without
            // sending anything.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                log.info("Sent activation signal to existing instance on port {}", port);
            }
        } catch (Exception e) {
            log.warn("Failed to signal existing instance", e);
        }
    }

    private static void deletePortFile() {
        try {
            Files.deleteIfExists(getPortFile());
        } catch (IOException e) {
            log.debug("Error deleting port file", e);
        }
    }

    private static void closeQuietly() {
        // The channel is closed before the file, each in its own try, so a failure on one does not
        // skip the other.
        try { if (lockChannel != null) lockChannel.close(); } catch (IOException ignored) {}
        try { if (lockRaf != null) lockRaf.close(); } catch (IOException ignored) {}
    }
}
