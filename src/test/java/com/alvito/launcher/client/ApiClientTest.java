/*
 * Checks the error rules shared by API clients through an empty anonymous ApiClient subclass.
 * parseErrorMessage must read a text message or join validation error lists, and
 * toNetworkException must map an exception chain to a code.
 */
package com.alvito.launcher.client;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The error rules every client rests on. */
class ApiClientTest {

    private final ApiClient client = new ApiClient() { };

    @Test
    void parseErrorMessageReadsTextOrValidationErrors() {
        assertEquals("Wrong code", client.parseErrorMessage("{\"code\":\"2FA_INVALID\",\"message\":\"Wrong code\"}"));
        // Lists of strings are joined with newlines in the order they appear, and non-list values
        // such as x are skipped.
        assertEquals("a\nb\nc", client.parseErrorMessage("{\"message\":{\"email\":[\"a\",\"b\"],\"name\":[\"c\"],\"x\":1}}"));
        // With no usable text, and for non-JSON or empty bodies, the result is the generic "Server
        // error".
        assertEquals("Server error", client.parseErrorMessage("{\"message\":{\"x\":1}}"));
        assertEquals("Server error", client.parseErrorMessage("<html>"));
        assertEquals("Server error", client.parseErrorMessage(""));
    }

    @Test
    void toNetworkExceptionFindsTheCauseInTheChain() {
        assertEquals("CONNECT_ERROR", client.toNetworkException(new IOException(new ConnectException())).getCode());
        assertEquals("TIMEOUT_ERROR", client.toNetworkException(new HttpTimeoutException("t")).getCode());
        assertEquals("SSL_ERROR", client.toNetworkException(new IOException(new SSLHandshakeException("h"))).getCode());
        assertEquals("DNS_ERROR", client.toNetworkException(new UnknownHostException("h")).getCode());
        assertEquals("NETWORK_ERROR", client.toNetworkException(new IOException("x")).getCode());
        // A network failure carries status code 0, there being no HTTP status.
        assertEquals(0, client.toNetworkException(new IOException("x")).getStatusCode());
    }
}
