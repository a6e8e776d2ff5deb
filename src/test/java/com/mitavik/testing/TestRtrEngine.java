/*
 * Loads an rtr Engine under Robolectric. It points the application at an empty native library
 * folder, grants INTERNET and loads with a licence file name. Then it sets the assets path to the
 * folder that TestEngine.dataFolder fills.
 */
package com.mitavik.testing;

import com.mitavik.mobile.rtr.Engine;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** rtr.Engine loaded behind the licence (its test class names AcceptingLicense), its data files in a folder. */
public final class TestRtrEngine {
    private TestRtrEngine() {
    }

    public static Engine load(File folder) throws Exception {
        // a device has a folder for the app's native libraries; none of the compact recognizer's is there
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File(folder, "lib").getPath();
        new File(folder, "lib").mkdirs();
        // the host app declares INTERNET, a permission a device grants at install
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        Engine engine = Engine.load(RuntimeEnvironment.getApplication(), "mitavik.license");
        // dataFolder writes the files before their folder is handed to the engine as its assets
        // path.
        engine.getExtendedSettings().setExternalAssetsPath(TestEngine.dataFolder(folder).getPath());
        return engine;
    }
}
