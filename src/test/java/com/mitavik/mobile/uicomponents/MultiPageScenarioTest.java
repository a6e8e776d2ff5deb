/*
 * Runs the multipage capture scenario end to end on the simulated camera. Its callback logs
 * finished, close and error events in order and keeps the finished result. Tests cover automatic
 * capture of two pages and a manual shot after a failed picture. Three shadows each change one
 * behaviour: a document engine that never settles, a camera that refuses its first parameters, and
 * a document engine that throws on every frame. The scenario is built either on a folder for pages
 * or on the application context, and the screens are closed before the engine is unloaded.
 */
package com.mitavik.mobile.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.mitavik.mobile.rtr.Engine;
import com.mitavik.mobile.uicomponents.internal.ui.multipage.PageViewerFragment;
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario;
import com.mitavik.stubs.DeviceCamera;
import com.mitavik.stubs.DeviceRunner;
import com.mitavik.testing.AcceptingLicense;
import com.mitavik.testing.Screens;
import com.mitavik.testing.TestRtrEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(DeviceRunner.class)
@Config(shadows = AcceptingLicense.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiPageScenarioTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Engine engine;
    /**
     * Events in the order the callback got them; an error entry holds the exception's toString.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set only by onFinished.
     */
    private MultiPageImageCaptureScenario.Result finished;

    @Before
    public void setUp() throws Exception {
        engine = TestRtrEngine.load(folder.getRoot());
    }

    @After
    public void tearDown() {
        Screens.close();
        engine.unload();
    }

    private final MultiPageImageCaptureScenario.Callback callback = new MultiPageImageCaptureScenario.Callback() {
        @Override
        public void onFinished(MultiPageImageCaptureScenario.Result result) {
            finished = result;
            events.add("finished");
        }

        @Override
        public void onClose(MultiPageImageCaptureScenario.Result result) {
            events.add("close");
        }

        @Override
        public void onError(Exception exception, MultiPageImageCaptureScenario.Result result) {
            events.add("error " + exception);
        }
    };

    @Test
    public void twoPagesAreCapturedAutomatically() throws Exception {
        // The start page names no stored page, and the test expects capture to start as usual
        // without any event.
        MultiPageImageCaptureScenario scenario = new MultiPageImageCaptureScenario.Builder(engine, folder.newFolder("pages").getPath())
                .setRequiredPageCount(2).setStartAsEditorAtPage("no such page").build();
        scenario.setCallback(callback);
        DeviceCamera.setScene(Screens.page("First page"));
        CaptureFragment view = Screens.show(scenario);
        // Any event also ends the wait, so an early error or close fails the next check instead of
        // keeping the wait going.
        Screens.runUntil(() -> view.getChildFragmentManager().findFragmentById(R.id.uic_screen_container) instanceof PageViewerFragment
                || !events.isEmpty());
        assertEquals(List.of(), events);
        Fragment viewer = view.getChildFragmentManager().findFragmentById(R.id.uic_screen_container);
        // onFinished has already run when performClick returns, since the event is checked on the
        // next line.
        viewer.getView().findViewById(R.id.uic_multipage_image_capture_done_btn).performClick();
        assertEquals(List.of("finished"), events);
        assertEquals(2, finished.getPages().size());
        for (String pageId : finished.getPages())
            assertEquals(399, finished.loadImage(pageId).getWidth(), 3);
    }

    @Test
    public void aManualShotIsCapturedAndCloseEndsTheScenario() throws Exception {
        MultiPageImageCaptureScenario scenario = new MultiPageImageCaptureScenario.Builder(engine, folder.newFolder("pages").getPath()).build();
        scenario.setCallback(callback);
        // With auto capture off, the mode button must read Manual and the tip must show.
        scenario.setAutoCaptureEnabled(false);
        DeviceCamera.setScene(Screens.page("Shot by hand"));
        CaptureFragment view = Screens.show(scenario);
        Screens.runUntil(() -> view.getView().findViewById(R.id.uic_shutter_button) != null
                && view.getView().findViewById(R.id.uic_shutter_button).isShown());
        assertEquals("Manual", ((android.widget.TextView) view.getView().findViewById(R.id.uic_multipage_auto_capture_btn)).getText().toString());
        assertTrue(view.getView().findViewById(R.id.uic_multipage_tip).isShown());
        // the camera fails to take the first picture: the app hears of it and the next shot is taken
        DeviceCamera.setScene(null);
        view.getView().findViewById(R.id.uic_shutter_button).performClick();
        Screens.runUntil(() -> !events.isEmpty());
        DeviceCamera.setScene(Screens.page("Shot by hand"));
        view.getView().findViewById(R.id.uic_shutter_button).performClick();
        Screens.runUntil(() -> scenario.getResult().getPages().size() == 1
                && scenario.getResult().loadImage(scenario.getResult().getPages().get(0)) != null);
        // the picture is turned upright and cropped to the page found on it
        MultiPageImageCaptureScenario.Result result = scenario.getResult();
        android.graphics.Bitmap page = result.loadImage(result.getPages().get(0));
        android.graphics.Bitmap picture = result.loadOriginalImage(result.getPages().get(0));
        // Example: a 640-wide picture gives a page 640 * 400 / 640 = 400 wide, and the page must
        // be square within 3.
        assertEquals(picture.getWidth() * 400 / 640, page.getWidth(), 3);
        assertEquals(page.getWidth(), page.getHeight(), 3);

        view.getView().findViewById(R.id.uic_multipage_close_btn).performClick();
        // The error from the failed picture comes first, then close from the close button, and no
        // finished event.
        assertEquals(List.of("error java.lang.IllegalStateException: The camera failed to take a picture", "close"), events);
    }

    /** A document engine that fails on every frame. */
    @org.robolectric.annotation.Implements(className = "com.mitavik.mobile.rtr.ImageCaptureService")
    public static class FailingDocumentEngine extends com.mitavik.stubs.ShadowImageCaptureService {
        @org.robolectric.annotation.Implementation
        protected synchronized Object nativeImageCaptureServiceAddImage(java.nio.ByteBuffer imageBuffer, int offset, int width, int height) {
            // Every frame handed to the engine throws, so the scenario's error path runs on the
            // first frame.
            throw new IllegalStateException("engine failure");
        }
    }

    /** A document engine that finds the page on every frame and is never sure of it. */
    @org.robolectric.annotation.Implements(className = "com.mitavik.mobile.rtr.ImageCaptureService")
    public static class UnsureDocumentEngine extends com.mitavik.stubs.ShadowImageCaptureService {
        @org.robolectric.annotation.Implementation
        protected synchronized Object nativeImageCaptureServiceAddImage(java.nio.ByteBuffer imageBuffer, int offset, int width, int height) {
            // Clearing previousBox before each frame leaves the shadow nothing earlier to compare
            // with, so the page is found every time but never settles.
            org.robolectric.util.ReflectionHelpers.setField(this, "previousBox", null);
            return super.nativeImageCaptureServiceAddImage(imageBuffer, offset, width, height);
        }
    }

    @Test
    @Config(shadows = {AcceptingLicense.class, UnsureDocumentEngine.class})
    public void theManualTipStaysWhileTheEngineIsNotSure() throws Exception {
        MultiPageImageCaptureScenario scenario = new MultiPageImageCaptureScenario.Builder(engine, RuntimeEnvironment.getApplication()).build();
        scenario.setCallback(callback);
        DeviceCamera.setScene(Screens.page("Any page"));
        CaptureFragment view = Screens.show(scenario);
        String manualTip = RuntimeEnvironment.getApplication().getString(R.string.uic_manual_capture_tip);
        Screens.runUntil(() -> view.getView().findViewById(R.id.uic_capture_tip) != null);
        android.widget.TextView tip = view.getView().findViewById(R.id.uic_capture_tip);
        // First wait for the tip to show the manual capture text.
        Screens.runUntil(() -> tip.isShown() && manualTip.contentEquals(tip.getText()));
        long shown = android.os.SystemClock.uptimeMillis();
        // Then more than 2000 ms must pass, and the tip must still show the manual text.
        Screens.runUntil(() -> android.os.SystemClock.uptimeMillis() > shown + 2000);
        assertTrue(tip.isShown());
        assertEquals(manualTip, tip.getText().toString());
    }

    /** A camera that refuses the first parameters it is given. */
    @org.robolectric.annotation.Implements(android.hardware.Camera.class)
    public static class RefusingCamera extends DeviceCamera {
        /**
         * The instance whose setParameters threw; static so the test can reach it.
         */
        static RefusingCamera refused;

        @Override
        @org.robolectric.annotation.Implementation
        protected void setParameters(android.hardware.Camera.Parameters parameters) {
            // Only the first call throws; every later call, on any instance, goes through.
            if (refused == null) {
                refused = this;
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }
    }

    @Test
    @Config(shadows = {AcceptingLicense.class, RefusingCamera.class})
    public void aCameraThatFailsToStartIsGivenBack() throws Exception {
        MultiPageImageCaptureScenario scenario = new MultiPageImageCaptureScenario.Builder(engine, RuntimeEnvironment.getApplication()).build();
        scenario.setCallback(callback);
        DeviceCamera.setScene(Screens.page("Any page"));
        Screens.show(scenario);
        Screens.runUntil(() -> RefusingCamera.refused != null);
        // The camera whose setup failed must have been released.
        assertTrue(RefusingCamera.refused.isReleased());
    }

    @Test
    @Config(shadows = {AcceptingLicense.class, FailingDocumentEngine.class})
    public void anEngineErrorReachesTheApp() throws Exception {
        MultiPageImageCaptureScenario scenario = new MultiPageImageCaptureScenario.Builder(engine, RuntimeEnvironment.getApplication()).build();
        scenario.setCallback(callback);
        DeviceCamera.setScene(Screens.page("Any page"));
        Screens.show(scenario);
        Screens.runUntil(() -> !events.isEmpty());
        // The engine's exception is the first event the app gets.
        assertEquals("error java.lang.IllegalStateException: engine failure", events.get(0));
    }
}
