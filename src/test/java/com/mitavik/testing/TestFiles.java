/*
 * Writes UTF-8 text files for tests and reads a SizedInputStream back as one string.
 */
package com.mitavik.testing;

import static org.junit.Assert.assertEquals;

import com.mitavik.mobile.ocr4.SizedInputStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Data files that tests write and read back. */
public final class TestFiles {
    private TestFiles() {
    }

    public static String read(SizedInputStream stream) throws IOException {
        try (SizedInputStream in = stream) {
            // Sized from the stream; the size is cast to int, so the whole content has to fit in
            // one array.
            byte[] bytes = new byte[(int) in.getSize()];
            // A single read must fill the array, and a short read fails the test; the stream is
            // closed either way.
            assertEquals(bytes.length, in.read(bytes));
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    public static File write(File directory, String name, String text) throws IOException {
        File file = new File(directory, name);
        // Creates missing folders such as patterns so nested names work; an existing file is
        // overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
