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
     * The luma plane of an NV21 frame, turned clockwise by rotation degrees. As on a device, the
     * frame starts at the start of the buffer's array, where the camera writes it.
     */
    static EngineImage fromNv21(ByteBuffer buffer, int width, int height, int rotation) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int y = (buffer.hasArray() ? buffer.array()[i] : buffer.get(i)) & 0xff;
            pixels[i] = 0xff000000 | y << 16 | y << 8 | y;
        }
        EngineImage image = new EngineImage(width, height, pixels);
        for (int turns = ((rotation % 360) + 360) % 360 / 90; turns > 0; turns--)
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
