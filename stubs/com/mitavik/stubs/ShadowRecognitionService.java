/*
 * Stand-in for the native part of com.mitavik.mobile.rtr.RecognitionService (the text and data
 * capture services): the YUV_420_888 to NV21 copy.
 */
package com.mitavik.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(className = "com.mitavik.mobile.rtr.RecognitionService")
public class ShadowRecognitionService {
    @Implementation
    protected void nativeFillBufferFromYUV(ByteBuffer input, ByteBuffer srcY, ByteBuffer srcU, ByteBuffer srcV, int count) {
        Yuv.fillNv21(input, srcY, srcU, srcV, count);
    }
}
