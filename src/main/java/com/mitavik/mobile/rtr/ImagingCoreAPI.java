/*
 * Wraps Bitmaps in Image handles and runs operations on them in place. loadImage makes a private
 * ARGB copy from a YUV buffer or a Bitmap, and the detect operation fills DocumentBoundary through
 * native code. Crop, rotate and quality assessment read their settings, then replace or inspect
 * the handle's bitmap; crop needs the four-point boundary that detect provides. The export
 * operations write pages as PNG, JPEG, WebP or PDF to a stream the caller supplies, and only flush
 * it. The engine passed to the constructor is not kept.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Single-image processing: document boundary, crop, rotation, quality for OCR and export. Finding
 * the boundary and assessing the quality is done by the imaging engine; the rest is done here.
 */
class ImagingCoreAPI implements IImagingCoreAPI, IImagingCoreAPI.ExtendedSettings {
    private static final float MILLIMETERS_PER_INCH = 25.4f;

    ImagingCoreAPI(EngineImpl engine) {
    }

    private static final class ImageImpl implements Image {
        /**
         * Operations swap this reference for their result; close only drops it, so the handle is
         * unusable afterwards.
         */
        Bitmap bitmap;

        ImageImpl(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public Bitmap toBitmap() {
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public void close() {
            bitmap = null;
        }
    }

    private static Bitmap bitmapOf(Image image) {
        // Every Image given to these operations must come from loadImage, or the cast throws
        // ClassCastException.
        return ((ImageImpl) image).bitmap;
    }

    @Override
    public Image loadImage(ByteBuffer imageBuffer, int offset, int width, int height) {
        // Expects a full luma plane of width * height bytes at offset, followed by chroma rows of
        // width bytes that hold one V, U byte pair per 2x2 pixel block.
        int[] argb = new int[width * height];
        int chroma = offset + width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = imageBuffer.get(offset + y * width + x) & 0xff;
                // For width 640, pixel (5, 3) reads its pair at chroma + 1 * 640 + 4, shared with
                // pixels 4 and 5 of rows 2 and 3.
                int uv = chroma + (y / 2) * width + (x & ~1);
                // Chroma is stored offset by 128, so 128 means no colour: with u = v = 0, a luma
                // of 100 gives grey (100, 100, 100).
                int v = (imageBuffer.get(uv) & 0xff) - 128;
                int u = (imageBuffer.get(uv + 1) & 0xff) - 128;
                // Rounded channels outside 0..255 are clamped; luma 250 with v 50 gives red 320,
                // stored as 255.
                argb[y * width + x] = Color.rgb(clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v),
                        clamp(luma + 1.772f * u));
            }
        }
        return new ImageImpl(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    @Override
    public Image loadImage(Bitmap bitmap) {
        // Copies into a mutable ARGB_8888 bitmap, so the operations never touch the caller's
        // Bitmap.
        return new ImageImpl(bitmap.copy(Bitmap.Config.ARGB_8888, true));
    }

    @Override
    public DetectDocumentBoundaryOperation createDetectDocumentBoundaryOperation() {
        return new DetectDocumentBoundaryOperation() {
            @Override
            public void apply(Image sourceImage) {
                // Read once, so the native call gets one consistent value, passed as left, top,
                // right, bottom, or null when no area is set.
                Rect aoi = AreaOfInterest;
                int[] quad = nativeDetectDocumentBoundary(bitmapOf(sourceImage),
                        aoi == null ? null : new int[]{aoi.left, aoi.top, aoi.right, aoi.bottom});
                // The native result is x, y pairs, so {10, 20, 600, 25, ...} becomes the points
                // (10, 20) and (600, 25); null leaves no boundary.
                DocumentBoundary = quad == null ? null : toPoints(quad);
            }
        };
    }

    @Override
    public CropOperation createCropOperation() {
        return new CropOperation() {
            @Override
            public void apply(Image sourceImage) {
                // Precondition: DocumentBoundary holds four points, such as those found by the
                // detect operation.
                Point[] q = DocumentBoundary;
                // the boundary goes clockwise from the top left corner
                float width = (distance(q[0], q[1]) + distance(q[3], q[2])) / 2;
                // Averaging opposite edges evens out perspective: edges of 100 and 120 give 110.
                float height = (distance(q[0], q[3]) + distance(q[1], q[2])) / 2;
                if (DocumentWidth > 0 && DocumentHeight > 0) {
                    if (Resolution > 0) {
                        // A known physical size and resolution fix the pixel size: 85.6 mm at 300
                        // dpi gives 85.6 * 300 / 25.4 ≈ 1011 pixels.
                        width = DocumentWidth * Resolution / MILLIMETERS_PER_INCH;
                        height = DocumentHeight * Resolution / MILLIMETERS_PER_INCH;
                    } else {
                        // Without a resolution, only the proportions are used: a measured width of
                        // 800 for a 210 x 297 document gives a height of 1131.
                        height = width * DocumentHeight / DocumentWidth;
                    }
                }
                // At least one pixel each way, since createBitmap rejects a size of zero.
                int w = Math.max(1, Math.round(width));
                int h = Math.max(1, Math.round(height));
                float[] src = {q[0].x, q[0].y, q[1].x, q[1].y, q[2].x, q[2].y, q[3].x, q[3].y};
                float[] dst = {0, 0, w, 0, w, h, 0, h};
                Matrix matrix = new Matrix();
                // Maps the four corners onto the corners of the output rectangle in the same
                // order, which straightens the quadrangle as it is drawn.
                matrix.setPolyToPoly(src, 0, dst, 0, 4);
                Bitmap cropped = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                new Canvas(cropped).drawBitmap(bitmapOf(sourceImage), matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
                ((ImageImpl) sourceImage).bitmap = cropped;
            }
        };
    }

    private static float distance(Point a, Point b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    @Override
    public RotateOperation createRotateOperation() {
        return new RotateOperation() {
            @Override
            public void apply(Image sourceImage) {
                Bitmap bitmap = bitmapOf(sourceImage);
                // Whole turns such as 0, 360 or -720 leave the image untouched.
                if (Angle % 360 == 0)
                    return;
                Matrix matrix = new Matrix();
                // createBitmap with this matrix sizes the result to the rotated bounds, so 90
                // degrees turns 640x480 into 480x640.
                matrix.postRotate(Angle);
                ((ImageImpl) sourceImage).bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        };
    }

    @Override
    public QualityAssessmentForOcrOperation createQualityAssessmentForOcrOperation() {
        return new QualityAssessmentForOcrOperation() {
            @Override
            public void apply(Image sourceImage) {
                // Flattens the boundary to x0, y0 ... x3, y3 for the native call, or leaves null
                // when no boundary is set.
                int[] boundary = null;
                if (DocumentBoundary != null) {
                    boundary = new int[8];
                    for (int i = 0; i < 4; i++) {
                        boundary[2 * i] = DocumentBoundary[i].x;
                        boundary[2 * i + 1] = DocumentBoundary[i].y;
                    }
                }
                // six values a block: type, quality, left, top, right, bottom
                int[] blocks = nativeAssessQualityForOcr(bitmapOf(sourceImage), boundary);
                // Integer division drops an incomplete trailing group. The first value of each
                // block indexes QualityAssessmentForOcrBlockType by ordinal, so that enum's order
                // must match the native codes.
                QualityAssessmentForOcrBlocks = new IImageCaptureService.QualityAssessmentForOcrBlock[blocks.length / 6];
                for (int i = 0; i < QualityAssessmentForOcrBlocks.length; i++) {
                    QualityAssessmentForOcrBlocks[i] = new IImageCaptureService.QualityAssessmentForOcrBlock(
                            IImageCaptureService.QualityAssessmentForOcrBlockType.values()[blocks[6 * i]], blocks[6 * i + 1],
                            new Rect(blocks[6 * i + 2], blocks[6 * i + 3], blocks[6 * i + 4], blocks[6 * i + 5]));
                }
            }
        };
    }

    private static Point[] toPoints(int[] xy) {
        Point[] points = new Point[xy.length / 2];
        for (int i = 0; i < points.length; i++)
            points[i] = new Point(xy[2 * i], xy[2 * i + 1]);
        return points;
    }

    /**
     * Maps the compression level to an image quality, where a lower number compresses more: null
     * and unlisted levels give 80, Low gives 95, High 60 and ExtraHigh 40.
     */
    private static int quality(ExportOperation.Compression compression) {
        if (compression == null)
            return 80;
        switch (compression) {
            case Low: return 95;
            case High: return 60;
            case ExtraHigh: return 40;
            default: return 80;
        }
    }

    @Override
    public ExportToPngOperation createExportToPngOperation(final OutputStream outputStream) {
        return new ExportToPngOperation() {
            @Override
            public void addPage(Bitmap image) throws IOException {
                // Each addPage appends a complete PNG to the same stream.
                compress(image, Bitmap.CompressFormat.PNG, 100, outputStream);
            }

            @Override
            public void close() throws IOException {
                // Only flushes: the stream stays open and belongs to the caller.
                outputStream.flush();
            }
        };
    }

    @Override
    public ExportToJpgOperation createExportToJpgOperation(final OutputStream outputStream) {
        return new ExportToJpgOperation() {
            @Override
            public void addPage(Bitmap image) throws IOException {
                compress(image, Bitmap.CompressFormat.JPEG, quality(Compression), outputStream);
            }

            @Override
            public void close() throws IOException {
                outputStream.flush();
            }
        };
    }

    @Override
    public ExportToWebPOperation createExportToWebPOperation(final OutputStream outputStream) {
        return new ExportToWebPOperation() {
            @Override
            public void addPage(Bitmap image) throws IOException {
                compress(image, Bitmap.CompressFormat.WEBP, quality(Compression), outputStream);
            }

            @Override
            public void close() throws IOException {
                outputStream.flush();
            }
        };
    }

    private static void compress(Bitmap image, Bitmap.CompressFormat format, int quality, OutputStream outputStream) throws IOException {
        // compress reports failure by returning false, which is turned here into an IOException
        // naming the format.
        if (!image.compress(format, quality, outputStream))
            throw new IOException("Failed to export the image as " + format);
    }

    @Override
    public ExportToPdfOperation createExportToPdfOperation(final OutputStream outputStream) {
        return new PdfWriter(outputStream);
    }

    /**
     * Writes a PDF document with one JPEG image a page, each page as soon as it is added; the page
     * tree, the document information and the cross-reference table are written on close.
     */
    private static final class PdfWriter extends ExportToPdfOperation {
        /**
         * offsets.get(i) holds the byte position of object i + 1 for the cross-reference table,
         * and pages holds the page object numbers.
         */
        private final OutputStream out;
        private final List<Long> offsets = new ArrayList<>();
        private final List<Integer> pages = new ArrayList<>();
        /**
         * The count of bytes written so far; zero also means the header is still due.
         */
        private long written = 0;

        PdfWriter(OutputStream out) {
            this.out = out;
            offsets.add(0L); // the catalog
            offsets.add(0L); // the page tree
        }

        private void write(String text) throws IOException {
            write(text.getBytes(StandardCharsets.ISO_8859_1));
        }

        private void write(byte[] bytes) throws IOException {
            out.write(bytes);
            written += bytes.length;
        }

        /**
         * Zero takes the next number, which is the new list size, so on the first page the image
         * becomes object 3 after the two reserved slots. A non-zero number fills that reserved
         * slot with the current position.
         */
        private int startObject(int number) throws IOException {
            if (number == 0) {
                offsets.add(written);
                number = offsets.size();
            } else {
                offsets.set(number - 1, written);
            }
            write(number + " 0 obj\n");
            return number;
        }

        @Override
        public void addPage(Bitmap image) throws IOException {
            if (written == 0)
                write("%PDF-1.4\n");
            // Page size falls back to the image size when PageWidth or PageHeight is not positive.
            int width = PageWidth > 0 ? PageWidth : image.getWidth();
            int height = PageHeight > 0 ? PageHeight : image.getHeight();
            // the image fills the page, keeping its proportions
            float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
            float w = image.getWidth() * scale;
            float h = image.getHeight() * scale;

            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The whole JPEG is buffered first because its length must be written before the
            // stream data.
            compress(image, Bitmap.CompressFormat.JPEG, quality(Compression), jpeg);
            int imageObject = startObject(0);
            write("<< /Type /XObject /Subtype /Image /Width " + image.getWidth() + " /Height " + image.getHeight()
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>\nstream\n");
            write(jpeg.toByteArray());
            write("\nendstream\nendobj\n");

            // Scales the unit-square image to w x h and centres it, so the example above is placed
            // at (0.00, 123.50); Locale.US keeps the decimal separator a dot.
            String content = String.format(Locale.US, "q %.2f 0 0 %.2f %.2f %.2f cm /Im0 Do Q", w, h, (width - w) / 2, (height - h) / 2);
            int contentObject = startObject(0);
            // Length counts chars, which equal bytes here because the content is ASCII.
            write("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream\nendobj\n");

            pages.add(startObject(0));
            // Each page points at object 2, the page tree that close writes last.
            write("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources << /XObject << /Im0 "
                    + imageObject + " 0 R >> >> /Contents " + contentObject + " 0 R >>\nendobj\n");
        }

        private static String pdfString(String text) {
            // Encodes the text as UTF-16 hex behind a byte order mark, so "Ab" becomes
            // <FEFF00410062>.
            StringBuilder hex = new StringBuilder("<FEFF");
            for (char c : text.toCharArray())
                hex.append(String.format("%04X", (int) c));
            return hex.append('>').toString();
        }

        @Override
        public void close() throws IOException {
            // A writer closed with no pages still writes the header, then an empty page tree with
            // Count 0.
            if (written == 0)
                write("%PDF-1.4\n");
            // Fills the reserved slots 1 and 2 now that all pages are known.
            startObject(1);
            write("<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
            startObject(2);
            StringBuilder kids = new StringBuilder();
            for (int page : pages)
                kids.append(page).append(" 0 R ");
            write("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>\nendobj\n");

            String[][] info = {{"Title", PdfInfoTitle}, {"Subject", PdfInfoSubject}, {"Keywords", PdfInfoKeywords},
                    {"Author", PdfInfoAuthor}, {"Company", PdfInfoCompany}, {"Creator", PdfInfoCreator}, {"Producer", PdfInfoProducer}};
            // The info object takes the next free number, and unset fields are left out.
            int infoObject = startObject(0);
            StringBuilder entries = new StringBuilder();
            for (String[] entry : info)
                if (entry[1] != null)
                    entries.append('/').append(entry[0]).append(' ').append(pdfString(entry[1])).append(' ');
            write("<< " + entries + ">>\nendobj\n");

            long xref = written;
            // Entry 0 is the free head of the table, so it holds offsets.size() + 1 entries, each
            // line exactly 20 bytes.
            StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (long offset : offsets)
                table.append(String.format(Locale.US, "%010d 00000 n \n", offset));
            write(table.toString());
            write("trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R /Info " + infoObject + " 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            out.flush();
        }
    }

    @Override
    public void close() {
    }

    @Override
    public ExtendedSettings getExtendedSettings() {
        return this;
    }

    @Override
    public void setNamedProperty(String name, Object value) {
        // Accepts no property: every name throws IllegalArgumentException.
        throw new IllegalArgumentException("Unknown property: " + name);
    }

    private static native int[] nativeDetectDocumentBoundary(Bitmap image, int[] areaOfInterest);

    /**
     * Returns six ints per block, in the order read by the quality operation.
     */
    private static native int[] nativeAssessQualityForOcr(Bitmap image, int[] documentBoundary);
}
