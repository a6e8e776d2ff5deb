/*
 * Stand-in for the licence check of the native engine (com.mitavik.mobile.ocr4.License natives).
 * No licence server or key is here, so it refuses every licence.
 */
package com.mitavik.stubs;

import com.mitavik.mobile.ocr4.License;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(License.class)
public class ShadowLicense {
    @Implementation
    protected static boolean nativeSetLicenseData(Object appContext, long pByteArray, String folder, Object assets) {
        return false;
    }

    @Implementation
    protected static boolean nativeSetLicenseDataMSDK4(Object appContext, long pByteArray, String folder, Object assets) {
        return false;
    }
}
