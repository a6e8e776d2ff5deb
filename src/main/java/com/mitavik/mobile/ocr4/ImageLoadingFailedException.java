/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.mitavik.mobile.ocr4;

/**
 * The image could not be handed to the recognition engine.
 */
public class ImageLoadingFailedException extends Exception {
    public ImageLoadingFailedException(String message) {
        super(message);
    }
}
