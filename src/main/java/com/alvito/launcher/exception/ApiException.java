/*
 * Checked exception carrying both an HTTP status and a server error code. The predicates match
 * either one, so a response with status 200 but code UNAUTHORIZED still counts as unauthorized.
 */
package com.alvito.launcher.exception;

/// Exception thrown when server returns an application-level error
public class ApiException extends Exception {

    private final int statusCode;
    private final String code;

    public ApiException(int statusCode, String code, String message) {
        super(message);
        this.statusCode = statusCode;
        this.code = code;
    }

    /**
     * Only the code is checked, and calling equals on the literal makes a null code give false.
     */
    public boolean is2FARequired() {
        return "2FA_REQUIRED".equals(code);
    }

    public boolean isUnauthorized() {
        return statusCode == 401 || "UNAUTHORIZED".equals(code);
    }

    public boolean isForbidden() {
        return statusCode == 403 || "FORBIDDEN".equals(code);
    }

    public boolean isNotFound() {
        return statusCode == 404 || "NOT_FOUND".equals(code);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getCode() {
        return code;
    }
}
