/*
 * Defines the frame loop of a live recognizer. start fixes the frame size, orientation and area.
 * Workers then pull frames by calling onRequestLatestFrame with a buffer, which comes back full
 * through submitRequestedFrame; camera2 images can be pushed through submitFrame instead. Results
 * and errors reach the callbacks of the subtypes, and a DebugLog can receive saved frames and the
 * bounds of each series.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Rect;

/**
 * A live recognition service fed with camera frames in NV21 format.
 */
public interface IRecognitionService {
    /**
     * Starts the workers; each asks for frames through {@link Callback#onRequestLatestFrame(byte[])}.
     */
    void start(int width, int height, int orientation, Rect areaOfInterest);

    void stop();

    void setAreaOfInterest(Rect areaOfInterest);

    /**
     * Hands back a buffer given by {@link Callback#onRequestLatestFrame(byte[])}, filled with the next frame.
     */
    void submitRequestedFrame(byte[] frameBuffer);

    /**
     * Hands over a YUV_420_888 camera2 image, taken by an idle worker or dropped.
     */
    void submitFrame(android.media.Image image);

    void setDebugLog(DebugLog debugLog);

    ExtendedSettings getExtendedSettings();

    interface Callback {
        void onRequestLatestFrame(byte[] buffer);

        void onError(Exception e);
    }

    interface ExtendedSettings {
        int getProcessingThreadsCount();

        void setProcessingThreadsCount(int threadsCount);

        void setNamedProperty(String name, Object value);
    }

    interface DebugLog {
        String onSaveImageBufferNV21(int width, int height, int orientation, Rect areaOfInterest, byte[] data, int size);

        void onAttachDebugInfo(String imageId, String info);

        void onBeginSeries();

        void onEndSeries();
    }

    /**
     * Same constants as IRecognitionCoreAPI.Warning, yet a distinct type.
     */
    enum Warning {
        RecognitionIsSlow,
        ProbablyLowQualityImage,
        ProbablyWrongLanguage,
        WrongLanguage,
        TextTooSmall
    }

    /**
     * How far the merged result has settled; same order as the engine's merge confidence statuses.
     */
    enum ResultStabilityStatus {
        /**
         * Keep this order: inserting or moving a constant would shift every later status away from
         * the engine's matching value.
         */
        NotReady,
        Tentative,
        Verified,
        Available,
        TentativelyStable,
        Stable
    }
}
