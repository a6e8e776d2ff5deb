/*
 * Runs one JUnit test under DeviceRunner, either from a JUnit runner or from main, which prints
 * each failure's stack trace and exits with 0 on success and 1 otherwise. The test takes the
 * application context from Robolectric, loads the engine with the mitavik.license asset, prints
 * how many fields the first BusinessCards scheme has, and then unloads the engine. A
 * LicenseException is printed instead of failing the test.
 */
package com.mitavik.mobile.example;

import android.content.Context;

import com.mitavik.mobile.rtr.Engine;
import com.mitavik.stubs.DeviceRunner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** A host app that loads the SDK with its licence asset and shows what comes back, on the device stand-in. */
@RunWith(DeviceRunner.class)
public class Example {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Example.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            Engine engine = Engine.load(context, "mitavik.license");
            System.out.println("The engine is loaded; profiles of BusinessCards: "
                    + engine.getDataSchemesForProfile("BusinessCards")[0].Fields.length + " fields");
            engine.unload();
        } catch (Engine.LicenseException e) {
            System.out.println("The SDK refused the licence: " + e);
        }
    }
}
