package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Single-image processing: document boundary, crop, rotation, quality for OCR and export. Finding
 * the boundary and assessing the quality is done by the imaging engine; the rest is done here.
 */
class ImagingCoreAPI implements IImagingCoreAPI, IImagingCoreAPI.ExtendedSettings {
    private static final float MILLIMETERS_PER_INCH = 25.4f;

    private final EngineImpl engine;

    ImagingCoreAPI(EngineImpl engine) {
        this.engine = engine;
    }

    private static final class ImageImpl implements Image {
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
        if (!(image instanceof ImageImpl) || ((ImageImpl) image).bitmap == null)
            throw new IllegalArgumentException("The image is not loaded by this API or is closed");
        return ((ImageImpl) image).bitmap;
    }

    @Override
    public Image loadImage(ByteBuffer imageBuffer, int offset, int width, int height) {
        if (imageBuffer == null || width <= 0 || height <= 0)
            throw new IllegalArgumentException("Wrong NV21 image");
        int[] argb = new int[width * height];
        int chroma = offset + width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = imageBuffer.get(offset + y * width + x) & 0xff;
                int uv = chroma + (y / 2) * width + (x & ~1);
                int v = (imageBuffer.get(uv) & 0xff) - 128;
                int u = (imageBuffer.get(uv + 1) & 0xff) - 128;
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
        if (bitmap == null)
            throw new IllegalArgumentException("The 'bitmap' argument is null");
        return new ImageImpl(bitmap.copy(Bitmap.Config.ARGB_8888, true));
    }

    @Override
    public DetectDocumentBoundaryOperation createDetectDocumentBoundaryOperation() {
        return new DetectDocumentBoundaryOperation() {
            @Override
            public void apply(Image sourceImage) {
                Rect aoi = AreaOfInterest;
                int[] quad = nativeDetectDocumentBoundary(bitmapOf(sourceImage),
                        aoi == null ? null : new int[]{aoi.left, aoi.top, aoi.right, aoi.bottom});
                DocumentBoundary = quad == null ? null : toPoints(quad);
            }
        };
    }

    @Override
    public CropOperation createCropOperation() {
        return new CropOperation() {
            @Override
            public void apply(Image sourceImage) {
                if (DocumentBoundary == null || DocumentBoundary.length != 4)
                    throw new IllegalArgumentException("DocumentBoundary must hold four points");
                Point[] q = DocumentBoundary;
                // the boundary goes clockwise from the top left corner
                float width = (distance(q[0], q[1]) + distance(q[3], q[2])) / 2;
                float height = (distance(q[0], q[3]) + distance(q[1], q[2])) / 2;
                if (DocumentWidth > 0 && DocumentHeight > 0) {
                    if (Resolution > 0) {
                        width = DocumentWidth * Resolution / MILLIMETERS_PER_INCH;
                        height = DocumentHeight * Resolution / MILLIMETERS_PER_INCH;
                    } else {
                        height = width * DocumentHeight / DocumentWidth;
                    }
                }
                int w = Math.max(1, Math.round(width));
                int h = Math.max(1, Math.round(height));
                float[] src = {q[0].x, q[0].y, q[1].x, q[1].y, q[2].x, q[2].y, q[3].x, q[3].y};
                float[] dst = {0, 0, w, 0, w, h, 0, h};
                Matrix matrix = new Matrix();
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
                if (Angle % 90 != 0)
                    throw new IllegalArgumentException("Angle must be a multiple of 90");
                Bitmap bitmap = bitmapOf(sourceImage);
                if (Angle % 360 == 0)
                    return;
                Matrix matrix = new Matrix();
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
                compress(image, Bitmap.CompressFormat.PNG, 100, outputStream);
            }

            @Override
            public void close() throws IOException {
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
        if (!image.compress(format, quality, outputStream))
            throw new IOException("Failed to export the image as " + format);
    }

    @Override
    public ExportToPdfOperation createExportToPdfOperation(final OutputStream outputStream) {
        return new ExportToPdfOperation() {
            private final PdfDocument document = new PdfDocument();
            private int pageCount = 0;

            @Override
            public void addPage(Bitmap image) {
                int width = PageWidth > 0 ? PageWidth : image.getWidth();
                int height = PageHeight > 0 ? PageHeight : image.getHeight();
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, ++pageCount).create());
                // the image fills the page, keeping its proportions
                float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                matrix.postTranslate((width - image.getWidth() * scale) / 2, (height - image.getHeight() * scale) / 2);
                page.getCanvas().drawBitmap(image, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
                document.finishPage(page);
            }

            @Override
            public void close() throws IOException {
                try {
                    document.writeTo(outputStream);
                } finally {
                    document.close();
                }
            }
        };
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
        throw new IllegalArgumentException("Unknown property: " + name);
    }

    private static native int[] nativeDetectDocumentBoundary(Bitmap image, int[] areaOfInterest);

    private static native int[] nativeAssessQualityForOcr(Bitmap image, int[] documentBoundary);
}
