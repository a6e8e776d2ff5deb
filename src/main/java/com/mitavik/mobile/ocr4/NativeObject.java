/*
 * Base for result objects whose methods call back into a recognition context set after creation;
 * getRecognitionContext returns null until setRecognitionContext has run.
 */
package com.mitavik.mobile.ocr4;

/**
 * A result object made by the native engine, linked to the recognition context that made it.
 */
public abstract class NativeObject {
    private RecognitionContext _recognitionContext;

    void setRecognitionContext(RecognitionContext recognitionContext) {
        _recognitionContext = recognitionContext;
    }

    protected RecognitionContext getRecognitionContext() {
        return _recognitionContext;
    }
}
