/*
 * Signs in, logs one WARN carrying a random UUID, then checks the bodies received by the backend
 * at TestEnv.stub every 50 ms for up to 10 seconds, until one holds both the UUID and the
 * signed-in e-mail.
 */
package com.alvito.launcher.service.system;

import com.alvito.launcher.TestEnv;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A WARN logged through SLF4J reaches the stand-in's /launcher/logs with the user's e-mail. */
class RemoteLogTest {

    @BeforeAll
    static void start() throws Exception {
        TestEnv.start();
    }

    @Test
    void warningIsSentToTheBackend() throws Exception {
        TestEnv.login("player@example.com");
        // A fresh UUID keeps log entries from other tests from satisfying the check.
        String marker = UUID.randomUUID().toString();
        LoggerFactory.getLogger("com.alvito.launcher.Probe").warn("remote check {}", marker);
        long end = System.currentTimeMillis() + 10_000;
        // Delivery is asynchronous, so the check polls instead of asserting once; the assertion
        // fails only after the deadline passes.
        while (TestEnv.stub.receivedLogs().stream().noneMatch(l -> l.contains(marker) && l.contains("player@example.com"))) {
            assertTrue(System.currentTimeMillis() < end, "log entry did not arrive");
            Thread.sleep(50);
        }
    }
}
