/*
 * Checks how Engine.load starts and ends the shared ocr4 engine. Without the accepting licence
 * shadow the licence is refused and no instance is left behind. With the shadow, load registers
 * the ocr4 instance and unload clears it. The external assets path decides where data files are
 * read from. The ocr4 instance is a static singleton, so tearDown destroys it after every test,
 * and a test that fails before unload does not pass it on to the next.
 */
package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.mitavik.stubs.DeviceRunner;
import com.mitavik.testing.AcceptingLicense;

import static com.mitavik.testing.TestFiles.read;
import static com.mitavik.testing.TestFiles.write;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;

/** rtr.Engine.load: the licence check, unload, and the external assets path. */
@RunWith(DeviceRunner.class)
public class EngineLoadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        com.mitavik.mobile.ocr4.Engine.destroyInstance();
    }

    @Test
    public void loadRefusesTheLicence() {
        // The licence shadow is not applied in this test, so the real check runs and refuses; the
        // refusal has no message and must leave no ocr4 singleton behind.
        Engine.LicenseException refused = assertThrows(Engine.LicenseException.class, () -> Engine.load(context, "mitavik.license"));
        assertNull(refused.getMessage());
        assertNull(com.mitavik.mobile.ocr4.Engine.getInstance());
    }

    @Test
    public void loadNeedsALicenceName() {
        assertThrows(IllegalArgumentException.class, () -> Engine.load(context, null));
        // A null name fails as a bad argument, while a name with no file behind it fails as a
        // missing file.
        assertThrows(FileNotFoundException.class, () -> Engine.load(context, "missing.license"));
    }

    @Test
    @Config(shadows = AcceptingLicense.class)
    public void loadThenUnload() throws Exception {
        Engine engine = Engine.load(context, "mitavik.license");
        com.mitavik.mobile.ocr4.Engine ocrEngine = com.mitavik.mobile.ocr4.Engine.getInstance();
        // The rtr engine wraps the very ocr4 singleton that load registered.
        assertSame(ocrEngine, ((EngineImpl) engine).instance());
        engine.unload();
        assertNull(com.mitavik.mobile.ocr4.Engine.getInstance());
    }

    @Test
    @Config(shadows = AcceptingLicense.class)
    public void externalAssetsPathComesBeforeTheAssets() throws Exception {
        File a = folder.newFolder("a");
        File b = folder.newFolder("b");
        write(a, "both", "from a");
        write(b, "both", "from b");
        write(b, "mitavik.license", "from b");
        Engine engine = Engine.load(context, "mitavik.license");
        com.mitavik.mobile.ocr4.Engine ocrEngine = ((EngineImpl) engine).instance();

        // Two directories joined by ";;": a name found in both is read from the first, and a name
        // found only in the second is still read from there.
        engine.getExtendedSettings().setExternalAssetsPath(a + ";;" + b);
        assertEquals("from a", read(ocrEngine.openDataFile("both")));
        assertEquals("from b", read(ocrEngine.openDataFile("mitavik.license")));

        // With the path cleared, only the packaged assets are read: the licence is still found,
        // while "both", which exists only in the folders, fails with an IOException.
        engine.getExtendedSettings().setExternalAssetsPath(null);
        assertNotNull(ocrEngine.openDataFile("mitavik.license"));
        assertThrows(java.io.IOException.class, () -> ocrEngine.openDataFile("both"));
    }

}
