/*
 * Runs IDataCaptureService the way an app drives it: a Camera helper answers every frame request
 * with one drawn NV21 frame, and the service callback stores the scheme and fields of each
 * processed frame. service() builds a service and wires it to a new Camera. capture() starts that
 * service at the frame's size, waits until fields arrive or an error is recorded, then stops it
 * and checks that no error occurred. Because capture relies on the camera made by the last
 * service() call, each capture must follow the service() that built its service.
 */
package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.LinkedHashMap;
import java.util.Map;

/** DataCaptureService with built-in and custom profiles, driven as an app drives it. */
@RunWith(DeviceRunner.class)
@Config(shadows = AcceptingLicense.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataCaptureServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Engine engine;
    private Camera camera;
    private DataCapture.DataScheme scheme;
    private Map<String, String> fields;

    @Before
    public void setUp() throws Exception {
        engine = TestRtrEngine.load(folder.getRoot());
    }

    @After
    public void tearDown() {
        engine.unload();
    }

    private IDataCaptureService service(String profile, String... lines) {
        // The frame height is 100 plus 70 per line. capture must be given the same line count so
        // the size passed to start matches the frame.
        camera = new Camera(Drawn.nv21(Drawn.text(1300, 100 + 70 * lines.length, lines)));
        IDataCaptureService service = engine.createDataCaptureService(profile, new IDataCaptureService.Callback() {
            @Override
            public void onFrameProcessed(DataCapture.DataScheme dataScheme, IDataCaptureService.DataField[] dataFields,
                                         IRecognitionService.ResultStabilityStatus status, IRecognitionService.Warning warning) {
                scheme = dataScheme;
                // Each callback replaces the whole map, so fields always holds the latest frame's
                // result only.
                fields = new LinkedHashMap<>();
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
        // Set after createDataCaptureService returns, since the service only exists from then on.
        camera.service = service;
        service.getExtendedSettings().setProcessingThreadsCount(1);
        return service;
    }

    private void capture(IDataCaptureService service, int lines) throws InterruptedException {
        // Cleared so the wait below ends only on fields from this run, not on those of an earlier
        // capture.
        fields = null;
        service.start(1300, 100 + 70 * lines, 0, null);
        // The wait ends on non-empty fields or on any error. A processed frame with no fields
        // keeps it waiting.
        camera.runUntil(() -> fields != null && !fields.isEmpty() || !camera.errors.isEmpty());
        service.stop();
        // Checked after stop, so errors that arrived before stopping are also caught.
        assertEquals(0, camera.errors.size());
    }

    @Test
    public void builtInProfilesGiveTheirFields() throws Exception {
        capture(service("MRZ", "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C36UTA7408122F1204159ZE184226B<<<<<10"), 2);
        assertEquals("MRZ", scheme.Id);
        assertEquals("ERIKSSON", fields.get("LastName"));
        assertEquals("L898902C3", fields.get("DocumentNumber"));
        assertEquals("740812", fields.get("BirthDate"));

        capture(service("BusinessCards", "John Smith", "john.smith@example.com"), 2);
        assertEquals("BusinessCards", scheme.Id);
        // The scheme that the running service reports has the same display name as the engine's
        // own scheme for this profile.
        assertEquals(engine.getDataSchemesForProfile("BusinessCards")[0].Name, scheme.Name);
        assertEquals("john.smith@example.com", fields.get("Email"));
    }

    @Test
    public void aCustomProfileGivesWhatItsValidatorAccepts() throws Exception {
        // A null profile leaves the service to be configured through the profile builder before
        // capture.
        IDataCaptureService service = service(null, "Order 1999 shipped 2024");
        IDataCaptureProfileBuilder builder = service.configureDataCaptureProfile().setRecognitionLanguage(Language.English);
        // Of 1999 and 2024 in the drawn line, the validator keeps only 2024. One scheme with one
        // field therefore gives a single Year entry.
        builder.addScheme("Order").setName("Order number").addField("Year").setRegEx("\\d{4}").setOnValidate(text -> text.startsWith("20"));
        builder.checkAndApply();
        capture(service, 1);
        assertEquals("Order number", scheme.Name);
        assertEquals(Map.of("Year", "2024"), fields);
    }

    @Test
    public void badProfilesAreRefused() {
        IDataCaptureProfileBuilder noField = service(null, "x").configureDataCaptureProfile();
        noField.addScheme("Order");
        // A scheme with no fields fails the check on checkAndApply, not on addScheme.
        assertThrows(ProfileCheckException.class, noField::checkAndApply);
        IDataCaptureProfileBuilder badId = service(null, "x").configureDataCaptureProfile();
        // An id starting with a digit is refused, even though its field is well formed.
        badId.addScheme("1st").addField("Year").setRegEx("\\d{4}");
        assertThrows(ProfileCheckException.class, badId::checkAndApply);
        // An unknown built-in profile name is refused as soon as the service is created.
        assertThrows(IllegalArgumentException.class, () -> service("Unknown", "x"));
    }
}
