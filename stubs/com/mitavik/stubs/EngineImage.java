/*
 * Part of the engine stand-in: the image that the native engine keeps, as ARGB pixels.
 */
package com.mitavik.stubs;

import android.graphics.Rect;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

final class EngineImage {
    final int width;
    final int height;
    final int[] argb;

    EngineImage(int width, int height, int[] argb) {
        this.width = width;
        this.height = height;
        this.argb = argb;
    }

    /**
     * An NV21 frame that starts at offset in the buffer, its V/U samples turned into colour (full
     * range, as a photo's colours), turned clockwise by rotation degrees.
     */
    static EngineImage fromNv21(ByteBuffer buffer, int offset, int width, int height, int rotation) {
        int[] pixels = new int[width * height];
        int chromaRow = 2 * ((width + 1) / 2);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int luma = sample(buffer, offset + y * width + x);
                int vu = offset + width * height + y / 2 * chromaRow + (x & ~1);
                int v = sample(buffer, vu) - 128;
                int u = sample(buffer, vu + 1) - 128;
                pixels[y * width + x] = 0xff000000 | clamp(luma + (359 * v >> 8)) << 16 | clamp(luma - (88 * u + 183 * v >> 8)) << 8
                        | clamp(luma + (454 * u >> 8));
            }
        return new EngineImage(width, height, pixels).turned(((rotation % 360) + 360) % 360);
    }

    private static int sample(ByteBuffer buffer, int index) {
        return (buffer.hasArray() ? buffer.array()[index] : buffer.get(index)) & 0xff;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** The image turned clockwise by degrees, 0, 90, 180 or 270. */
    EngineImage turned(int degrees) {
        EngineImage image = this;
        for (int turns = degrees / 90; turns > 0; turns--)
            image = image.turnClockwise();
        return image;
    }

    EngineImage turnClockwise() {
        int[] turned = new int[argb.length];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                turned[x * height + (height - 1 - y)] = argb[y * width + x];
        return new EngineImage(height, width, turned);
    }

    /** A box on an image of width x height turned clockwise by degrees, back on that image. */
    static Rect unturned(Rect box, int degrees, int width, int height) {
        Rect back = new Rect(box);
        for (int turns = degrees / 90; turns > 0; turns--) {
            int turnedWidth = turns % 2 == 1 ? height : width;
            back = new Rect(back.top, turnedWidth - back.right, back.bottom, turnedWidth - back.left);
        }
        return back;
    }

    int gray(int x, int y) {
        int p = argb[y * width + x];
        return ((p >> 16 & 0xff) * 299 + (p >> 8 & 0xff) * 587 + (p & 0xff) * 114) / 1000;
    }

    EngineImage crop(Rect rect) {
        Rect r = new Rect(Math.max(0, rect.left), Math.max(0, rect.top), Math.min(width, rect.right), Math.min(height, rect.bottom));
        int[] pixels = new int[Math.max(0, r.width() * r.height())];
        for (int y = 0; y < r.height(); y++)
            System.arraycopy(argb, (r.top + y) * width + r.left, pixels, y * r.width(), r.width());
        return new EngineImage(Math.max(0, r.width()), Math.max(0, r.height()), pixels);
    }

    void writePng(File file) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        ImageIO.write(image, "png", file);
    }
}
