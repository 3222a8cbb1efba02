/*
 * Logback appender that forwards only WARN and ERROR events to RemoteLogService, with the logger
 * name, formatted message and any attached exception. It drops events whose logger name contains
 * RemoteLogService or RemoteLogAppender, so a failing send cannot loop back into itself.
 */
package com.alvito.launcher.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.alvito.launcher.service.system.RemoteLogService;

public class RemoteLogAppender extends AppenderBase<ILoggingEvent> {

    @Override
    protected void append(ILoggingEvent event) {
        try {
            Level level = event.getLevel();

            // Only send WARN and ERROR levels
            if (!level.equals(Level.WARN) && !level.equals(Level.ERROR)) {
                return;
            }

            // Avoid recursion - don't log errors from remote log service itself
            if (event.getLoggerName().contains("RemoteLogService") ||
                event.getLoggerName().contains("RemoteLogAppender")) {
                return;
            }

            // Extract throwable if present
            Throwable throwable = null;
            IThrowableProxy proxy = event.getThrowableProxy();
            // Only a ThrowableProxy exposes the live Throwable; any other proxy type leaves
            // throwable null, and the event is sent without it.
            if (proxy instanceof ThrowableProxy throwableProxy) {
                throwable = throwableProxy.getThrowable();
            }

            // The level filter above guarantees WARN or ERROR here, so every non-WARN level maps
            // to ERROR.
            String levelStr = level.equals(Level.WARN) ? "WARN" : "ERROR";

            RemoteLogService.getInstance().send(
                levelStr,
                event.getLoggerName(),
                event.getFormattedMessage(),
                throwable
            );
        } catch (Exception ignored) {
            // Silently ignore all errors - never break logging
        }
    }
}
