/*
 * Runs the text capture service on a simulated camera that shows two drawn lines of text. It
 * checks the lines returned, the order of stability statuses, that stopping ends frame processing,
 * and that a camera2 image gives the same kind of result. The callback records each frame's line
 * texts and its status in parallel lists, while the Camera helper feeds frames and collects
 * errors.
 */
package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import com.mitavik.stubs.DeviceRunner;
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

import java.util.ArrayList;
import java.util.List;

/** TextCaptureService driven as an app drives it from its camera. */
@RunWith(DeviceRunner.class)
@Config(shadows = AcceptingLicense.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextCaptureServiceTest {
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
    public void linesComeBackAndSettle() throws Exception {
        Bitmap image = Drawn.text(640, 200, "Hello world again", "Second line here");
        Camera camera = new Camera(Drawn.nv21(image));
        // One entry per processed frame, in the order the frames were processed.
        List<String[]> frames = new ArrayList<>();
        List<IRecognitionService.ResultStabilityStatus> statuses = new ArrayList<>();
        ITextCaptureService service = engine.createTextCaptureService(new ITextCaptureService.Callback() {
            @Override
            public void onFrameProcessed(ITextCaptureService.TextLine[] lines, IRecognitionService.ResultStabilityStatus status, IRecognitionService.Warning warning) {
                String[] texts = new String[lines.length];
                for (int i = 0; i < lines.length; i++)
                    texts[i] = lines[i].Text;
                frames.add(texts);
                statuses.add(status);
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
        camera.service = service;
        service.getExtendedSettings().setProcessingThreadsCount(1);
        service.start(640, 200, 0, null);
        // Frames keep flowing until a result reaches Available stability.
        camera.runUntil(() -> statuses.contains(IRecognitionService.ResultStabilityStatus.Available));
        service.stop();
        assertEquals(List.of(), camera.errors);
        assertEquals(List.of("Hello world again", "Second line here"), List.of(frames.get(frames.size() - 1)));
        // The first two frames report Tentative and then Verified, before Available is reached.
        assertEquals(IRecognitionService.ResultStabilityStatus.Tentative, statuses.get(0));
        assertEquals(IRecognitionService.ResultStabilityStatus.Verified, statuses.get(1));

        // stopped: no more frames are asked for or processed
        int processed = frames.size();
        // The pause lets pending work end, and runUntil gives the camera another turn; a stopped
        // service must not add a frame.
        Thread.sleep(300);
        camera.runUntil(() -> true);
        assertEquals(processed, frames.size());

        // a camera2 image instead of requested buffers
        camera.image = Camera.image(Drawn.nv21(Drawn.text(640, 200, "Camera two image")), 640, 200, ImageFormat.YUV_420_888);
        frames.clear();
        service.start(640, 200, 0, null);
        // The new image has a single line, so a frame with one line is one read from it.
        camera.runUntil(() -> !frames.isEmpty() && frames.get(frames.size() - 1).length == 1);
        service.stop();
        assertEquals("Camera two image", frames.get(frames.size() - 1)[0]);
    }
}
