/*
 * Feeds frames to an IRecognitionService in tests. For NV21 input, the service calls
 * onRequestLatestFrame with a buffer, which is filled from frame and submitted back. With image
 * set, that path does nothing and runUntil submits the image on each pass instead. runUntil also
 * idles the main looper so results posted there reach the test, and onError collects errors for
 * later checks.
 */
package com.mitavik.testing;

import static org.robolectric.Shadows.shadowOf;

import android.media.Image;
import android.os.Looper;

import com.mitavik.mobile.rtr.IRecognitionService;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the app's camera for a live service: each buffer the service asks for is filled with the
 * current NV21 frame and handed back, or, with a camera2 image set, the image is submitted while
 * the main looper, where results arrive, runs.
 */
public class Camera {
    /**
     * Volatile so a test can swap the frame between requests; the new array is seen on the next
     * request.
     */
    public volatile byte[] frame;
    public Image image;
    public IRecognitionService service;
    /**
     * A copy-on-write list, so errors added while a test reads it do not disturb that read.
     */
    public final List<Exception> errors = new CopyOnWriteArrayList<>();

    public Camera(byte[] frame) {
        this.frame = frame;
    }

    public void onRequestLatestFrame(byte[] buffer) {
        if (image != null)
            return;
        // Read once so the length check and the copy use the same array even if frame is replaced
        // meanwhile.
        byte[] current = frame;
        // Copies only as many bytes as both arrays hold, e.g. a 460800-byte frame into a larger
        // buffer leaves the buffer's tail as it was.
        System.arraycopy(current, 0, buffer, 0, Math.min(current.length, buffer.length));
        service.submitRequestedFrame(buffer);
    }

    public void onError(Exception e) {
        errors.add(e);
    }

    /** Runs the main looper until the condition holds, for at most 60 seconds. */
    public void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // The image is resubmitted on each pass until the condition holds.
            if (image != null)
                service.submitFrame(image);
            Thread.sleep(20);
            // idle runs only tasks already due; the looper clock is not moved forward.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A camera2 image of an NV21 frame that says it has the given format: a Y plane and interleaved V/U planes. */
    public static Image image(byte[] nv21, int width, int height, int format) {
        // NV21 puts width*height luma bytes first, then V and U interleaved; V starts at the first
        // chroma byte and U one byte later.
        ByteBuffer y = ByteBuffer.wrap(nv21, 0, width * height).slice();
        ByteBuffer v = ByteBuffer.wrap(nv21, width * height, nv21.length - width * height).slice();
        ByteBuffer u = ByteBuffer.wrap(nv21, width * height + 1, nv21.length - width * height - 1).slice();
        // Planes are given in Y, U, V order; each chroma plane steps two bytes per pixel and width
        // bytes per row, since a row of width/2 V/U pairs is width bytes long.
        Image.Plane[] planes = {plane(y, width, 1), plane(u, width, 2), plane(v, width, 2)};
        return new Image() {
            @Override
            public int getFormat() {
                return format;
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Plane[] getPlanes() {
                return planes;
            }

            @Override
            public void close() {
            }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }
}
