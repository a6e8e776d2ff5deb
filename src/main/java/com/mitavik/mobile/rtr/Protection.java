/*
 * Hands the absolute path of the application's files directory to native code; the class cannot be
 * instantiated.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;

/**
 * Tells the engine's native protection layer where the application keeps its files.
 */
final class Protection {
    private Protection() {
    }

    static void SetFilesDir(Context context) {
        nativeSetFilesDir(context.getFilesDir().getAbsolutePath());
    }

    private static native void nativeSetFilesDir(String filesDir);
}
