/*
 * Stand-in for the native memory of com.mitavik.mobile.ocr4.DataArray: the bytes of each array are
 * kept under its pointer, where the other stand-ins read them.
 */
package com.mitavik.stubs;

import com.mitavik.mobile.ocr4.DataArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DataArray.class)
public class ShadowDataArray {
    private static final Map<Long, ByteArrayOutputStream> arrays = new ConcurrentHashMap<>();
    private static final AtomicLong pointers = new AtomicLong();

    @RealObject
    private DataArray dataArray;

    /** The bytes of a live array, or null for 0 or a freed one. */
    public static byte[] bytes(long pointer) {
        ByteArrayOutputStream bytes = arrays.get(pointer);
        return bytes == null ? null : bytes.toByteArray();
    }

    @Implementation
    protected boolean create(int length) {
        long pointer = pointers.incrementAndGet();
        arrays.put(pointer, new ByteArrayOutputStream(length));
        ReflectionHelpers.setField(dataArray, "pointerToNativeArray", pointer);
        return true;
    }

    @Implementation
    protected void pushChunk(byte[] array, int length) {
        arrays.get(dataArray.getPointerToNativeArray()).write(array, 0, length);
    }

    @Implementation
    public void free() {
        arrays.remove(dataArray.getPointerToNativeArray());
        ReflectionHelpers.setField(dataArray, "pointerToNativeArray", 0L);
    }
}
