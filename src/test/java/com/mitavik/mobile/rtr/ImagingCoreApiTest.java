/*
 * Exercises the imaging API on a synthetic photo: boundary detection, cropping to a physical size
 * and resolution, rotation, loading an NV21 frame, blur-sensitive quality assessment, and export
 * to JPEG and PDF. Each test gets a fresh engine and API from setUp. tearDown closes the API
 * before unloading the engine that created it. The drawn document is also used by the capture
 * service test as a camera frame.
 */
package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.mitavik.stubs.DeviceRunner;
import com.mitavik.testing.AcceptingLicense;
import com.mitavik.testing.TestRtrEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** ImagingCoreAPI on a drawn document: a white sheet with a black bar at its top, on a dark table. */
@RunWith(DeviceRunner.class)
@Config(shadows = AcceptingLicense.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagingCoreApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Engine engine;
    private IImagingCoreAPI api;

    @Before
    public void setUp() throws Exception {
        engine = TestRtrEngine.load(folder.getRoot());
        api = engine.createImagingCoreAPI();
    }

    @After
    public void tearDown() {
        api.close();
        engine.unload();
    }

    /**
     * A 400 by 300 photo: dark grey 40 background, a white sheet over x 100 to 310 and y 50 to
     * 250, and a black bar over x 120 to 290 and y 60 to 90, near the sheet's top edge.
     */
    static Bitmap document() {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(100, 50, 310, 250, paint);
        paint.setColor(Color.BLACK);
        canvas.drawRect(120, 60, 290, 90, paint);
        return photo;
    }

    @Test
    public void detectCropAndRotateADocument() {
        IImagingCoreAPI.Image image = api.loadImage(document());
        IImagingCoreAPI.DetectDocumentBoundaryOperation detect = api.createDetectDocumentBoundaryOperation();
        // apply returns nothing; the detected corners are read from the operation's
        // DocumentBoundary field.
        detect.apply(image);
        assertArrayEquals(new Point[]{new Point(100, 50), new Point(309, 50), new Point(309, 249), new Point(100, 249)}, detect.DocumentBoundary);

        IImagingCoreAPI.CropOperation crop = api.createCropOperation();
        crop.DocumentBoundary = detect.DocumentBoundary;
        crop.DocumentWidth = 105;
        crop.DocumentHeight = 148;
        // Taking the sizes as millimetres and Resolution as dots per inch, 105 / 25.4 * 100 ≈
        // 413.4 and 148 / 25.4 * 100 ≈ 582.7, which round to the 413 by 583 checked below.
        crop.Resolution = 100;
        // The crop replaces the content of image in place, so toBitmap returns the cropped page.
        crop.apply(image);
        Bitmap cropped = image.toBitmap();
        assertEquals(413, cropped.getWidth());
        assertEquals(583, cropped.getHeight());
        // The bar covers sheet rows 10 to 40 of 200, about rows 29 to 117 of 583 after the crop,
        // so (206, 40) in the middle column is dark while row 400 is plain white sheet.
        assertTrue(Color.red(cropped.getPixel(206, 40)) < 50);
        assertEquals(Color.WHITE, cropped.getPixel(206, 400));

        IImagingCoreAPI.RotateOperation rotate = api.createRotateOperation();
        rotate.Angle = 90;
        // A 90 degree turn swaps width and height, and the dark point (206, 40) moves to (583 -
        // 40, 206) = (543, 206), a clockwise quarter turn.
        rotate.apply(image);
        Bitmap turned = image.toBitmap();
        assertEquals(583, turned.getWidth());
        assertEquals(413, turned.getHeight());
        assertTrue(Color.red(turned.getPixel(583 - 40, 206)) < 50);
    }

    @Test
    public void loadAFrameAndAssessItsQuality() {
        Bitmap photo = document();
        byte[] frame = com.mitavik.testing.Drawn.nv21(photo);
        // Raw NV21 bytes at offset 0 for a 400 by 300 frame; the red channel at the centre must
        // match the source within 2 to allow for YUV rounding.
        Bitmap loaded = api.loadImage(ByteBuffer.wrap(frame), 0, 400, 300).toBitmap();
        assertEquals(Color.red(photo.getPixel(200, 150)), Color.red(loaded.getPixel(200, 150)), 2);

        IImagingCoreAPI.QualityAssessmentForOcrOperation sharp = api.createQualityAssessmentForOcrOperation();
        sharp.apply(api.loadImage(photo));
        IImagingCoreAPI.QualityAssessmentForOcrOperation blurred = api.createQualityAssessmentForOcrOperation();
        // Shrinking to 50 by 37 and scaling back to 400 by 300 blurs the sheet and bar edges at
        // the same size, so the same blocks are found but their total quality must drop.
        blurred.apply(api.loadImage(Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(photo, 50, 37, true), 400, 300, true)));
        assertEquals(sharp.QualityAssessmentForOcrBlocks.length, blurred.QualityAssessmentForOcrBlocks.length);
        int sharpSum = 0;
        int blurredSum = 0;
        for (int i = 0; i < sharp.QualityAssessmentForOcrBlocks.length; i++) {
            sharpSum += sharp.QualityAssessmentForOcrBlocks[i].Quality;
            blurredSum += blurred.QualityAssessmentForOcrBlocks[i].Quality;
        }
        assertTrue(sharpSum > blurredSum);
    }

    @Test
    public void exportsDecode() throws Exception {
        Bitmap page = document();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        IImagingCoreAPI.ExportToJpgOperation toJpg = api.createExportToJpgOperation(jpg);
        toJpg.Compression = IImagingCoreAPI.ExportOperation.Compression.High;
        toJpg.addPage(page);
        toJpg.close();
        // The decoded height equals the 300 rows of the page, which shows the JPEG bytes are
        // complete and readable.
        assertEquals(300, BitmapFactory.decodeByteArray(jpg.toByteArray(), 0, jpg.size()).getHeight());

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        IImagingCoreAPI.ExportToPdfOperation toPdf = api.createExportToPdfOperation(pdf);
        toPdf.PageWidth = 595;
        toPdf.PageHeight = 842;
        toPdf.PdfInfoTitle = "Scan";
        toPdf.addPage(page);
        toPdf.addPage(page);
        toPdf.close();
        String text = new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        // The word boundary keeps "/Type /Pages" from matching, so only the two added pages count;
        // split gives one more piece than there are matches.
        assertEquals(2, text.split("/Type /Page\\b").length - 1);
        // The title set above is expected as a hex string that starts with a UTF-16 byte order
        // mark.
        assertTrue(text.contains("/Title <FEFF005300630061006E>"));
    }
}
