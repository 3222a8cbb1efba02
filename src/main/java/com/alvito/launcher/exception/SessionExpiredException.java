/*
 * Unchecked exception with a fixed message, so it propagates without throws clauses.
 */
package com.alvito.launcher.exception;

public class SessionExpiredException extends RuntimeException {
    public SessionExpiredException() {
        super("Session expired");
    }
}
