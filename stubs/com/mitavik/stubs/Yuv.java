/*
 * Part of the engine stand-in: the camera2 YUV_420_888 to NV21 copy of the services' native
 * nativeFillBufferFromYUV.
 */
package com.mitavik.stubs;

import java.nio.ByteBuffer;

final class Yuv {
    private Yuv() {
    }

    /**
     * Copies the Y plane (ySize bytes, rows without padding) and then V/U samples interleaved into
     * dst, from the start of its array as the camera writes it, and never past its capacity. When V
     * and U are one interleaved plane (U one byte after V in the same array) it is copied as it is.
     */
    static void fillNv21(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v, int ySize) {
        byte[] out = new byte[dst.capacity()];
        int n = Math.min(ySize, out.length);
        for (int i = 0; i < n; i++)
            out[i] = y.get(y.position() + i);
        boolean interleaved = u.hasArray() && v.hasArray() && u.array() == v.array()
                && u.arrayOffset() + u.position() == v.arrayOffset() + v.position() + 1;
        int chroma = Math.min(ySize / 2, out.length - n);
        for (int i = 0; i < chroma; i++) {
            if (interleaved)
                out[n + i] = v.get(v.position() + i);
            else
                out[n + i] = (i & 1) == 0 ? v.get(v.position() + i / 2) : u.get(u.position() + i / 2);
        }
        if (dst.hasArray())
            System.arraycopy(out, 0, dst.array(), 0, out.length);
        else
            ((ByteBuffer) dst.duplicate().clear()).put(out);
    }
}
