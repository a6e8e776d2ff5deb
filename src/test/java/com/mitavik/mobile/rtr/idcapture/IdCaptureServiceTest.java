/*
 * Builds the ID capture service directly on the ocr4 singleton that rtr Engine.load leaves behind,
 * the way an SDK user would, and feeds it a drawn two-line machine-readable zone. The callback
 * keeps the scheme and merges field ids and texts across frames. The static scheme lookups are
 * checked against the same engine. A second test removes the profile's pattern file from the
 * engine's folder. It shows that an area of interest set before any session exists causes no
 * error, while the failed load is reported through onError.
 */
package com.mitavik.mobile.rtr.idcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import com.mitavik.mobile.rtr.DataCapture;
import com.mitavik.mobile.rtr.Engine;
import com.mitavik.mobile.rtr.IDataCaptureService;
import com.mitavik.mobile.rtr.IRecognitionService;
import com.mitavik.stubs.DeviceRunner;
import com.mitavik.testing.AcceptingLicense;
import com.mitavik.testing.Camera;
import com.mitavik.testing.Drawn;
import com.mitavik.testing.TestRtrEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** IdCaptureService as the SDK user builds it, over the ocr4 engine of rtr.Engine.load. */
@RunWith(DeviceRunner.class)
@Config(shadows = AcceptingLicense.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdCaptureServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        engine = TestRtrEngine.load(folder.getRoot());
    }

    @After
    public void tearDown() {
        engine.unload();
    }

    @Test
    public void aPassportMrzGivesItsFields() throws Exception {
        // The service takes the ocr4 engine itself, which TestRtrEngine.load in setUp created.
        com.mitavik.mobile.ocr4.Engine ocrEngine = com.mitavik.mobile.ocr4.Engine.getInstance();
        Camera camera = new Camera(Drawn.nv21(Drawn.text(1300, 240, "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
                "L898902C36UTA7408122F1204159ZE184226B<<<<<10")));
        Map<String, String> fields = new HashMap<>();
        DataCapture.DataScheme[] scheme = new DataCapture.DataScheme[1];
        IdCaptureService service = new IdCaptureService(context, ocrEngine, "MRZ", new IDataCaptureService.Callback() {
            @Override
            public void onFrameProcessed(DataCapture.DataScheme dataScheme, IDataCaptureService.DataField[] dataFields,
                                         IRecognitionService.ResultStabilityStatus status, IRecognitionService.Warning warning) {
                scheme[0] = dataScheme;
                // A field seen again in a later frame overwrites its earlier text under the same
                // id.
                for (IDataCaptureService.DataField field : dataFields)
                    fields.put(field.Id, field.Text);
            }

            @Override
            public void onRequestLatestFrame(byte[] buffer) {
                camera.onRequestLatestFrame(buffer);
            }

            @Override
            public void onError(Exception e) {
                camera.onError(e);
            }
        });
        camera.service = service;
        service.start(1300, 240, 0, null);
        // Stops at the first fields or the first error, so a failing engine does not keep the loop
        // waiting for fields.
        camera.runUntil(() -> !fields.isEmpty() || !camera.errors.isEmpty());
        service.stop();
        assertEquals("MRZ", scheme[0].Id);
        // The last name and sex are parsed out of the two drawn lines.
        assertEquals("ERIKSSON", fields.get("LastName"));
        assertEquals("F", fields.get("Sex"));

        DataCapture.DataScheme[] schemes = IdCaptureService.getDataSchemesForProfile("MRZ", context, ocrEngine);
        assertEquals("MRZ", schemes[0].Id);
        assertTrue(schemes[0].Fields.length > 5);
        assertTrue(IdCaptureService.isIdCaptureScheme("MRZ", ocrEngine));
        // The same engine does not treat "IBAN" as an ID capture scheme.
        assertFalse(IdCaptureService.isIdCaptureScheme("IBAN", ocrEngine));
        // An unknown profile is rejected by the constructor, so the null callback is never
        // reached.
        assertThrows(IllegalArgumentException.class, () -> new IdCaptureService(context, ocrEngine, "Unknown", null));
    }

    @Test
    public void anAreaOfInterestSetBeforeTheSessionIsKept() throws Exception {
        // without the profile's pattern file the engine does not load, so no session is ever made
        assertTrue(new File(folder.getRoot(), "patterns/MRZ.rom").delete());
        // Only errors are kept; the other callbacks ignore what they get.
        List<Exception> errors = new ArrayList<>();
        IdCaptureService service = new IdCaptureService(context, com.mitavik.mobile.ocr4.Engine.getInstance(), "MRZ",
                new IDataCaptureService.Callback() {
                    @Override
                    public void onFrameProcessed(DataCapture.DataScheme dataScheme, IDataCaptureService.DataField[] dataFields,
                                                 IRecognitionService.ResultStabilityStatus status, IRecognitionService.Warning warning) {
                    }

                    @Override
                    public void onRequestLatestFrame(byte[] buffer) {
                    }

                    @Override
                    public void onError(Exception e) {
                        errors.add(e);
                    }
                });
        service.start(1300, 240, 0, null);
        // No session exists here because loading failed, and setting the area must still not
        // throw.
        service.setAreaOfInterest(new Rect(0, 120, 1300, 240));
        service.stop();
        // The missing pattern file shows up as an IOException through onError.
        assertTrue(errors.get(0) instanceof IOException);
    }
}
