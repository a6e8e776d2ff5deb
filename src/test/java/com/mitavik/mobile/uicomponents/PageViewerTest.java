/*
 * Drives the multi-page scenario's page viewer over two pages stored before the scenario starts.
 * setUp writes both pages through a TypedPageStorage into a temporary folder. It then builds the
 * scenario to open as editor at the first page, and records each callback as a short string in
 * events so tests can check what the scenario reported. The camera scene is set before showing, so
 * a retaken or added page captures that picture. Each test clicks through the viewer and waits
 * with runUntil, since storage and screen changes land only after the main looper runs.
 */
package com.mitavik.mobile.uicomponents;

import static com.mitavik.testing.Screens.find;
import static com.mitavik.testing.Screens.runUntil;
import static com.mitavik.testing.Screens.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.mitavik.mobile.rtr.Engine;
import com.mitavik.mobile.uicomponents.internal.scenario.common.ImageEditor;
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.DefaultPageStorage;
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.TypedPageStorage;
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

import java.util.ArrayList;
import java.util.List;

/** The page viewer over two stored pages, opened by the scenario at its start. */
@RunWith(DeviceRunner.class)
@Config(shadows = AcceptingLicense.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageViewerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Engine engine;
    private MultiPageImageCaptureScenario scenario;
    private CaptureFragment view;
    private String first;
    private String second;
    /**
     * Callback outcomes in arrival order, e.g. "finished 1" for a Result with one page; a test
     * compares the whole list, so an extra close or error entry fails it.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        engine = TestRtrEngine.load(folder.getRoot());
        String path = folder.newFolder("pages").getPath();
        TypedPageStorage storage = new TypedPageStorage(new DefaultPageStorage(path), new ImageEditor(engine));
        first = ResultTest.store(storage, 0, ResultTest.SHEET);
        second = ResultTest.store(storage, 1, ResultTest.SHEET);
        // The scenario reads the same folder the pages were stored in, and opens on the first
        // page's id rather than on the camera screen.
        scenario = new MultiPageImageCaptureScenario.Builder(engine, path).setStartAsEditorAtPage(first).build();
        scenario.setCallback(new MultiPageImageCaptureScenario.Callback() {
            @Override
            public void onFinished(MultiPageImageCaptureScenario.Result result) {
                events.add("finished " + result.getPages().size());
            }

            @Override
            public void onClose(MultiPageImageCaptureScenario.Result result) {
                events.add("close");
            }

            @Override
            public void onError(Exception exception, MultiPageImageCaptureScenario.Result result) {
                events.add("error " + exception);
            }
        });
        // The scene the camera sees for any page taken during a test; its text differs from the
        // stored pages'.
        DeviceCamera.setScene(Screens.page("Captured again"));
        view = Screens.show(scenario);
        // Waits for the viewer and for its page counter to be filled in, so the first test can
        // read "1 of 2" directly.
        runUntil(() -> screen(view) instanceof PageViewerFragment && find(view, R.id.uic_page_text).isShown()
                && ((TextView) find(view, R.id.uic_page_text)).length() > 0);
    }

    @After
    public void tearDown() {
        Screens.close();
        engine.unload();
    }

    private void click(int id) {
        find(view, id).performClick();
    }

    @Test
    public void pagesAreShownTurnedDeletedAndDone() throws Exception {
        assertEquals("1 of 2", ((TextView) find(view, R.id.uic_page_text)).getText().toString());
        // Width before turning; a quarter turn swaps the sides, so the turned page is in place
        // once its height equals this width.
        int width = scenario.getResult().loadImage(first).getWidth();
        click(R.id.uic_multipage_image_capture_rotate_page_btn);
        // the page is read while the turned image is written, so it may be missing for a moment
        runUntil(() -> {
            Bitmap turned = scenario.getResult().loadImage(first);
            return turned != null && turned.getHeight() == width;
        });

        // Delete sits in the actions popup and asks for confirmation; the page count drops from 2
        // to 1 and the second page keeps its id.
        click(R.id.uic_multipage_image_capture_actions_popup_menu_btn);
        Screens.choose(R.id.uic_multipage_image_capture_delete_page_btn);
        Screens.confirm();
        runUntil(() -> scenario.getResult().getPages().size() == 1);
        assertEquals(List.of(second), scenario.getResult().getPages());

        // Done reports the single remaining page through onFinished and nothing else.
        click(R.id.uic_multipage_image_capture_done_btn);
        assertEquals(List.of("finished 1"), events);
    }

    @Test
    public void deleteAllClearsThePages() throws Exception {
        click(R.id.uic_multipage_image_capture_actions_popup_menu_btn);
        Screens.choose(R.id.uic_multipage_image_capture_delete_all_pages_btn);
        Screens.confirm();
        // With no pages left the container holds no screen, which means the camera screen is
        // showing.
        runUntil(() -> screen(view) == null);
        assertEquals(List.of(), scenario.getResult().getPages());
    }

    @Test
    public void retakeReplacesThePageAndAddCapturesAnother() throws Exception {
        click(R.id.uic_multipage_image_capture_actions_popup_menu_btn);
        Screens.choose(R.id.uic_multipage_image_capture_retake_page_btn);
        // Retake first leaves the viewer for the camera screen.
        runUntil(() -> screen(view) == null);
        // the camera takes the page again and the viewer comes back to it
        runUntil(() -> screen(view) instanceof PageViewerFragment);
        // The retaken page keeps the first id and its place before the second.
        assertEquals(List.of(first, second), scenario.getResult().getPages());

        // Add is waited on until it is enabled; after the click a third page is captured from the
        // scene and the view is back on the camera screen.
        runUntil(() -> find(view, R.id.uic_multipage_image_capture_add_page_btn).isEnabled());
        click(R.id.uic_multipage_image_capture_add_page_btn);
        runUntil(() -> scenario.getResult().getPages().size() == 3);
        assertTrue(screen(view) == null);
    }
}
