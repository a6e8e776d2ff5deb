/*
 * Adds to the live recognition service a recognition language and a translation dictionary. It
 * also adds extended switches for recognition, frame merging and vertical CJK text. Its callback
 * gets the merged text lines of each processed frame, with their stability and any warning.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Point;

/**
 * Live text capture: the text lines seen in the camera frames, merged over frames.
 */
public interface ITextCaptureService extends IRecognitionService {
    void setRecognitionLanguage(Language... languages);

    void setTranslationDictionary(String dictionaryName);

    /**
     * Narrows the inherited return type, so callers reach the extra switches without a cast.
     */
    ITextCaptureService.ExtendedSettings getExtendedSettings();

    interface ExtendedSettings extends IRecognitionService.ExtendedSettings {
        boolean isRecognitionEnabled();

        void setRecognitionEnabled(boolean enabled);

        boolean isFrameMergingEnabled();

        void setFrameMergingEnabled(boolean enabled);

        boolean isCJKVerticalTextEnabled();

        void setCJKVerticalTextEnabled(boolean enabled);
    }

    interface Callback extends IRecognitionService.Callback {
        void onFrameProcessed(TextLine[] lines, ResultStabilityStatus resultStatus, Warning warning);
    }

    /**
     * Unlike IRecognitionCoreAPI.TextLine, this has no Rect and no right-to-left flag, only corner
     * points.
     */
    final class TextLine {
        public final String Text;
        public final Point[] Quadrangle;
        public final CharInfo[] CharInfo;

        TextLine(String text, Point[] quadrangle, CharInfo[] charInfo) {
            Text = text;
            Quadrangle = quadrangle;
            CharInfo = charInfo;
        }
    }

    final class CharInfo {
        public final int TextColor;
        public final int BackgroundColor;
        public final Point[] Quadrangle;

        CharInfo(int textColor, int backgroundColor, Point[] quadrangle) {
            TextColor = textColor;
            BackgroundColor = backgroundColor;
            Quadrangle = quadrangle;
        }
    }
}
