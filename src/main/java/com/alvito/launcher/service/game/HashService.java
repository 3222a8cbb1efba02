/*
 * Computes a 64-bit XXH3 digest of a whole file, streamed through a one-megabyte buffer so memory
 * use stays fixed for any file size.
 */
package com.alvito.launcher.service.game;

import com.dynatrace.hash4j.hashing.HashStream64;
import com.dynatrace.hash4j.hashing.Hasher64;
import com.dynatrace.hash4j.hashing.Hashing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class HashService {

    private static final Hasher64 XXH3 = Hashing.xxh3_64();
    private static final int BUFFER_SIZE = 1024 * 1024;

    public static String hashFile(Path file) throws IOException {
        HashStream64 stream = XXH3.hashStream();
        byte[] buffer = new byte[BUFFER_SIZE];

        try (InputStream is = Files.newInputStream(file)) {
            int read;
            while ((read = is.read(buffer)) != -1) {
                stream.putBytes(buffer, 0, read);
            }
        }

        // Pads to 16 hex digits, so 0xab becomes 00000000000000ab; a negative long prints as its
        // unsigned bit pattern.
        return String.format("%016x", stream.getAsLong());
    }
}
