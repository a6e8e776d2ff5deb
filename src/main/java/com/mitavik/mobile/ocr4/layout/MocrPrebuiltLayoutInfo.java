/*
 * Empty holder that only package code can create.
 */
package com.mitavik.mobile.ocr4.layout;

/**
 * Word information the engine reports before the layout is complete.
 */
public final class MocrPrebuiltLayoutInfo {
    MocrPrebuiltLayoutInfo() {
    }
}
