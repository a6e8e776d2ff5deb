/*
 * Drives the multipage capture screens on a simulated camera showing a page, through two crop
 * screens: the preview crop after a capture, and the crop of a page already stored. Tests wait for
 * the fragment shown in the screen container and for the crop view's edges. They click buttons by
 * id, then read pages, images and boundaries back from the scenario's result. Touches are given to
 * the crop view in view coordinates, converted from image coordinates by the same fit-inside
 * scaling the view uses.
 */
package com.mitavik.mobile.uicomponents;

import static com.mitavik.testing.Screens.find;
import static com.mitavik.testing.Screens.runUntil;
import static com.mitavik.testing.Screens.screen;
import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.mitavik.mobile.rtr.Engine;
import com.mitavik.mobile.uicomponents.internal.scenario.common.ImageEditor;
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.DefaultPageStorage;
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.TypedPageStorage;
import com.mitavik.mobile.uicomponents.internal.ui.crop.page.PageCropFragment;
import com.mitavik.mobile.uicomponents.internal.ui.crop.preview.PreviewImageCropFragment;
import com.mitavik.mobile.uicomponents.internal.ui.cropview.CropImageView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The preview crop after a capture, and the crop of a stored page. */
@RunWith(DeviceRunner.class)
@Config(shadows = AcceptingLicense.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Engine engine;
    private String path;

    @Before
    public void setUp() throws Exception {
        engine = TestRtrEngine.load(folder.getRoot());
        // Each test stores its pages in a fresh folder.
        path = folder.newFolder("pages").getPath();
        // The scene is set before any screen is shown, so the first camera frame already contains
        // the page.
        DeviceCamera.setScene(Screens.page("A page to crop"));
    }

    @After
    public void tearDown() {
        // The screens are closed before the engine they use is unloaded.
        Screens.close();
        engine.unload();
    }

    /**
     * Corners clockwise from the top left: the sheet spans x 120 to 519 and y 40 to 439 of the 640
     * by 480 scene, while FULL covers the whole frame.
     */
    private static final List<Point> SHEET = List.of(new Point(120, 40), new Point(519, 40), new Point(519, 439), new Point(120, 439));
    private static final List<Point> FULL = List.of(new Point(0, 0), new Point(639, 0), new Point(639, 479), new Point(0, 479));

    private CaptureFragment previewOfACapture(MultiPageImageCaptureScenario scenario) throws InterruptedException {
        CaptureFragment view = Screens.show(scenario);
        // The preview can appear before its edges are filled in, so the wait covers both.
        runUntil(() -> screen(view) instanceof PreviewImageCropFragment && edges(view, R.id.uic_crop_image_view) != null);
        return view;
    }

    private static List<Point> edges(CaptureFragment view, int id) {
        CropImageView.CropEdges edges = ((CropImageView) find(view, id)).getCropEdges();
        // Null while the crop view has no edges yet.
        return edges == null ? null : edges.getPoints();
    }

    @Test
    public void thePreviewSetsTheBoundaryAndAcceptSavesThePage() throws Exception {
        MultiPageImageCaptureScenario scenario = new MultiPageImageCaptureScenario.Builder(engine, path)
                .setRequiredPageCount(1).setShowPreviewEnabled(true).build();
        CaptureFragment view = previewOfACapture(scenario);
        assertEquals(SHEET, edges(view, R.id.uic_crop_image_view));
        find(view, R.id.uic_crop_full).performClick();
        assertEquals(FULL, edges(view, R.id.uic_crop_image_view));
        // Auto crop brings back the detected sheet after Full has widened the edges to the whole
        // frame.
        find(view, R.id.uic_auto_crop).performClick();
        assertEquals(SHEET, edges(view, R.id.uic_crop_image_view));

        find(view, R.id.uic_crop_accept).performClick();
        runUntil(() -> screen(view) instanceof PageViewerFragment);
        MultiPageImageCaptureScenario.Result result = scenario.getResult();
        assertEquals(1, result.getPages().size());
        // The saved page is cropped to the sheet, 519 - 120 = 399 pixels wide.
        assertEquals(399, result.loadImage(result.getPages().get(0)).getWidth());
    }

    @Test
    public void cancelDropsThePage() throws Exception {
        MultiPageImageCaptureScenario scenario = new MultiPageImageCaptureScenario.Builder(engine, path)
                .setShowPreviewEnabled(true).build();
        CaptureFragment view = previewOfACapture(scenario);
        find(view, R.id.uic_crop_cancel).performClick();
        // Cancel ends the scenario, so no screen is left, and no page is kept.
        runUntil(() -> screen(view) == null);
        assertEquals(List.of(), scenario.getResult().getPages());
    }

    private static void drag(CropImageView crop, float[] from, float[] to) {
        long now = SystemClock.uptimeMillis();
        // Down, move and up, 10 ms apart, make one drag of a single pointer.
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    /** Where a point of a 640 by 480 image is on the crop view, which fits the image in. */
    private static float[] onView(CropImageView crop, int x, int y) {
        // Example: a 1280 by 720 view gives scale min(2, 1.5) = 1.5, so the image is 960 wide with
        // an x offset of (1280 - 960) / 2 = 160, and image point (120, 40) lands at (340, 60).
        float scale = Math.min(crop.getWidth() / 640f, crop.getHeight() / 480f);
        return new float[]{(crop.getWidth() - 640 * scale) / 2 + x * scale, (crop.getHeight() - 480 * scale) / 2 + y * scale};
    }

    @Test
    public void aMovedCornerIsStoredAsThePagesCrop() throws Exception {
        TypedPageStorage storage = new TypedPageStorage(new DefaultPageStorage(path), new ImageEditor(engine));
        // Stores a page with the sheet boundary and returns the id used to open it.
        String page = ResultTest.store(storage, 0, ResultTest.SHEET);
        // The scenario opens on that page in the editor rather than on the camera.
        MultiPageImageCaptureScenario scenario = new MultiPageImageCaptureScenario.Builder(engine, path).setStartAsEditorAtPage(page).build();
        CaptureFragment view = Screens.show(scenario);
        runUntil(() -> screen(view) instanceof PageViewerFragment);
        // The crop button becomes enabled some time after the viewer appears, so it is waited for.
        runUntil(() -> find(view, R.id.uic_multipage_image_capture_crop_page_btn).isEnabled());
        find(view, R.id.uic_multipage_image_capture_crop_page_btn).performClick();
        runUntil(() -> screen(view) instanceof PageCropFragment && edges(view, R.id.uic_page_crop_image_view) != null);

        CropImageView crop = (CropImageView) find(view, R.id.uic_page_crop_image_view);
        // Drags the top-left corner 200 image pixels to the right along the top edge.
        drag(crop, onView(crop, 120, 40), onView(crop, 320, 40));
        // The corner as the view now holds it, which can differ from the target by rounding.
        Point moved = edges(view, R.id.uic_page_crop_image_view).get(0);
        find(view, R.id.uic_page_crop_accept).performClick();
        // The boundary is saved after accept returns, so the test waits until the stored first
        // corner equals the view's.
        runUntil(() -> scenario.getResult().loadBoundary(page)[0].equals(moved));
        // The moved corner must be within 2 pixels of the target x of 320.
        assertEquals(Math.abs(moved.x - 320) <= 2, true);
        // Moving the corner inward must make the re-cropped image narrower than the 399 of the
        // full sheet.
        runUntil(() -> scenario.getResult().loadImage(page).getWidth() < 399);
    }
}
