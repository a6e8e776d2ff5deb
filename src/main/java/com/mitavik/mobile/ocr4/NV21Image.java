/*
 * Holds an NV21 frame's buffer, size and orientation exactly as given. The constructor checks
 * nothing and keeps a reference to the caller's buffer rather than a copy.
 */
package com.mitavik.mobile.ocr4;

import java.nio.ByteBuffer;

/**
 * A video frame in NV21 format: the luma plane followed by interleaved V/U samples.
 */
public final class NV21Image {
    public final ByteBuffer buffer;
    public final int width;
    public final int height;
    public final int orientation;

    public NV21Image(ByteBuffer buffer, int width, int height, int orientation) throws ImageLoadingFailedException {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }
}
