/*
 * Collects business card fields in the order package code adds them. getBcrFields returns the live
 * list, so changes made through it alter the card.
 */
package com.mitavik.mobile.ocr4.layout;

import com.mitavik.mobile.ocr4.NativeObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The fields recognized on a business card.
 */
public final class MocrBusinessCard extends NativeObject {
    private final ArrayList<MocrBcrField> _fields = new ArrayList<MocrBcrField>();

    MocrBusinessCard() {
    }

    public Collection<MocrBcrField> getBcrFields() {
        return _fields;
    }

    void addBcrField(MocrBcrField field) {
        _fields.add(field);
    }
}
