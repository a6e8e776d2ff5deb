/*
 * Gives the engine one close method through which it releases each owned recognition context.
 */
package com.mitavik.mobile.ocr4;

/**
 * An object that owns a recognition context; the engine closes every holder when it is destroyed.
 */
public interface RecognitionContextHolder {
    void close();
}
