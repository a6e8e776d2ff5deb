/*
 * Holds one translation with text and background colours fixed at construction, and four
 * quadrangle vertices that start at (0, 0) and are set afterwards.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Point;

/**
 * A translated piece of a text area, with the quadrangle and colours of the original text.
 */
public final class MocrTranslationSegment {
    private final Point[] _quadrangle = {new Point(), new Point(), new Point(), new Point()};
    private final String _translation;
    private final int _textColor;
    private final int _backgroundColor;

    MocrTranslationSegment(String translation, int textColor, int backgroundColor) {
        _translation = translation;
        _textColor = textColor;
        _backgroundColor = backgroundColor;
    }

    /**
     * The index must be 0 to 3, else ArrayIndexOutOfBoundsException. The Point returned is the
     * stored one, so changing it moves the vertex.
     */
    public Point getQuadrangleVertex(int index) {
        return _quadrangle[index];
    }

    public void setQuadrangleVertex(int index, int x, int y) {
        _quadrangle[index].set(x, y);
    }

    public String getTranslation() {
        return _translation;
    }

    public int getTextColor() {
        return _textColor;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }
}
