/*
 * A holder with no instances for the TextType enum, which IRecognitionCoreAPI takes in
 * setTextTypes.
 */
package com.mitavik.mobile.rtr;

/**
 * Settings shared by the text recognition APIs.
 */
public final class TextCapture {
    private TextCapture() {
    }

    /**
     * Kinds of text to recognize; each has a namesake in the engine's configuration.
     */
    public enum TextType {
        Normal,
        Matrix,
        OCR_A,
        OCR_B,
        MICR_E13B,
        MICR_CMC7,
        Receipt
    }
}
