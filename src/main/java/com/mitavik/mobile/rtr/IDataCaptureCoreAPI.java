package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Data extraction Core API
 */

public interface IDataCaptureCoreAPI extends AutoCloseable {


    /**
     * The warning passed to onProgress may be null. Rotation is 0, 90, 180 or 270. After onError,
     * extractDataFromImage returns null.
     */
    interface Callback {
        boolean onProgress(int percents, Warning warning);

        void onTextOrientationDetected(int rotation);

        void onError(Exception ex);
    }

    /**
     * Returns null on failure or when nothing was found. Null arguments raise
     * IllegalArgumentException.
     */
    DataField[] extractDataFromImage(Bitmap image, Callback callback);

    @Override
    void close();

    interface DataCaptureSettings {
        /**
         * Sets recognition languages
         * @param languages array of languages used for text recognition
         */
        void setRecognitionLanguage(Language... languages);

        /**
         * Sets profile
         * @param profile profile name for data capture
         */
        void setProfile(String profile);

        /**
         * Enable or disable text orientation detection
         * @param textOrientationDetectionEnabled true to detect text orientation
         */
        void setTextOrientationDetectionEnabled(Boolean textOrientationDetectionEnabled);

        /**
         * Sets area of interest
         * @param areaOfInterest rectangle which limits area of interest
         *                       null - entire image area
         */
        void setAreaOfInterest(Rect areaOfInterest);

        /**
         * Sets text types
         * @param textTypes array of text types to be recognized
         */
        void setTextTypes(TextCapture.TextType... textTypes);
    }

    interface ProcessingSettings {
        int getProcessingThreadsCount();
        void setProcessingThreadsCount(int threadsCount);
    }

    interface ExtendedSettings {
        void setNamedProperty(String name, Object value);
    }

    enum Warning {
        RecognitionIsSlow,
        ProbablyLowQualityImage,
        ProbablyWrongLanguage,
        WrongLanguage,
        TextTooSmall
    }

    DataCaptureSettings getDataCaptureSettings();
    ProcessingSettings getProcessingSettings();
    ExtendedSettings getExtendedSettings();

    final static class CharInfo {
        public final Rect Rect;
        public final Point[] Quadrangle;
        public final int Attributes;

        CharInfo(Rect rect, Point[] quadrangle, int attributes) {
            Rect = rect;
            Quadrangle = quadrangle;
            Attributes = attributes;
        }
    }

    /**
     * Components is null when there are none. CharInfo is null for fields spanning several text
     * lines.
     */
    final static class DataField {
        public final String Id;
        public final String Name;
        public final String Text;
        public final Point[] Quadrangle;
        public final CharInfo[] CharInfo;
        public final DataField[] Components;
        DataField(String id, String name, String text, Point[] quadrangle,
                  CharInfo[] charInfo,
                  DataField[] components) {
            Id = id;
            Name = name;
            Text = text;
            Quadrangle = quadrangle;
            CharInfo = charInfo;
            Components = components;
        }
    }

    int CHAR_ATTRIBUTE_UNCERTAIN = 0x10000;

}
