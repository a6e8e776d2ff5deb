/*
 * Stand-in for the native part of com.mitavik.mobile.ocr4.Engine: the engine context is a number.
 */
package com.mitavik.stubs;

import android.content.Context;

import com.mitavik.mobile.ocr4.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicLong;

@Implements(Engine.class)
public class ShadowOcrEngine {
    private static final AtomicLong contexts = new AtomicLong();

    @RealObject
    private Engine engine;

    @Implementation
    protected void initialize(Context context) {
        ReflectionHelpers.setField(engine, "pointerToNativeContext", contexts.incrementAndGet());
    }

    @Implementation
    protected void destroyNativeContextInstance() {
        ReflectionHelpers.setField(engine, "pointerToNativeContext", 0L);
    }
}
