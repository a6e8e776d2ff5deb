/*
 * Passes every read through to the wrapped stream and carries a size fixed by the caller, which
 * reads never check or update.
 */
package com.mitavik.mobile.ocr4;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An input stream that knows the size of the data it gives.
 */
public class SizedInputStream extends FilterInputStream {
    private final long size;

    public SizedInputStream(InputStream stream, long size) {
        super(stream);
        this.size = size;
    }

    public long getSize() {
        return size;
    }
}
