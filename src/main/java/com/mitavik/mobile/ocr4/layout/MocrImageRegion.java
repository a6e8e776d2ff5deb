package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This class is a structure representing an image region describes as a set of "Rect"-structures.
 */
public class MocrImageRegion {
    private final List<Rect> _rects;

    public MocrImageRegion(Collection<Rect> rects) {
        // The list is copied and modifiable, but the Rect objects themselves stay shared with the
        // caller.
        this._rects = new ArrayList<Rect>();
        this._rects.addAll(rects);
    }

    public MocrImageRegion(Rect rect) {
        // A single-rect region holds an immutable list, so the collection returned by getRects
        // cannot be added to.
        _rects = Collections.singletonList(rect);
    }

    public Collection<Rect> getRects() {
        return _rects;
    }
}
