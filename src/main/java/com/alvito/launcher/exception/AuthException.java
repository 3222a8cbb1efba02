package com.alvito.launcher.exception;

/// Sign-in failure; the code is the server's (such as 2FA_REQUIRED) or a network code.
public class AuthException extends ApiException {

    public AuthException(int statusCode, String code, String message) {
        super(statusCode, code, message);
    }
}
