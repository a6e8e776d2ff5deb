/*
 * Declares a recognizer for single images. recognizeText turns a Bitmap into blocks of lines of
 * characters and reports progress, orientation and errors to a callback. translate converts text
 * with the dictionary chosen by setTranslationDictionary. Three settings objects tune the thread
 * count, the languages, the area, orientation detection, the text types and free-form named
 * properties. close ends use of the API and throws no checked exception.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;

/**
 * Synchronous text recognition and translation of single images.
 */
public interface IRecognitionCoreAPI extends AutoCloseable {
    /**
     * @return the recognized text blocks, or null after an error reported to the callback
     */
    TextBlock[] recognizeText(Bitmap image, TextRecognitionCallback callback);

    /**
     * Besides I/O failures, it can throw Engine.LicenseException.
     */
    TranslationResult translate(String text) throws Engine.LicenseException, IOException;

    void setTranslationDictionary(String dictionaryName);

    @Override
    void close();

    ProcessingSettings getProcessingSettings();

    TextRecognitionSettings getTextRecognitionSettings();

    ExtendedSettings getExtendedSettings();

    interface ProcessingSettings {
        int getProcessingThreadsCount();

        void setProcessingThreadsCount(int threadsCount);
    }

    interface TextRecognitionSettings {
        void setRecognitionLanguage(Language... languages);

        void setAreaOfInterest(Rect areaOfInterest);

        void setTextOrientationDetectionEnabled(Boolean enabled);

        void setTextTypes(TextCapture.TextType... textTypes);
    }

    interface ExtendedSettings {
        void setNamedProperty(String name, Object value);
    }

    interface TextRecognitionCallback {
        /**
         * @return true to stop the recognition
         */
        boolean onProgress(int percentage, Warning warning);

        void onTextOrientationDetected(int orientation);

        void onError(Exception exception);
    }

    /**
     * A separate enum from IRecognitionService.Warning with the same constants; a value of one
     * cannot be passed where the other is expected.
     */
    enum Warning {
        RecognitionIsSlow,
        ProbablyLowQualityImage,
        ProbablyWrongLanguage,
        WrongLanguage,
        TextTooSmall
    }

    final class TextBlock {
        public final TextLine[] TextLines;

        /**
         * The constructors of these result classes are package-private, so only this package
         * builds them, and the arrays they receive are stored as given, not copied.
         */
        TextBlock(TextLine[] textLines) {
            TextLines = textLines;
        }
    }

    final class TextLine {
        public final String Text;
        /**
         * Rect is an axis-aligned box, while Quadrangle lists corner points that need not form
         * such a box.
         */
        public final Rect Rect;
        public final Point[] Quadrangle;
        public final CharInfo[] CharInfo;
        public final boolean IsRightToLeft;

        TextLine(String text, Rect rect, Point[] quadrangle, CharInfo[] charInfo, boolean isRightToLeft) {
            Text = text;
            Rect = rect;
            Quadrangle = quadrangle;
            CharInfo = charInfo;
            IsRightToLeft = isRightToLeft;
        }
    }

    final class CharInfo {
        public final int Color;
        public final int BackgroundColor;
        public final Rect Rect;
        public final Point[] Quadrangle;
        public final int Attributes;

        CharInfo(int color, int backgroundColor, Rect rect, Point[] quadrangle, int attributes) {
            Color = color;
            BackgroundColor = backgroundColor;
            Rect = rect;
            Quadrangle = quadrangle;
            Attributes = attributes;
        }
    }

    final class TranslationResult {
        public final String Text;
        public final int[] Mapping;

        TranslationResult(String text, int[] mapping) {
            Text = text;
            Mapping = mapping;
        }
    }
}
