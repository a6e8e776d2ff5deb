/*
 * Subclasses wrap an engine object through a long pointer, where zero means it has already been
 * freed.
 */
package com.mitavik.mobile.rtr.idcapture;

/**
 * Owns a native object of the ID capture engine, known by its pointer.
 */
abstract class NativeObject {
    private long pointer;

    NativeObject(long pointer) {
        this.pointer = pointer;
    }

    long getPointer() {
        return pointer;
    }

    /**
     * Frees the native object; later calls do nothing.
     */
    synchronized void free() {
        // Being synchronized, this check stops two threads from freeing the same pointer twice.
        if (pointer != 0) {
            nativeFree(pointer);
            pointer = 0;
        }
    }

    private static native void nativeFree(long pointer);
}
