package com.alvito.launcher.util;

import java.util.concurrent.ThreadFactory;

/**
 * Thread helpers for background executors.
 */
public final class ThreadUtil {

    private ThreadUtil() {}

    /**
     * A factory of daemon threads carrying the given name, so background work never keeps the JVM
     * alive at exit.
     */
    public static ThreadFactory daemonFactory(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
