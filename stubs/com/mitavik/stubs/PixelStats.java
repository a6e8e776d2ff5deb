/*
 * Part of the engine stand-in: plain pixel statistics in place of the engine's image analysis
 * (sharpness, the shift between two frames, colours, the document's box).
 */
package com.mitavik.stubs;

import android.graphics.Rect;

final class PixelStats {
    private PixelStats() {
    }

    /**
     * How sharp the edges inside rect are: the mean absolute Laplacian of the gray values over its
     * sharpest twentieth of pixels, 0..1000.
     */
    static int sharpness(EngineImage image, Rect rect) {
        Rect r = new Rect(Math.max(1, rect.left), Math.max(1, rect.top), Math.min(image.width - 1, rect.right), Math.min(image.height - 1, rect.bottom));
        int[] histogram = new int[4 * 255 + 1];
        int count = 0;
        for (int y = r.top; y < r.bottom; y++)
            for (int x = r.left; x < r.right; x++) {
                histogram[Math.abs(4 * image.gray(x, y) - image.gray(x - 1, y) - image.gray(x + 1, y) - image.gray(x, y - 1) - image.gray(x, y + 1))]++;
                count++;
            }
        int wanted = Math.max(1, count / 20);
        long sum = 0;
        int taken = 0;
        for (int value = histogram.length - 1; value >= 0 && taken < wanted; value--) {
            int n = Math.min(histogram[value], wanted - taken);
            sum += (long) n * value;
            taken += n;
        }
        return count == 0 ? 0 : (int) Math.min(1000, sum / wanted);
    }

    /**
     * The shift (dx, dy) that best moves reference onto current: current(x + dx, y + dy) = reference(x, y),
     * up to a quarter of the frames' smaller side. It is looked for on both frames shrunk first, then
     * around that shift on the whole frames; of shifts that match equally well, the shortest wins.
     */
    static int[] shift(EngineImage current, EngineImage reference) {
        int width = Math.min(current.width, reference.width);
        int height = Math.min(current.height, reference.height);
        int range = Math.min(width, height) / 4;
        int factor = Math.max(1, range / 8);
        int[] coarse = bestShift(shrunk(current, width, height, factor), shrunk(reference, width, height, factor),
                width / factor, height / factor, 0, 0, range / factor, 1);
        return bestShift(shrunk(current, width, height, 1), shrunk(reference, width, height, 1), width, height,
                coarse[0] * factor, coarse[1] * factor, factor, Math.max(1, Math.min(width, height) / 100));
    }

    /** The gray values of the image's top left width x height, averaged over factor x factor squares. */
    private static int[] shrunk(EngineImage image, int width, int height, int factor) {
        int w = width / factor, h = height / factor;
        int[] gray = new int[w * h];
        for (int y = 0; y < h * factor; y++)
            for (int x = 0; x < w * factor; x++)
                gray[y / factor * w + x / factor] += image.gray(x, y);
        for (int i = 0; i < gray.length; i++)
            gray[i] /= factor * factor;
        return gray;
    }

    /** The shift within range of (cx, cy) with the least mean difference, every step-th pixel compared. */
    private static int[] bestShift(int[] current, int[] reference, int width, int height, int cx, int cy, int range, int step) {
        int[] best = {0, 0};
        long bestCost = Long.MAX_VALUE;
        for (int dy = cy - range; dy <= cy + range; dy++)
            for (int dx = cx - range; dx <= cx + range; dx++) {
                long cost = 0;
                long count = 0;
                for (int y = Math.max(0, -dy); y < Math.min(height, height - dy); y += step)
                    for (int x = Math.max(0, -dx); x < Math.min(width, width - dx); x += step) {
                        cost += Math.abs(current[(y + dy) * width + x + dx] - reference[y * width + x]);
                        count++;
                    }
                if (count == 0)
                    continue;
                cost = cost * 1000 / count;
                if (cost < bestCost || cost == bestCost && Math.abs(dx) + Math.abs(dy) < Math.abs(best[0]) + Math.abs(best[1])) {
                    bestCost = cost;
                    best = new int[]{dx, dy};
                }
            }
        return best;
    }

    /** {text colour, background colour} of rect: the mean colours of its pixels darker and lighter than mid-gray of the rect, the fewer being the text. */
    static int[] colors(EngineImage image, Rect rect) {
        Rect r = new Rect(Math.max(0, rect.left), Math.max(0, rect.top), Math.min(image.width, rect.right), Math.min(image.height, rect.bottom));
        int darkest = 255;
        int lightest = 0;
        for (int y = r.top; y < r.bottom; y++)
            for (int x = r.left; x < r.right; x++) {
                darkest = Math.min(darkest, image.gray(x, y));
                lightest = Math.max(lightest, image.gray(x, y));
            }
        if (r.isEmpty())
            return new int[]{0xff000000, 0xffffffff};
        int mean = (darkest + lightest) / 2;
        long[][] sums = new long[2][4];
        for (int y = r.top; y < r.bottom; y++)
            for (int x = r.left; x < r.right; x++) {
                int p = image.argb[y * image.width + x];
                long[] s = sums[image.gray(x, y) <= mean ? 0 : 1];
                s[0] += p >> 16 & 0xff;
                s[1] += p >> 8 & 0xff;
                s[2] += p & 0xff;
                s[3]++;
            }
        int[] result = new int[2];
        if (sums[1][3] == 0)
            sums[1] = sums[0];
        // the text is the side with fewer pixels: dark text on light, or light text on dark
        int text = sums[0][3] <= sums[1][3] ? 0 : 1;
        for (int i = 0; i < 2; i++) {
            long[] side = sums[i == 0 ? text : 1 - text];
            long n = Math.max(1, side[3]);
            result[i] = 0xff000000 | (int) (side[0] / n) << 16 | (int) (side[1] / n) << 8 | (int) (side[2] / n);
        }
        return result;
    }

    /**
     * The document as the box of the pixels that differ from the frame's border, clockwise from
     * the top left corner as {x, y} pairs, or null when nothing differs or it touches the frame's
     * edges all round.
     */
    static int[] documentBox(EngineImage image, Rect within) {
        Rect r = within != null ? within : new Rect(0, 0, image.width, image.height);
        long border = 0;
        int count = 0;
        for (int x = r.left; x < r.right; x++) {
            border += image.gray(x, r.top) + image.gray(x, r.bottom - 1);
            count += 2;
        }
        for (int y = r.top; y < r.bottom; y++) {
            border += image.gray(r.left, y) + image.gray(r.right - 1, y);
            count += 2;
        }
        int background = (int) (border / Math.max(1, count));
        int left = r.right, top = r.bottom, right = -1, bottom = -1;
        for (int y = r.top; y < r.bottom; y++)
            for (int x = r.left; x < r.right; x++)
                if (Math.abs(image.gray(x, y) - background) > 48) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
        if (right < left || (right - left) * (bottom - top) < r.width() * r.height() / 100)
            return null;
        return new int[]{left, top, right, top, right, bottom, left, bottom};
    }

    /** Blocks of the image as {type, quality, left, top, right, bottom}: text (0) where the block has edges, else unknown (1). */
    static int[] qualityBlocks(EngineImage image, Rect area, int blocksAcross) {
        int size = Math.max(8, area.width() / blocksAcross);
        java.util.List<int[]> blocks = new java.util.ArrayList<>();
        for (int y = area.top; y + size / 2 < area.bottom; y += size)
            for (int x = area.left; x + size / 2 < area.right; x += size) {
                Rect block = new Rect(x, y, Math.min(area.right, x + size), Math.min(area.bottom, y + size));
                int[] colors = colors(image, block);
                boolean hasText = Math.abs((colors[0] & 0xff) - (colors[1] & 0xff)) > 48;
                blocks.add(new int[]{hasText ? 0 : 1, Math.min(100, sharpness(image, block) / 3), block.left, block.top, block.right, block.bottom});
            }
        int[] result = new int[blocks.size() * 6];
        for (int i = 0; i < blocks.size(); i++)
            System.arraycopy(blocks.get(i), 0, result, 6 * i, 6);
        return result;
    }
}
