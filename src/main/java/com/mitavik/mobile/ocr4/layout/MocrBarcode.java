/*
 * Immutable barcode result; the type is a plain int, so compare it with the BarcodeType flag
 * values rather than with an enum.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

/**
 * A recognized barcode: its text and its type (a {@link com.mitavik.mobile.ocr4.RecognitionConfiguration.BarcodeType} flag).
 */
public final class MocrBarcode {
    private final String _text;
    private final int _type;

    MocrBarcode(String text, int type, Rect rect) {
        _text = text;
        _type = type;
    }

    public String getText() {
        return _text;
    }

    public int getType() {
        return _type;
    }
}
