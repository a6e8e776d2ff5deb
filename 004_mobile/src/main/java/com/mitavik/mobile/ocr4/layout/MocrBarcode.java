package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

/**
 * A recognized barcode: its text, its type (a {@link com.mitavik.mobile.ocr4.RecognitionConfiguration.BarcodeType} flag) and where it is.
 */
public final class MocrBarcode {
    private final String _text;
    private final int _type;
    private final Rect _rect;

    MocrBarcode(String text, int type, Rect rect) {
        _text = text;
        _type = type;
        _rect = rect;
    }

    public String getText() {
        return _text;
    }

    public int getType() {
        return _type;
    }

    public Rect getRect() {
        return _rect;
    }
}
