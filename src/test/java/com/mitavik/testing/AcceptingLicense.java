/*
 * Robolectric shadow of License whose two native licence-data setters report success without
 * running native code, so engine loading gets past the licence step.
 */
package com.mitavik.testing;

import com.mitavik.mobile.ocr4.License;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Tests begin behind the licence check: this replaces the refusing licence stand-in for the
 * test classes that name it in their {@code @Config(shadows = ...)}.
 */
@Implements(License.class)
public class AcceptingLicense {
    @Implementation
    protected static boolean nativeSetLicenseData(Object appContext, long pByteArray, String folder, Object assets) {
        return true;
    }

    @Implementation
    protected static boolean nativeSetLicenseDataMSDK4(Object appContext, long pByteArray, String folder, Object assets) {
        return true;
    }
}
