/*
 * Collects text blocks in the order package code adds them. getTextBlocks hands out the live list
 * itself, not a copy, so edits show in the layout.
 */
package com.mitavik.mobile.ocr4.layout;

import com.mitavik.mobile.ocr4.NativeObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The recognized text of an image: blocks of lines of characters.
 */
public final class MocrLayout extends NativeObject {
    private final ArrayList<MocrTextBlock> _textBlocks = new ArrayList<MocrTextBlock>();

    MocrLayout() {
    }

    public Collection<MocrTextBlock> getTextBlocks() {
        return _textBlocks;
    }

    void addTextBlock(MocrTextBlock block) {
        _textBlocks.add(block);
    }
}
