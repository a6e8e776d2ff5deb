/*
 * Exercises the synchronous IRecognitionCoreAPI and IDataCaptureCoreAPI objects that an Engine
 * creates, on drawn images, and checks the data schemes of the built-in profiles. Each API object
 * sits in try-with-resources, so it is closed even when an assertion fails. Failures reach the
 * test in two ways: recognizeText returns null, and the callback's onError adds the exception to
 * the shared errors list. The tests count that list to know how many calls failed.
 */
package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.mitavik.stubs.DeviceRunner;
import com.mitavik.testing.AcceptingLicense;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The synchronous core APIs for text and data, behind the licence. */
@RunWith(DeviceRunner.class)
@Config(shadows = AcceptingLicense.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Engine engine;
    /**
     * Filled by onError in every callback of this class. JUnit builds a new instance per test
     * method, so each test starts with an empty list.
     */
    private final List<Exception> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Paired with unload in tearDown. Each test loads its own engine from the temporary
        // folder.
        engine = TestRtrEngine.load(folder.getRoot());
    }

    @After
    public void tearDown() {
        engine.unload();
    }

    /**
     * Never stops the job, ignores orientation and records only errors.
     */
    private final IRecognitionCoreAPI.TextRecognitionCallback textCallback = new IRecognitionCoreAPI.TextRecognitionCallback() {
        @Override
        public boolean onProgress(int percentage, IRecognitionCoreAPI.Warning warning) {
            return false;
        }

        @Override
        public void onTextOrientationDetected(int orientation) {
        }

        @Override
        public void onError(Exception exception) {
            errors.add(exception);
        }
    };

    /**
     * Reads the public array fields directly, so the blocks and their line arrays must not be
     * null.
     */
    private static List<String> lines(IRecognitionCoreAPI.TextBlock[] blocks) {
        List<String> lines = new ArrayList<>();
        for (IRecognitionCoreAPI.TextBlock block : blocks)
            for (IRecognitionCoreAPI.TextLine line : block.TextLines)
                lines.add(line.Text);
        return lines;
    }

    @Test
    public void recognizeTextWithItsSettings() throws Exception {
        Bitmap image = Drawn.text(700, 200, "Hello world again", "Second line here");
        try (IRecognitionCoreAPI api = engine.createRecognitionCoreAPI()) {
            api.getTextRecognitionSettings().setTextTypes(TextCapture.TextType.Normal, TextCapture.TextType.Matrix);
            IRecognitionCoreAPI.TextBlock[] blocks = api.recognizeText(image, textCallback);
            assertEquals(List.of("Hello world again", "Second line here"), lines(blocks));
            IRecognitionCoreAPI.TextLine first = blocks[0].TextLines[0];
            // CharInfo has one entry per character of Text, spaces included.
            assertEquals(first.Text.length(), first.CharInfo.length);
            assertEquals(4, first.Quadrangle.length);
            assertTrue(first.Rect.contains(first.CharInfo[0].Rect));

            // The area of interest stays set across calls: both following calls read only the
            // lower line.
            api.getTextRecognitionSettings().setAreaOfInterest(new Rect(0, 110, 700, 200));
            assertEquals(List.of("Second line here"), lines(api.recognizeText(image, textCallback)));
            assertEquals(List.of("Second line here"), lines(api.recognizeText(image, textCallback)));

            // A rectangle reaching x 800 on a 700-pixel-wide image is refused with
            // IllegalArgumentException, not clipped.
            api.getTextRecognitionSettings().setAreaOfInterest(new Rect(0, 0, 800, 100));
            assertThrows(IllegalArgumentException.class, () -> api.recognizeText(image, textCallback));

            // the language reaches the engine, which has no data files for it, also after a translation
            api.getTextRecognitionSettings().setAreaOfInterest(null);
            api.getTextRecognitionSettings().setRecognitionLanguage(Language.Japanese);
            api.setTranslationDictionary("EnglishGerman");
            // The words are replaced one by one and the punctuation is not added. "again" is left
            // as it is.
            assertEquals("hallo welt again", api.translate("hello world again").Text);
            assertEquals(List.of(), errors);
            // The failed call returns null and adds the first error.
            assertNull(api.recognizeText(image, textCallback));
            assertEquals(1, errors.size());

            // so do custom languages without their pattern file, until they are cleared
            api.getTextRecognitionSettings().setRecognitionLanguage(Language.English);
            // The value is newline-separated: a .rom file name and a name:number entry.
            api.getExtendedSettings().setNamedProperty("CustomRecognitionLanguages", "Custom.rom\nKlingon:300");
            assertNull(api.recognizeText(image, textCallback));
            // A null value clears the custom languages, and the same image then reads normally.
            // The count of two errors shows that each failed call added exactly one.
            api.getExtendedSettings().setNamedProperty("CustomRecognitionLanguages", null);
            assertEquals(List.of("Hello world again", "Second line here"), lines(api.recognizeText(image, textCallback)));
            assertEquals(2, errors.size());
        }
    }

    @Test
    public void theTextIsTurnedUpright() {
        Bitmap text = Drawn.text(700, 200, "Hello world again", "Second line here");
        int[] orientation = new int[1];
        IRecognitionCoreAPI.TextRecognitionCallback callback = new IRecognitionCoreAPI.TextRecognitionCallback() {
            @Override
            public boolean onProgress(int percentage, IRecognitionCoreAPI.Warning warning) {
                return false;
            }

            @Override
            public void onTextOrientationDetected(int degrees) {
                orientation[0] = degrees;
            }

            @Override
            public void onError(Exception exception) {
                errors.add(exception);
            }
        };
        try (IRecognitionCoreAPI api = engine.createRecognitionCoreAPI()) {
            // a page turned counterclockwise is reported as 90 degrees, clockwise as 270
            for (int turn : new int[]{-90, 180, 90}) {
                Bitmap turned = Bitmap.createBitmap(text, 0, 0, 700, 200, rotation(turn), false);
                assertEquals(List.of("Hello world again", "Second line here"), lines(api.recognizeText(turned, callback)));
                // (360 - turn) % 360 maps a turn of -90 to 90, 180 to 180 and 90 to 270. The lines
                // still come back in reading order each time.
                assertEquals((360 - turn) % 360, orientation[0]);
            }
            // only the region is read, and its boxes are on the image
            Bitmap turned = Bitmap.createBitmap(text, 0, 0, 700, 200, rotation(-90), false);
            // After a -90 turn the image is 200 x 700. The region x 100..200 over the full height
            // holds only one of the lines.
            api.getTextRecognitionSettings().setAreaOfInterest(new Rect(100, 0, 200, 700));
            IRecognitionCoreAPI.TextLine line = api.recognizeText(turned, callback)[0].TextLines[0];
            assertEquals("Second line here", line.Text);
            // The line's box is given in the turned image's coordinates, so it lies inside the
            // region and is taller than wide.
            assertTrue(new Rect(100, 0, 200, 700).contains(line.Rect) && line.Rect.height() > line.Rect.width());
        }
    }

    /**
     * Rotates about the origin. Bitmap.createBitmap with this matrix sizes the result to the
     * rotated bounds, so a 700 x 200 image turned 90 degrees becomes 200 x 700.
     */
    private static android.graphics.Matrix rotation(int degrees) {
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(degrees);
        return matrix;
    }

    @Test
    public void extractDataFromABusinessCard() {
        Bitmap card = Drawn.text(900, 350, "John Smith", "Sales Manager", "Tel: +1 555 0100", "john.smith@example.com");
        Map<String, String> fields = new HashMap<>();
        try (IDataCaptureCoreAPI api = engine.createDataCaptureCoreAPI()) {
            for (IDataCaptureCoreAPI.DataField field : api.extractDataFromImage(card, new IDataCaptureCoreAPI.Callback() {
                @Override
                public boolean onProgress(int percents, IDataCaptureCoreAPI.Warning warning) {
                    return false;
                }

                @Override
                public void onTextOrientationDetected(int rotation) {
                }

                @Override
                public void onError(Exception ex) {
                    errors.add(ex);
                }
            }))
                fields.put(field.Id, field.Text);
        }
        // Equality with a four-entry map also proves that no other field was returned and that the
        // phone text lost its label.
        assertEquals(Map.of("Name", "John Smith", "Job", "Sales Manager", "Phone", "+1 555 0100", "Email", "john.smith@example.com"), fields);
    }

    @Test
    public void dataSchemesOfTheBuiltInProfiles() {
        // The MRZ profile's first scheme carries the profile name as its Id.
        DataCapture.DataScheme mrz = engine.getDataSchemesForProfile("MRZ")[0];
        assertEquals("MRZ", mrz.Id);
        List<String> ids = new ArrayList<>();
        for (DataCapture.DataFieldInfo field : mrz.Fields)
            ids.add(field.Id);
        assertTrue(ids.containsAll(List.of("DocumentType", "LastName", "GivenName", "DocumentNumber", "BirthDate", "Sex", "ExpiryDate")));
        // Field names are display text and differ from the ids; indexOf ties each name to its id's
        // position.
        assertEquals("Birth Date", mrz.Fields[ids.indexOf("BirthDate")].Name);

        // The Simple1 profile's scheme defines no fields at all.
        assertEquals(0, engine.getDataSchemesForProfile("Simple1")[0].Fields.length);
        // Index 6 ties the test to the order of the business card fields. That field is composite,
        // and its first component is FirstName.
        DataCapture.DataFieldInfo name = engine.getDataSchemesForProfile("BusinessCards")[0].Fields[6];
        assertEquals("Name", name.Id);
        assertEquals("FirstName", name.Components[0].Id);
        assertThrows(IllegalArgumentException.class, () -> engine.getDataSchemesForProfile("Unknown"));
    }
}
