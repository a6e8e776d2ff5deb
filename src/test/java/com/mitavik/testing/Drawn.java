/*
 * Builds synthetic camera input: text draws black lines on a white bitmap, and nv21 turns any
 * bitmap into an NV21 byte frame, such as one a Camera hands to a recognition service.
 */
package com.mitavik.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/** Test input drawn with Canvas (tests that use it run under @GraphicsMode(NATIVE)). */
public final class Drawn {
    private Drawn() {
    }

    /** Black lines of text on white, one under another. */
    public static Bitmap text(int width, int height, String... lines) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        paint.setTypeface(Typeface.SANS_SERIF);
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i], 40, 80 + 70 * i, paint);
        return bitmap;
    }

    /** The frame in NV21: its luma plane and neutral chroma. */
    public static byte[] nv21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Luma plus one V/U pair per 2x2 block, rounded up: 640x480 gives 307200 + 2*320*240 =
        // 460800 bytes.
        byte[] frame = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int p = bitmap.getPixel(x, y);
                // Weighted grey from 0 to 255: white gives 255 and black 0; the byte cast keeps
                // the low eight bits.
                frame[y * width + x] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
            }
        // 128 in every chroma byte leaves the frame without colour.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }
}
