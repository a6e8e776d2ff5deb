/*
 * Checks that RecognitionContext turns the error strings returned by its native calls into
 * exceptions, and that it refuses guarded calls made during a recognition or after destroy.
 * FailingEngine is installed as a Robolectric shadow through @Config, so every test here sees its
 * error returns. setUp creates the engine before the context, and tearDown destroys the engine
 * singleton.
 */
package com.mitavik.mobile.ocr4;

import static com.mitavik.mobile.ocr4.RecognitionManagerTest.GO_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.rtr.Engine.LicenseException;
import com.mitavik.stubs.DeviceRunner;
import com.mitavik.stubs.ShadowRecognitionContext;
import com.mitavik.testing.AcceptingLicense;
import com.mitavik.testing.TestEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The error paths of RecognitionContext: engine errors and guarded calls. */
@RunWith(DeviceRunner.class)
@Config(shadows = {AcceptingLicense.class, RecognitionContextTest.FailingEngine.class})
public class RecognitionContextTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // A blank 20 x 20 bitmap is enough, because the shadowed methods take no arguments and return
    // fixed text whatever the image.
    private final Bitmap image = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
    private RecognitionContext context;

    /** An engine that answers text recognition with an error and business cards with a licence error. */
    @Implements(RecognitionContext.class)
    public static class FailingEngine extends ShadowRecognitionContext {
        @Implementation
        protected Object nativeRecognizeTextOnImage() {
            return "Recognition failed";
        }

        @Implementation
        protected Object nativeRecognizeBusinessCardOnImage() {
            return "License error: the licence has expired";
        }
    }

    @Before
    public void setUp() throws Exception {
        TestEngine.create(folder.getRoot());
        context = RecognitionContext.createInstance();
    }

    @After
    public void tearDown() {
        Engine.destroyInstance();
    }

    @Test
    public void engineErrorsBecomeExceptions() {
        RecognitionConfiguration configuration = new RecognitionConfiguration();
        // The plain text error arrives as a RuntimeException whose message is the returned string
        // unchanged.
        RuntimeException error = assertThrows(RuntimeException.class, () -> context.recognizeText(configuration, image, GO_ON, null));
        assertEquals("Recognition failed", error.getMessage());
        // The licence message is expected as the narrower LicenseException, again with the
        // returned text as its message.
        LicenseException licence = assertThrows(LicenseException.class, () -> context.recognizeBusinessCard(configuration, image, null, GO_ON, null));
        assertEquals("License error: the licence has expired", licence.getMessage());
    }

    @Test
    public void aGuardedCallDuringARecognitionOrAfterDestroyIsRefused() throws Exception {
        RecognitionConfiguration configuration = new RecognitionConfiguration();
        // A one-element array lets the anonymous callback hand the exception it caught back to the
        // test method.
        IllegalStateException[] inner = new IllegalStateException[1];
        RecognitionManager.RecognitionCallback reentering = new RecognitionManager.RecognitionCallback() {
            @Override
            public boolean onRecognitionProgress(int done, RecognitionManager.RecognitionWarning warning) {
                // This runs inside the progress callback while the recognition is still active, so
                // the guarded setter must throw. Returning false then lets the job continue.
                inner[0] = assertThrows(IllegalStateException.class, () -> context.setRecognizerThreadsCount(2));
                return false;
            }

            @Override
            public void onRotationTypeDetected(RecognitionManager.RotationType rotationType) {
            }

            @Override
            public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo prebuiltLayoutInfo) {
            }
        };
        // recognizeBarcode is not replaced by FailingEngine, so it reaches the progress callback.
        // If the callback never ran, inner[0] would stay null and the next line would fail.
        context.recognizeBarcode(configuration, image, reentering, null);
        assertEquals("Recognition in progress.", inner[0].getMessage());

        RecognitionContext.destroyInstance(context);
        // The same call after destroyInstance is refused with a different message, which tells the
        // two guard states apart.
        IllegalStateException destroyed = assertThrows(IllegalStateException.class, () -> context.setRecognizerThreadsCount(2));
        assertEquals("Engine is destroyed.", destroyed.getMessage());
    }
}
