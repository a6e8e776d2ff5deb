/*
 * Drives the document capture service with a simulated camera that feeds NV21 frames of the drawn
 * document, first through requested buffers and then through camera2 images. It checks the
 * boundary, size and pixels of the captured result. The callback keeps every status and the latest
 * non-null result, while the Camera helper answers frame requests and gathers errors. A shadow of
 * the native service counts how many native sessions are open at once. Those counts show that
 * changing the document size while the service runs closes the old session before a new one is
 * made.
 */
package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.graphics.ImageFormat;
import android.graphics.Point;

import com.mitavik.stubs.DeviceRunner;
import com.mitavik.stubs.ShadowImageCaptureService;
import com.mitavik.testing.AcceptingLicense;
import com.mitavik.testing.Camera;
import com.mitavik.testing.Drawn;
import com.mitavik.testing.TestRtrEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** ImageCaptureService on frames of a drawn document on a dark table. */
@RunWith(DeviceRunner.class)
@Config(shadows = {AcceptingLicense.class, ImageCaptureServiceTest.OpenServices.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCaptureServiceTest {
    /** The document engine, counting the services it has open. */
    @Implements(className = "com.mitavik.mobile.rtr.ImageCaptureService")
    public static class OpenServices extends ShadowImageCaptureService {
        /**
         * Shared by every shadow instance: open is the number of initialized and not yet closed
         * native sessions, most the highest value open has reached. Both are static and are not
         * reset between tests.
         */
        static int open, most;

        @Override
        @Implementation
        protected synchronized void nativeImageCaptureServiceInitialize(AssetManager assets, int orientation, int left, int top, int right, int bottom,
                                                                        boolean useDocumentSize, float documentWidth, float documentHeight) {
            // Counted before the real initialization, so a session opened while another is still
            // open raises most to 2.
            most = Math.max(most, ++open);
            super.nativeImageCaptureServiceInitialize(assets, orientation, left, top, right, bottom, useDocumentSize, documentWidth, documentHeight);
        }

        @Override
        @Implementation
        protected synchronized void nativeImageCaptureServiceClose() {
            open--;
            super.nativeImageCaptureServiceClose();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Engine engine;

    @Before
    public void setUp() throws Exception {
        engine = TestRtrEngine.load(folder.getRoot());
    }

    @After
    public void tearDown() {
        engine.unload();
    }

    @Test
    public void aSteadyDocumentIsCaptured() throws Exception {
        Camera camera = new Camera(Drawn.nv21(ImagingCoreApiTest.document()));
        List<IImageCaptureService.Status> statuses = new ArrayList<>();
        // A one-slot array lets the anonymous callback store the result; a later status without a
        // result leaves a captured one in place.
        IImageCaptureService.Result[] result = new IImageCaptureService.Result[1];
        IImageCaptureService service = engine.createImageCaptureService(new IImageCaptureService.Callback() {
            @Override
            public void onFrameProcessed(IImageCaptureService.Status status, IImageCaptureService.Result captured) {
                statuses.add(status);
                if (captured != null)
                    result[0] = captured;
            }

            @Override
            public void onRequestLatestFrame(byte[] buffer) {
                camera.onRequestLatestFrame(buffer);
            }

            @Override
            public void onError(Exception e) {
                camera.onError(e);
            }
        });
        // The camera hands its frames to this service, so it needs the reference before start.
        camera.service = service;
        service.getExtendedSettings().setProcessingThreadsCount(1);
        service.setDocumentSize(105, 100);
        service.start(400, 300, 0, null);
        camera.runUntil(() -> result[0] != null);
        service.stop();

        // The sheet is drawn as the rect x 100 to 310, y 50 to 250, whose last covered pixels are
        // at 309 and 249; the corners run clockwise from the top left.
        Point[] boundary = {new Point(100, 50), new Point(309, 50), new Point(309, 249), new Point(100, 249)};
        // Even the first processed frame already reports the boundary and at least one quality
        // block.
        assertArrayEquals(boundary, statuses.get(0).DocumentBoundary);
        assertTrue(statuses.get(0).QualityAssessmentForOcrBlocks.length > 0);
        assertArrayEquals(boundary, result[0].DocumentBoundary);
        assertEquals(105f, result[0].DocumentWidth, 0);
        // 150 * 400 + 200 = 60200 is the luma byte of pixel (200, 150), inside the sheet, because
        // an NV21 frame starts with one luma byte per pixel, row by row; the result buffer must
        // hold the same byte.
        assertEquals(camera.frame[150 * 400 + 200], result[0].ImageBuffer.array()[150 * 400 + 200]);
        assertEquals(List.of(), camera.errors);

        // the same document through camera2 images, with the settings changed while it runs
        result[0] = null;
        statuses.clear();
        // The same frame, now wrapped as a camera2 image instead of being copied into requested
        // buffers.
        camera.image = Camera.image(camera.frame, 400, 300, ImageFormat.YUV_420_888);
        service.start(400, 300, 0, null);
        camera.runUntil(() -> !statuses.isEmpty());
        // Changing the size once frames are flowing makes the service replace its native session
        // while running.
        service.setDocumentSize(105, 100);
        camera.runUntil(() -> result[0] != null);
        service.stop();
        assertArrayEquals(boundary, result[0].DocumentBoundary);
        assertEquals(List.of(), camera.errors);
        // the engine's service for the old settings was closed before the new one was made
        assertEquals(1, OpenServices.most);
        assertEquals(0, OpenServices.open);

        // an image in another format is refused, and nothing of it is processed
        statuses.clear();
        // JPEG is a format the service does not accept.
        camera.image = Camera.image(camera.frame, 400, 300, ImageFormat.JPEG);
        service.start(400, 300, 0, null);
        // Every frame is refused with an error, so ten errors show the refusal repeats, and the
        // empty status list shows no frame got through.
        camera.runUntil(() -> camera.errors.size() >= 10);
        service.stop();
        assertEquals(List.of(), statuses);
        assertTrue(camera.errors.get(0) instanceof IllegalArgumentException);
    }
}
