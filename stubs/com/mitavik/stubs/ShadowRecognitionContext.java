/*
 * Stand-in for the native part of com.mitavik.mobile.ocr4.RecognitionContext, the OCR engine.
 */
package com.mitavik.stubs;

import com.mitavik.mobile.ocr4.RecognitionContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicLong;

@Implements(RecognitionContext.class)
public class ShadowRecognitionContext {
    private static final AtomicLong contexts = new AtomicLong();

    @RealObject
    private RecognitionContext context;

    @Implementation
    protected boolean tryToInstantiateNativeContext() {
        ReflectionHelpers.setField(context, "pointerToNativeContext", contexts.incrementAndGet());
        return true;
    }

    @Implementation
    protected void destroyNativeContextInstance() {
        ReflectionHelpers.setField(context, "pointerToNativeContext", 0L);
    }
}
