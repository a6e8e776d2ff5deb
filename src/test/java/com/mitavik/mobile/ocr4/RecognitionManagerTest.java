/*
 * Runs each job of RecognitionManager on images drawn at test time, with a fresh engine per test,
 * and compares the recognized text with the strings that were drawn. The class also holds
 * package-visible helpers that FrameMergerTest and RecognitionContextTest import: a callback that
 * never stops a job, a layout-to-lines flattener, and an NV21 wrapper that places a frame inside a
 * larger buffer. Regions, motion and quality checks all rest on the geometry of TWO_LINES.
 * Changing a drawn string or image size therefore means changing the rectangles, points and
 * expected lists that follow it.
 */
package com.mitavik.mobile.ocr4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBcrField;
import com.mitavik.mobile.ocr4.layout.MocrBcrFieldType;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;
import com.mitavik.stubs.DeviceRunner;
import com.mitavik.testing.AcceptingLicense;
import com.mitavik.testing.Drawn;
import com.mitavik.testing.TestEngine;
import com.mitavik.testing.TestFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** RecognitionManager's jobs through the engine stand-in, on drawn input. */
@RunWith(DeviceRunner.class)
@Config(shadows = AcceptingLicense.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecognitionManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RecognitionManager manager;

    /**
     * onRecognitionProgress returning false lets a job run on, and aStopAnswerEndsTheRecognition
     * shows that true ends it. The other two events are ignored.
     */
    static final RecognitionManager.RecognitionCallback GO_ON = new RecognitionManager.RecognitionCallback() {
        @Override
        public boolean onRecognitionProgress(int done, RecognitionManager.RecognitionWarning warning) {
            return false;
        }

        @Override
        public void onRotationTypeDetected(RecognitionManager.RotationType rotationType) {
        }

        @Override
        public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo prebuiltLayoutInfo) {
        }
    };

    @Before
    public void setUp() throws Exception {
        manager = TestEngine.create(folder.getRoot()).getRecognitionManager(new RecognitionConfiguration());
    }

    @After
    public void tearDown() {
        Engine.destroyInstance();
    }

    /**
     * Walks blocks, then lines, in iteration order. The result keeps the layout's reading order
     * and drops character and box detail.
     */
    static List<String> lines(MocrLayout layout) {
        List<String> lines = new ArrayList<>();
        for (MocrTextBlock block : layout.getTextBlocks())
            for (MocrTextLine line : block.getTextLines())
                lines.add(line.getText());
        return lines;
    }

    /** The frame as a slice of a larger array, as a camera buffer may be. */
    static NV21Image nv21(Bitmap bitmap) throws ImageLoadingFailedException {
        byte[] frame = Drawn.nv21(bitmap);
        // The frame is copied at offset 4096 of a buffer 4096 bytes longer. wrap(...).slice() then
        // gives a ByteBuffer with position 0 and capacity equal to the frame length, but with
        // arrayOffset 4096, so a reader must honour the offset to find the frame in the backing
        // array.
        byte[] buffer = new byte[frame.length + 4096];
        System.arraycopy(frame, 0, buffer, 4096, frame.length);
        return new NV21Image(ByteBuffer.wrap(buffer, 4096, frame.length).slice(), bitmap.getWidth(), bitmap.getHeight(), 0);
    }

    /**
     * 700 x 200 with two lines. The region tests split it at y 110: a rectangle from y 110 down
     * holds only the second line, and one from 0 to 100 only the first.
     */
    private static final Bitmap TWO_LINES = Drawn.text(700, 200, "Hello Tesseract 42", "Second line here");

    @Test
    public void recognizeTextGivesLinesOfCharactersWithTheirBoxes() throws Exception {
        MocrLayout layout = manager.recognizeText(TWO_LINES, GO_ON);
        assertEquals(List.of("Hello Tesseract 42", "Second line here"), lines(layout));
        MocrTextLine first = layout.getTextBlocks().iterator().next().getTextLines().iterator().next();
        MocrCharacter h = first.getCharacters().iterator().next();
        assertEquals('H', h.getUnicode());
        // The H's box must start at x 35 or more, end before x 80 and lie inside its line's box.
        assertTrue(h.getRect().left >= 35 && h.getRect().right < 80 && first.getRect().contains(h.getRect()));
    }

    @Test
    public void recognizeTextOnAFrameAndInARegion() throws Exception {
        assertEquals(List.of("Hello Tesseract 42", "Second line here"), lines(manager.recognizeText(nv21(TWO_LINES), GO_ON)));
        MocrImageRegion secondLine = new MocrImageRegion(new Rect(0, 110, 700, 200));
        // The same region gives the same single line whether the input is an NV21 frame or a
        // bitmap.
        assertEquals(List.of("Second line here"), lines(manager.recognizeText(nv21(TWO_LINES), secondLine, GO_ON)));
        assertEquals(List.of("Second line here"), lines(manager.recognizeText(TWO_LINES, secondLine, GO_ON)));
        assertEquals(List.of("Second line here"), lines(manager.recognizeTextRegion(TWO_LINES, secondLine, GO_ON, 0)));
        // A region may be a list of rectangles. Covering both halves returns both lines in drawn
        // order.
        MocrImageRegion bothLines = new MocrImageRegion(List.of(new Rect(0, 0, 700, 100), new Rect(0, 110, 700, 200)));
        assertEquals(List.of("Hello Tesseract 42", "Second line here"), lines(manager.recognizeText(TWO_LINES, bothLines, GO_ON)));
    }

    @Test
    public void recognizeBusinessCardGivesTypedFields() throws Exception {
        // Five lines on a 900 x 420 card. The HashMap keeps one text per field type, so a repeated
        // type would keep only its last text.
        Bitmap card = Drawn.text(900, 420, "John Smith", "Sales Manager", "Tel: +1 555 0100", "john.smith@example.com", "www.example.com");
        Map<MocrBcrFieldType, String> fields = new HashMap<>();
        for (MocrBcrField field : manager.recognizeBusinessCard(card, null, GO_ON).getBcrFields())
            fields.put(field.getType(), field.getText());
        assertEquals("John Smith", fields.get(MocrBcrFieldType.Name));
        assertEquals("Sales Manager", fields.get(MocrBcrFieldType.Job));
        // The phone field comes back without its "Tel:" label.
        assertEquals("+1 555 0100", fields.get(MocrBcrFieldType.Phone));
        assertEquals("john.smith@example.com", fields.get(MocrBcrFieldType.Email));
        assertEquals("www.example.com", fields.get(MocrBcrFieldType.Web));
    }

    @Test
    public void barcodesGiveTheirTextAndType() throws Exception {
        // ZXing encodes the text into a 300 x 300 matrix, which is painted pixel by pixel as pure
        // black and white.
        BitMatrix matrix = new QRCodeWriter().encode("https://example.com/42", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap code = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        MocrBarcode barcode = manager.recognizeBarcode(code, GO_ON);
        assertEquals("https://example.com/42", barcode.getText());
        assertEquals(RecognitionConfiguration.BarcodeType.QRCODE, barcode.getType());
        // extractBarcodes returns a layout whose only line is the decoded text.
        assertEquals(List.of("https://example.com/42"), lines(manager.extractBarcodes(code, GO_ON)));
        // An image holding only text gives null, not an empty barcode.
        assertEquals(null, manager.recognizeBarcode(TWO_LINES, GO_ON));
    }

    @Test
    public void textAreasOnPhotoAndVideo() throws Exception {
        MocrTextAreasOnPhoto onPhoto = manager.findTextOnPhoto(TWO_LINES, GO_ON);
        List<String> texts = new ArrayList<>();
        for (MocrTextAreaOnPhoto area : onPhoto.getTextAreas())
            texts.add(area.getText());
        assertEquals(List.of("Hello Tesseract 42", "Second line here"), texts);

        // Called with true here, and the first area is then expected to carry an image wider than
        // 300 pixels.
        MocrTextAreasOnPhoto onVideo = manager.findTextOnVideo(nv21(TWO_LINES), true, GO_ON);
        MocrTextAreaOnPhoto first = onVideo.getTextAreas().iterator().next();
        assertEquals("Hello Tesseract 42", first.getText());
        assertTrue(first.getImage().getWidth() > 300);
        // Colors are written into the areas already returned. Dark text on a light page gives the
        // first character a red channel below 100 and a background red channel above 200.
        manager.detectColorsInTextAreas(onVideo);
        MocrCharacter h = first.getTextLines().iterator().next().getCharacters().iterator().next();
        assertTrue(Color.red(h.getColor()) < 100 && Color.red(h.getBgColor()) > 200);

        // The box must start at x 35 or more and y 40 or more, stay within the 200-pixel height
        // and be wider than 300 pixels.
        Rect text = manager.hasTextOnVideo(nv21(TWO_LINES), GO_ON);
        assertTrue(text.left >= 35 && text.top >= 40 && text.bottom <= 200 && text.width() > 300);
        // A frame drawn with no lines gives an empty Rect.
        assertTrue(manager.hasTextOnVideo(nv21(Drawn.text(300, 200)), GO_ON).isEmpty());

    }

    /**
     * Draws the bitmap offset by dx, dy onto a white canvas of the same size. Content pushed past
     * an edge is lost, and the uncovered strip stays white.
     */
    private static Bitmap shifted(Bitmap bitmap, int dx, int dy) {
        Bitmap moved = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(moved);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, dx, dy, null);
        return moved;
    }

    @Test
    public void videoHelpersMeasureMotionAndQuality() throws Exception {
        NV21Image reference = nv21(TWO_LINES);
        NV21Image current = nv21(shifted(TWO_LINES, 25, -20));
        // Motion is reported for current against reference. The content moved 25 right and 20 up,
        // which gives (25, -20).
        assertEquals(new Point(25, -20), manager.performFastMotionEstimation(current, reference));
        NV21Image blank = nv21(Drawn.text(300, 200));
        // Two blank frames give no motion, (0, 0).
        assertEquals(new Point(0, 0), manager.performFastMotionEstimation(blank, blank));

        MocrTextAreasOnPhoto areas = manager.findTextOnVideo(reference, false, GO_ON);
        // A new Point holds the vertex as it was before the correction, because the correction
        // changes the areas that were passed in.
        Point before = new Point(areas.getTextAreas().iterator().next().getQuadrangleVertex(0));
        assertEquals(Boolean.TRUE, manager.performMotionCorrection(current, reference, areas, false));
        // Each vertex is expected to move by the estimated motion, so a vertex at (x, y) ends at
        // (x + 25, y - 20).
        assertEquals(new Point(before.x + 25, before.y - 20), areas.getTextAreas().iterator().next().getQuadrangleVertex(0));

        // Scaling 700 x 200 down to 175 x 50 and back loses a factor of four in each direction,
        // which gives a blurred copy of the same text.
        Bitmap blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(TWO_LINES, 175, 50, true), 700, 200, true);
        Rect text = new Rect(0, 0, 700, 200);
        // Both frames are scored over the whole 700 x 200 rectangle; the sharp frame must score
        // higher.
        assertTrue(manager.estimateFrameQuality(reference, 0, 0, text) > manager.estimateFrameQuality(nv21(blurred), 0, 0, text));

        // Two four-point quadrangles, x 10..50 by y 20..40 and x 60..90 by y 25..45. The expected
        // field is their common box, x 10..90 by y 20..45, with corners in the input's order:
        // bottom-left, top-left, top-right, bottom-right, as y grows downward.
        Point[] field = manager.calculateFieldQuadrangle(new Point[]{new Point(10, 40), new Point(10, 20), new Point(50, 20), new Point(50, 40),
                new Point(60, 45), new Point(60, 25), new Point(90, 25), new Point(90, 45)});
        assertArrayEquals(new Point[]{new Point(10, 45), new Point(10, 20), new Point(90, 20), new Point(90, 45)}, field);
    }

    @Test
    public void translateWithADictionary() throws Exception {
        manager.setDictionary("EnglishGerman");
        RecognitionManager.InternalTranslationResult result = new RecognitionManager.InternalTranslationResult();
        // The output is lower-case and keeps the punctuation.
        assertEquals("hallo, welt!", manager.translate("Hello, world!", result));
        // mapping has one entry per character of the 12-character output. Entry 7, the w of welt,
        // points to position 7, the w of world.
        assertEquals(12, result.mapping.length);
        assertEquals(7, result.mapping[7]);

        // A dictionary written at run time under translation/, one tab-separated pair per line, is
        // found by its base name. Lookup ignores case, so Hello becomes bonjour.
        TestFiles.write(folder.getRoot(), "translation/EnglishFrench.trdic", "hello\tbonjour\n");
        manager.setDictionary("EnglishFrench");
        assertEquals("bonjour", manager.translate("Hello", result));
    }

    @Test
    public void aStopAnswerEndsTheRecognition() throws Exception {
        RecognitionManager.RecognitionCallback stop = new RecognitionManager.RecognitionCallback() {
            @Override
            public boolean onRecognitionProgress(int done, RecognitionManager.RecognitionWarning warning) {
                return true;
            }

            @Override
            public void onRotationTypeDetected(RecognitionManager.RotationType rotationType) {
            }

            @Override
            public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo prebuiltLayoutInfo) {
            }
        };
        // A callback that answers true makes the job return a layout with no blocks, not an
        // exception.
        assertTrue(manager.recognizeText(TWO_LINES, stop).getTextBlocks().isEmpty());
        // The same manager still recognizes on the next call, so a stop does not last beyond its
        // own job.
        assertNotEquals(0, manager.recognizeText(TWO_LINES, GO_ON).getTextBlocks().size());
    }
}
