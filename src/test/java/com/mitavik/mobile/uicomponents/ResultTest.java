/*
 * Checks MultiPageImageCaptureScenario.Result over pages written straight into the storage folder,
 * without showing any screen. setUp builds a TypedPageStorage over a temporary folder with an
 * engine-backed ImageEditor. store, SHEET and TEXTS are shared with PageViewerTest, which stores
 * its pages the same way. Each Result comes from a fresh Builder over the same path, so it sees
 * whatever store wrote there.
 */
package com.mitavik.mobile.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.mitavik.mobile.rtr.Engine;
import com.mitavik.mobile.uicomponents.internal.scenario.common.ImageEditor;
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.DefaultPageStorage;
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.TypedPageStorage;
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint;
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario;
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario;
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

/** MultiPageImageCaptureScenario.Result over pages stored in a DefaultPageStorage. */
@RunWith(DeviceRunner.class)
@Config(shadows = AcceptingLicense.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Engine engine;
    private String path;
    private TypedPageStorage storage;

    @Before
    public void setUp() throws Exception {
        engine = TestRtrEngine.load(folder.getRoot());
        path = folder.newFolder("pages").getPath();
        storage = new TypedPageStorage(new DefaultPageStorage(path), new ImageEditor(engine));
    }

    @After
    public void tearDown() {
        engine.unload();
    }

    /**
     * Corners of the white sheet Screens.page draws, clockwise from top left; the rectangle ends
     * at 520 and 440, so the last pixels inside are 519 and 439.
     */
    static final List<ImmutablePoint> SHEET = List.of(new ImmutablePoint(120, 40), new ImmutablePoint(519, 40),
            new ImmutablePoint(519, 439), new ImmutablePoint(120, 439));

    /** Stores a captured page at an ordered place; the pages are captured in call order. */
    static String store(TypedPageStorage storage, int index, List<ImmutablePoint> boundary) {
        // getFirst gives the id that the Result's methods take; every page gets the same
        // DocumentSize.
        return storage.savePage(null, index, Screens.page("Page " + index), boundary, new ImageCaptureScenario.DocumentSize(210, 297)).getFirst();
    }

    /**
     * Texts built only from the type and page index, so the Builder has UI settings to use.
     */
    private static final MultiPageImageCaptureScenario.UISettings TEXTS = (type, pageIndex) -> type + " " + pageIndex;

    @Test
    public void theResultGivesThePagesInTheirOrder() {
        // Stored out of order: index 1 is captured before index 0.
        String second = store(storage, 1, SHEET);
        String first = store(storage, 0, null);
        // A plain Builder lists the pages in capture order, so second comes first.
        MultiPageImageCaptureScenario.Result byCapture = new MultiPageImageCaptureScenario.Builder(engine, path).build().getResult();
        assertEquals(List.of(second, first), byCapture.getPages());
        // With a required page count and UI settings, the pages come back by index instead.
        MultiPageImageCaptureScenario.Result byIndex = new MultiPageImageCaptureScenario.Builder(engine, path)
                .setRequiredPageCount(2).setUISettings(TEXTS).build().getResult();
        assertEquals(List.of(first, second), byIndex.getPages());

        // The cropped image spans the boundary, 519 − 120 = 399 pixels across, while the original
        // keeps the full 640-pixel scene.
        Bitmap cropped = byIndex.loadImage(second);
        assertEquals(399, cropped.getWidth());
        assertEquals(564, cropped.getHeight());
        assertEquals(640, byIndex.loadOriginalImage(second).getWidth());
        assertEquals(new Point(519, 439), byIndex.loadBoundary(second)[2]);
        // first was stored with a null boundary, so it has none and its image stays the full 640
        // pixels wide.
        assertNull(byIndex.loadBoundary(first));
        assertEquals(640, byIndex.loadImage(first).getWidth());
        assertEquals(new ImageCaptureScenario.DocumentSize(210, 297), byIndex.loadDocumentSize(second));

        // delete removes one id and clear removes the rest, leaving an empty list rather than
        // null.
        byIndex.delete(first);
        assertEquals(List.of(second), byIndex.getPages());
        byIndex.clear();
        assertEquals(List.of(), byIndex.getPages());
    }

    @Test
    public void aNegativePageCountIsRefused() {
        // The Builder refuses a negative count as soon as it is set, before build.
        org.junit.Assert.assertThrows(IllegalArgumentException.class,
                () -> new MultiPageImageCaptureScenario.Builder(engine, path).setRequiredPageCount(-1));
    }
}
