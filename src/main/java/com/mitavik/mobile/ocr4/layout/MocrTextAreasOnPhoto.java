/*
 * Collects text areas in the order they are added and hands out the live list. Scaling is done by
 * the recognition context the object was linked to.
 */
package com.mitavik.mobile.ocr4.layout;

import com.mitavik.mobile.ocr4.NativeObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The text areas found on a photo or a video frame.
 */
public final class MocrTextAreasOnPhoto extends NativeObject {
    private final ArrayList<MocrTextAreaOnPhoto> _textAreas = new ArrayList<MocrTextAreaOnPhoto>();

    MocrTextAreasOnPhoto() {
    }

    public Collection<MocrTextAreaOnPhoto> getTextAreas() {
        return _textAreas;
    }

    void addTextArea(MocrTextAreaOnPhoto area) {
        _textAreas.add(area);
    }

    /**
     * Scales every area by nominator / denominator and moves it by (dx, dy).
     */
    public void scaleTextAreas(int nominator, int denominator, int dx, int dy) {
        // Throws NullPointerException when no recognition context has been set, since the call
        // goes straight to it.
        getRecognitionContext().scaleTextAreas(this, nominator, denominator, dx, dy);
    }
}
