/*
 * Drives FrameMerger with text areas that RecognitionManager finds on drawn frames, and checks how
 * the merge status moves and which tagged fields come out. setUp builds one engine in a temporary
 * folder, and tearDown destroys the engine singleton, so no manager or merger carries over into
 * the next test. The frame helper draws the given lines, wraps them as an offset NV21 buffer with
 * RecognitionManagerTest.nv21 and runs findTextOnVideo. The fields helper flattens a result into
 * tag-to-text pairs that the assertions compare.
 */
package com.mitavik.mobile.ocr4;

import static com.mitavik.mobile.ocr4.RecognitionManagerTest.GO_ON;
import static com.mitavik.mobile.ocr4.RecognitionManagerTest.nv21;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.mitavik.mobile.ocr4.FrameMerger.DataCaptureDocumentType;
import com.mitavik.mobile.ocr4.FrameMergerResult.MergeConfidenceStatus;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.stubs.DeviceRunner;
import com.mitavik.testing.AcceptingLicense;
import com.mitavik.testing.Drawn;
import com.mitavik.testing.TestEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/** FrameMerger through the engine stand-in: the status rises as frames agree; fields by document type. */
@RunWith(DeviceRunner.class)
@Config(shadows = AcceptingLicense.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameMergerTest {
    /**
     * Gives each test a fresh directory for the engine's files, and TemporaryFolder deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Engine engine;
    private RecognitionManager manager;

    @Before
    public void setUp() throws Exception {
        engine = TestEngine.create(folder.getRoot());
        manager = engine.getRecognitionManager(new RecognitionConfiguration());
    }

    @After
    public void tearDown() {
        // The engine is released through a static call, so the instance made in setUp must be
        // destroyed here before the next test creates another.
        Engine.destroyInstance();
    }

    /**
     * The image grows 70 pixels per line over a 100-pixel base, so two lines give a 1300 x 240
     * frame. false is passed as findTextOnVideo's second argument, and GO_ON lets the job run to
     * the end.
     */
    private MocrTextAreasOnPhoto frame(String... lines) throws Exception {
        return manager.findTextOnVideo(nv21(Drawn.text(1300, 100 + 70 * lines.length, lines)), false, GO_ON);
    }

    /**
     * The LinkedHashMap keeps the areas' order. String.valueOf turns a missing tag into the key
     * "null". An area whose tag repeats an earlier one overwrites that area's text.
     */
    private static Map<String, String> fields(FrameMergerResult result) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (MocrTextAreaOnPhoto area : result.getAreasOnPhoto().getTextAreas())
            fields.put(String.valueOf(area.getDataCaptureFieldTag()), area.getText());
        return fields;
    }

    @Test
    public void theStatusRisesAsTheSameTextIsSeenAgain() throws Exception {
        FrameMerger merger = engine.getFrameMerger();
        assertEquals(MergeConfidenceStatus.MCS_NotReady, merger.getResult().getStatus());
        MocrTextAreasOnPhoto frame = frame("Hello Tesseract 42");
        // One frame is enough to lift the status from MCS_NotReady to MCS_Tentative.
        merger.addFrame(frame, 1);
        assertEquals(MergeConfidenceStatus.MCS_Tentative, merger.getResult().getStatus());
        merger.addFrame(frame, 2);
        // The third frame carries the same text but comes from recognizeText on a bitmap, so
        // addFrame also accepts a MocrLayout.
        merger.addFrame(manager.recognizeText(Drawn.text(1300, 170, "Hello Tesseract 42"), GO_ON), 3);
        FrameMergerResult result = merger.getResultAsAreasOnPhoto();
        assertEquals(MergeConfidenceStatus.MCS_Available, result.getStatus());
        // The default merger tags nothing, so the single agreed area is keyed "null".
        assertEquals(Map.of("null", "Hello Tesseract 42"), fields(result));
        // A frame with different text drops the status back to MCS_Tentative; the earlier
        // agreement is not kept.
        merger.addFrame(frame("Other text"), 4);
        assertEquals(MergeConfidenceStatus.MCS_Tentative, merger.getResult().getStatus());
    }

    @Test
    public void documentTypesGiveTheirTaggedFields() throws Exception {
        // Only the document type and the language set are given, and the six other arguments are
        // null. With the MRZ type, the areas of a single two-line frame come back tagged with
        // names prefixed MRZ_.
        FrameMerger mrz = engine.getFrameMerger(null, null, null, null, null, null, DataCaptureDocumentType.MRZ, EnumSet.of(RecognitionLanguage.MRZ));
        mrz.addFrame(frame("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C36UTA7408122F1204159ZE184226B<<<<<10"), 1);
        FrameMergerResult result = mrz.getResult();
        assertEquals(DataCaptureDocumentType.MRZ, result.getDataCaptureDocumentType());
        Map<String, String> fields = fields(result);
        assertEquals("ERIKSSON", fields.get("MRZ_LastName"));
        // The given names keep the filler character that separates them on the line.
        assertEquals("ANNA<MARIA", fields.get("MRZ_GivenName"));
        assertEquals("L898902C3", fields.get("MRZ_DocumentNumber"));
        assertEquals("740812", fields.get("MRZ_BirthDate"));
        assertEquals("F", fields.get("MRZ_Sex"));
    }

    @Test
    public void aCustomExpressionGivesWhatTheValidatorAccepts() throws Exception {
        // A four-digit expression with a validator that keeps only matches starting with 20. Of
        // 1999, 2024 and 2031 in the drawn line, 1999 is dropped, which leaves two areas, both
        // tagged Custom.
        FrameMerger merger = engine.getFrameMerger(null, null, null, "\\d{4}", text -> text.startsWith("20"), null,
                DataCaptureDocumentType.Custom, null);
        merger.addFrame(frame("Years 1999 2024 and 2031"), 1);
        assertEquals("Custom", fields(merger.getResult()).keySet().iterator().next());
        // The map would collapse the two equally tagged areas into one entry, so the count is read
        // from the result itself.
        assertEquals(2, merger.getResult().getAreasOnPhoto().getTextAreas().size());
    }
}
