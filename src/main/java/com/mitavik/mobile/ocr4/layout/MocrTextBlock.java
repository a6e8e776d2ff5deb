/*
 * Collects lines in the order package code adds them and returns the live list, so changes made
 * through the getter alter the block.
 */
package com.mitavik.mobile.ocr4.layout;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A block of text lines in a {@link MocrLayout}.
 */
public final class MocrTextBlock {
    private final ArrayList<MocrTextLine> _textLines = new ArrayList<MocrTextLine>();

    MocrTextBlock() {
    }

    public Collection<MocrTextLine> getTextLines() {
        return _textLines;
    }

    void addTextLine(MocrTextLine line) {
        _textLines.add(line);
    }
}
