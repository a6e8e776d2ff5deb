/*
 * Part of the engine stand-in: text recognition handed to Debian's tesseract (TSV word boxes).
 */
package com.mitavik.stubs;

import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Tesseract {
    private Tesseract() {
    }

    /** A recognized word; words of one line share their line key. */
    static final class Word {
        final String text;
        final Rect box;
        final int confidence;
        final String line;

        Word(String text, Rect box, int confidence, String line) {
            this.text = text;
            this.box = box;
            this.confidence = confidence;
            this.line = line;
        }
    }

    /** The words of image, in reading order; their boxes are moved by (dx, dy). */
    static List<Word> words(EngineImage image, int dx, int dy) {
        List<Word> words = new ArrayList<>();
        if (image.width < 8 || image.height < 8)
            return words;
        String tsv = run(image, "-l", "eng", "--dpi", "300", "--psm", "3", "tsv");
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            // level page block paragraph line word left top width height confidence text
            if (c.length < 12 || !c[0].equals("5") || c[11].trim().isEmpty())
                continue;
            int left = Integer.parseInt(c[6]) + dx;
            int top = Integer.parseInt(c[7]) + dy;
            Rect box = new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]));
            words.add(new Word(c[11].trim(), box, (int) Float.parseFloat(c[10]), c[2] + "." + c[3] + "." + c[4]));
        }
        return words;
    }

    /**
     * Tesseract's own orientation detection (its osd data): how far the image must be turned
     * clockwise to stand upright, 0, 90, 180 or 270; 0 when it finds too little text to tell.
     */
    static int orientation(EngineImage image) {
        if (image.width < 8 || image.height < 8)
            return 0;
        for (String row : run(image, "-l", "osd", "--psm", "0", "-c", "min_characters_to_try=5").split("\n"))
            if (row.startsWith("Rotate:"))
                return Integer.parseInt(row.substring("Rotate:".length()).trim());
        return 0;
    }

    private static String run(EngineImage image, String... arguments) {
        File png = null;
        try {
            png = File.createTempFile("engine", ".png");
            image.writePng(png);
            List<String> command = new ArrayList<>(List.of("tesseract", png.getPath(), "stdout"));
            command.addAll(List.of(arguments));
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; )
                    out.append(line).append('\n');
            }
            process.waitFor();
            return out.toString();
        } catch (IOException e) {
            throw new IllegalStateException("tesseract is needed by the engine stand-in", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        } finally {
            if (png != null)
                png.delete();
        }
    }
}
