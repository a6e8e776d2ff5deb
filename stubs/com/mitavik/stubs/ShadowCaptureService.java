/*
 * Stand-in for the native part of com.mitavik.mobile.rtr.CaptureService (the image capture
 * service's base): the YUV_420_888 to NV21 copy.
 */
package com.mitavik.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(className = "com.mitavik.mobile.rtr.CaptureService")
public class ShadowCaptureService {
    @Implementation
    protected void nativeFillBufferFromYUV(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v, int ySize) {
        Yuv.fillNv21(dst, y, u, v, ySize);
    }
}
