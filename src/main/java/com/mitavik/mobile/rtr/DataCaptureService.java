/*
 * Turns camera frames into structured data fields, either for one of a fixed set of named capture
 * profiles or for a one-field custom profile built at runtime. The constructor maps a profile name
 * to recognition languages, a document type and text-finding options. The builder from
 * configureDataCaptureProfile can later overwrite those settings with a custom scheme. Each Worker
 * loops over frames: it takes the next NV21 image, finds or recognizes text, and feeds the result
 * to a FrameMerger shared by all workers under a lock on the service. It then groups the merged
 * text areas into DataField arrays according to the document type and posts them to the caller's
 * callback through the handler. Stopping or invalidating the service closes and drops the merger,
 * and the next worker pass rebuilds it.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.mitavik.mobile.ocr4.FrameMerger;
import com.mitavik.mobile.ocr4.FrameMerger.DataCaptureDocumentType;
import com.mitavik.mobile.ocr4.FrameMergerResult;
import com.mitavik.mobile.ocr4.FrameMergerResult.MergeConfidenceStatus;
import com.mitavik.mobile.ocr4.NV21Image;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.RecognitionManager.RecognitionWarning;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Serves as its own ExtendedSettings, since getExtendedSettings returns this. The fields below are
 * written by the constructor or by checkAndApply and read by the worker threads.
 */
class DataCaptureService extends RecognitionService implements IDataCaptureService, IDataCaptureService.ExtendedSettings {

    /**
     * Shared by every worker. It is created in createMerger under a lock on the service, and
     * closed and set to null by doOnStop and doInvalidate.
     */
    private FrameMerger merger;
    /**
     * Stays None when the constructor gets a blank profile name; in that case schemeId also stays
     * null and doWork refuses to run.
     */
    private DataCaptureDocumentType documentType = DataCaptureDocumentType.None;
    /**
     * Null after a blank profile name until checkAndApply fills it; otherwise it holds the
     * profile's languages for createRecognitionManager and the merger.
     */
    private HashSet<RecognitionLanguage> languages;
    /**
     * Set only by the Simple1 profile; for every other profile it stays null and is passed to
     * getFrameMerger as null.
     */
    private Collection<MocrCharacter[]> referenceText;
    /**
     * Set only by the Simple1 profile, like referenceText.
     */
    private Collection<Rect> rectsToExtract;
    /**
     * Passed to createRecognitionManager on every rebuild. Only Passport_RU turns it on, and a
     * custom profile turns it back off.
     */
    private boolean enableVerticalText = false;
    private int verticalEuropeanRotation = 0;
    /**
     * doWork requires this to be non-blank. A named profile sets it to the profile name;
     * checkAndApply sets it to the custom scheme id.
     */
    private String schemeId;
    /**
     * Written only by checkAndApply, which falls back to the scheme id when no name was given.
     */
    private String schemeName;
    /**
     * customFieldId, customFieldName, customRegExp and customOnValidate are set only by
     * checkAndApply. The id and name label every field of a Custom result; the regular expression
     * and validator go to the merger.
     */
    private String customFieldId;
    private String customFieldName;
    private String customRegExp;
    private IDataCaptureProfileBuilder.Predicate<String> customOnValidate;

    /**
     * A null or blank profile name returns before any setup, so the service stays unconfigured
     * until a custom profile is applied. A name matching no branch throws BadSchemeException.
     */
    DataCaptureService(Context context,
                       EngineImpl engine,
                       String profileName,
                       IRecognitionService.Callback callback) throws BadSchemeException {
        super(context, engine, callback);
        if (profileName == null || profileName.trim().length() <= 0) return;

        languages = new HashSet<>();

        // Each named branch sets schemeId to the profile name itself. The findTextExtendedOptions
        // values are inherited settings passed unchanged to createRecognitionManager.
        if (profileName.equals("Passport_RU")) {
            schemeId = profileName;
            languages.add(RecognitionLanguage.Passport_RU);
            languages.add(RecognitionLanguage.Passport_RU_RegExp);
            languages.add(RecognitionLanguage.Passport_RU_Numbers);
            enableVerticalText = true;
            documentType = DataCaptureDocumentType.Passport_RU;
            verticalEuropeanRotation = 90;
            findTextExtendedOptions = 95;
        } else if (profileName.equals("IBAN")) {
            schemeId = profileName;
            languages.add(RecognitionLanguage.English);
            documentType = DataCaptureDocumentType.IBAN;
        } else if (profileName.equals("MRZ")) {
            schemeId = profileName;
            findTextExtendedOptions = 18;
            languages.add(RecognitionLanguage.MRZ);
            documentType = DataCaptureDocumentType.MRZ;
        } else if (profileName.equals("DriverLicense_RU")) {
            schemeId = profileName;
            languages.add(RecognitionLanguage.Russian);
            languages.add(RecognitionLanguage.English);
            findTextExtendedOptions = 26;
            documentType = DataCaptureDocumentType.DriverLicense_RU_New;
        } else if (profileName.equals("Simple1")) {
            // FieldsByIndex numbers fields by position instead of by tag. This profile also gives
            // the merger five short reference lines, each character with its own rectangle, plus
            // two rectangles to extract.
            documentType = DataCaptureDocumentType.FieldsByIndex;
            schemeId = profileName;
            languages = new HashSet<>();
            languages.add(RecognitionLanguage.English);

            // reference text lines with their character rectangles
            referenceText = new ArrayList<>(5);
            // Each line needs an array sized to its character count. A fresh array is made for
            // every line, so reusing the local variable does not overwrite lines already added.
            MocrCharacter[] line =  new MocrCharacter[2];
            line[0] = new MocrCharacter();
            line[0].setRect(275, 389, 293, 408);
            line[0].setUnicode('V');
            line[1] = new MocrCharacter();
            line[1].setRect(293, 389, 308, 408);
            line[1].setUnicode('P');
            referenceText.add(line);

            line =  new MocrCharacter[2];
            line[0] = new MocrCharacter();
            line[0].setRect(245, 438, 256, 453);
            line[0].setUnicode('p');
            line[1] = new MocrCharacter();
            line[1].setRect(256, 446, 260, 450);
            line[1].setUnicode('.');
            referenceText.add(line);

            line =  new MocrCharacter[4];
            line[0] = new MocrCharacter();
            line[0].setRect(306, 488, 313, 502);
            line[0].setUnicode('1');
            line[1] = new MocrCharacter();
            line[1].setRect(315, 488, 326, 503);
            line[1].setUnicode('8');
            line[2] = new MocrCharacter();
            line[2].setRect(326, 488, 333, 502);
            line[2].setUnicode('1');
            line[3] = new MocrCharacter();
            line[3].setRect(336, 487, 346, 502);
            line[3].setUnicode('0');
            referenceText.add(line);

            line =  new MocrCharacter[3];
            line[0] = new MocrCharacter();
            line[0].setRect(342, 508, 354, 524);
            line[0].setUnicode('S');
            line[1] = new MocrCharacter();
            line[1].setRect(354, 512, 364, 524);
            line[1].setUnicode('a');
            line[2] = new MocrCharacter();
            line[2].setRect(364, 512, 374, 523);
            line[2].setUnicode('n');
            referenceText.add(line);

            line =  new MocrCharacter[2];
            line[0] = new MocrCharacter();
            line[0].setRect(441, 508, 454, 523);
            line[0].setUnicode('C');
            line[1] = new MocrCharacter();
            line[1].setRect(454, 508, 466, 523);
            line[1].setUnicode('A');
            referenceText.add(line);

            // rectangles to extract
            rectsToExtract = new ArrayList<>(2);
            // android.graphics.Rect takes left, top, right, bottom, so this first area spans x 240
            // to 610 and y 300 to 340.
            rectsToExtract.add(new Rect(240,  300, 610, 340));
            rectsToExtract.add(new Rect(340, 460, 520, 485));
        } else if (profileName.equals("BusinessCards")) {
            // checkAndApply rejects any scheme for this document type, so only its languages can
            // be changed later.
            documentType = DataCaptureDocumentType.BCR;
            schemeId = profileName;
            languages.add(RecognitionLanguage.English);
            findTextExtendedOptions = 16;
        } else {
            throw new BadSchemeException("Unknown scheme name");
        }
    }

    /**
     * Called by a worker while it holds the lock on the service and finds the merger null. It
     * passes the inherited areaOfInterest, the Simple1 reference data and the custom regex and
     * validator. In dataCapture, a LicenseException ends the worker, while an IOException reaches
     * the general catch and the loop tries again with the next frame.
     */
    void createMerger() throws Engine.LicenseException, IOException {
        // This merger is for data capture profiles
        merger = getEngine().instance().getFrameMerger(areaOfInterest, referenceText, rectsToExtract, customRegExp, customOnValidate, null, documentType, languages);
    }

    /**
     * Worker is an inner class, so each one shares this service's merger, settings and counters.
     */
    @Override
    protected Worker doCreateWorker(int priority) {
        return new Worker(priority);
    }

    /**
     * Clearing the merger makes the next worker pass rebuild it through createMerger from the
     * current settings.
     */
    @Override
    protected void doOnStop() {
        if(merger != null){
            merger.close();
            merger = null;
        }
    }

    /**
     * Same teardown as doOnStop, so an invalidated service gets a merger built from fresh
     * settings.
     */
    @Override
    protected void doInvalidate() {
        if(merger != null){
            merger.close();
            merger = null;
        }
    }

    class Worker extends RecognitionService.Worker {

        /**
         * Vertex count of every quadrangle, and also the stride when component vertices are
         * flattened into one array.
         */
        private static final int QUADRANGLE_SIZE = 4;

        Worker(int priority) {
            super(priority);
        }

        /**
         * Snapshot of the service's counter taken when this worker's recognition manager was
         * built. A mismatch means that manager is stale: it is rebuilt, and any frame it produced
         * is dropped.
         */
        private int invalidateCounter = 0;

        @Override
        protected void doWork() throws Exception {
            if (schemeId == null || schemeId.trim().length() == 0)
                throw new BadSchemeException("Scheme not configured");
            dataCapture();
        }

        /**
         * Runs one loop pass per frame. An interrupt returns quietly, and a license error is
         * posted before the worker stops. Any other exception is posted and the loop moves on to
         * the next image. The outer finally closes whichever manager is open when the loop ends.
         */
        private void dataCapture() throws Engine.LicenseException {
            RecognitionManager recognitionManager = null;
            try {
                while (true){
                    try{
                        checkIsInterrupted();
                        // Builds the manager on the first pass, and again whenever the service
                        // counter has moved on, closing the old one first.
                        if (recognitionManager == null || DataCaptureService.this.invalidateCounter != this.invalidateCounter) {
                            if (recognitionManager != null) {
                                recognitionManager.close();
                            }
                            recognitionManager = createRecognitionManager(languages, null, null, enableVerticalText, verticalEuropeanRotation, findTextExtendedOptions);
                            this.invalidateCounter = DataCaptureService.this.invalidateCounter;
                        }
                        // The unlocked test skips the lock in the usual case. The second test
                        // inside the lock stops two workers from each building a merger.
                        if (merger == null) {
                            synchronized (DataCaptureService.this){
                                if (merger == null)
                                    createMerger();
                            }
                        }
                        NV21Image image = getNextImage();
                        // Checked again right after fetching, so a stop that arrives during the
                        // fetch ends the loop before any recognition work.
                        checkIsInterrupted();
                        // Search for text
                        boolean isSearchSmallTextModeEnabled = false;
                        // Read only when an image id is present, which is the same condition under
                        // which attachDebugInfo below uses it.
                        if (currentImageId != null)
                            isSearchSmallTextModeEnabled = recognitionManager.isSearchSmallTextModeEnabled();
                        final RecognitionCallback recognitionCallback = new RecognitionCallback();
                        MocrLayout daFrame = null;
                        MocrTextAreasOnPhoto findTextFrame = null;
                        // Exactly one of daFrame and findTextFrame is filled. Document analysis
                        // runs over the area of interest, and otherwise text is searched on the
                        // whole video frame.
                        if (shouldUseDaToFindText) {
                            // The region is null when no area of interest is set.
                            MocrImageRegion mocrImageRegion = getMocrImageRegionFromAreaOfInterest(); // built from the area of interest
                            daFrame = recognitionManager.recognizeText(image, mocrImageRegion, recognitionCallback);
                        } else {
                            findTextFrame = recognitionManager.findTextOnVideo(image, false, recognitionCallback);
                        }

                        MocrTextAreasOnPhoto mergedFrame = null;
                        DataCaptureDocumentType currentDocType = null;
                        MergeConfidenceStatus mergeStatus = null;
                        // Holds the previous image id from before it is overwritten, so the debug
                        // info in the finally block can refer to it.
                        String prevImageIdLocal = "";
                        try {
                            checkIsInterrupted();
                            synchronized (DataCaptureService.this) {
                                // The frame came from a manager built before the last
                                // invalidation, so it is discarded. The finally block below still
                                // runs before the loop moves on.
                                if (DataCaptureService.this.invalidateCounter != this.invalidateCounter) continue; // take the next image
                                prevImageIdLocal = prevImageId;
                                prevImageId = currentImageId;
                                if (merger != null) {
                                    // Incremented under the service lock, so frame ids stay unique
                                    // and increasing across workers.
                                    int userFrameId = ++frameId;
                                    if (shouldUseDaToFindText)
                                        merger.addFrame(daFrame, userFrameId);
                                    else
                                        merger.addFrame(findTextFrame, userFrameId);
                                    // The merger's result supplies the areas, the confidence
                                    // status and the document type; the type chooses the field
                                    // grouping below.
                                    FrameMergerResult res = merger.getResultAsAreasOnPhoto();
                                    mergedFrame = res.getAreasOnPhoto();
                                    mergeStatus = res.getStatus();
                                    currentDocType = res.getDataCaptureDocumentType();
                                } else {
                                    // Without a merger, the raw find-text areas pass straight
                                    // through as Tentative with type None, so each area becomes an
                                    // unnamed field.
                                    if (shouldUseDaToFindText) {
                                        throw new RuntimeException("Document analysis works only with the merger enabled");
                                    }
                                    mergedFrame = findTextFrame;
                                    mergeStatus = MergeConfidenceStatus.MCS_Tentative;
                                    currentDocType = DataCaptureDocumentType.None;
                                }
                            }
                        } finally {
                            // Sits in finally so debug info is attached even when the locked block
                            // throws or skips the frame. It applies only on the find-text path.
                            if (currentImageId != null && !shouldUseDaToFindText)
                                attachDebugInfo(isSearchSmallTextModeEnabled, findTextFrame, prevImageIdLocal, mergeStatus, mergedFrame);
                        }
                        checkIsInterrupted();
                        // When there are no areas, a NotReady status is posted with a null scheme
                        // and null fields.
                        if (mergedFrame != null && mergedFrame.getTextAreas() != null){
                            DataField[] dataFields;
                            DataCapture.DataScheme scheme = null;
                            // Sized to the area count, but the default branch can produce fewer
                            // entries. It merges areas that share a field id and drops areas whose
                            // tag maps to no field.
                            ArrayList<DataField> dataFieldsList = new ArrayList<>(mergedFrame.getTextAreas().size());
                            int fieldId = 0;
                            for (MocrTextAreaOnPhoto textAreaOnPhoto : mergedFrame.getTextAreas()) {
                                Point[] quadrangle = new Point[QUADRANGLE_SIZE];
                                for (int i = 0; i < QUADRANGLE_SIZE; i++) {
                                    // Copies each vertex into a new Point, so the field keeps its
                                    // own points rather than those of the text area.
                                    quadrangle[i] = new Point(textAreaOnPhoto.getQuadrangleVertex(i));
                                }
                                // With no document type, every area becomes a field with no id or
                                // name, and the scheme stays null.
                                if (currentDocType == DataCaptureDocumentType.None) {
                                    dataFieldsList.add(new DataField(
                                            null,
                                            null,
                                            textAreaOnPhoto.getText(),
                                            quadrangle,
                                            null));
                                    continue;
                                }
                                // Fields are named by position from one: the first area is FIELD_1
                                // / "FIELD 1", the second is FIELD_2, and so on. The scheme copies
                                // the first listed scheme for this type, using this service's id.
                                if (currentDocType == DataCaptureDocumentType.FieldsByIndex) {
                                    if (scheme == null) {
                                        DataCapture.DataScheme configScheme = DataSchemesListings.getDataSchemesForProfile(currentDocType)[0];
                                        scheme = copySchemeWithIdName(configScheme);
                                    }
                                    String nameOfTheField = String.format("FIELD %d", ++fieldId);
                                    String idOfTheField = String.format("FIELD_%d", fieldId);
                                    dataFieldsList.add(new DataField(
                                            idOfTheField,
                                            nameOfTheField,
                                            textAreaOnPhoto.getText(),
                                            quadrangle,
                                            null));
                                    continue;
                                }
                                // Every area gets the same custom field id and name, and the
                                // one-field scheme is built once per frame.
                                if (currentDocType == DataCaptureDocumentType.Custom) {
                                    String idOfTheField = customFieldId;
                                    String nameOfTheField = customFieldName;
                                    if (scheme == null) {
                                        scheme = createCustomSchemeWithIdNameAndField(idOfTheField, nameOfTheField);
                                    }
                                    dataFieldsList.add(new DataField(
                                            idOfTheField,
                                            nameOfTheField,
                                            textAreaOnPhoto.getText(),
                                            quadrangle,
                                            null));
                                    continue;
                                }
                                // The field id and name come from the area's tag. Sub-fields come
                                // from the area's components when it has any, and otherwise from
                                // its text lines.
                                if (currentDocType == DataCaptureDocumentType.BCR) {
                                    if (scheme == null) {
                                        DataCapture.DataScheme configScheme = DataSchemesListings.getDataSchemesForProfile(currentDocType)[0];
                                        scheme = copySchemeWithIdName(configScheme);
                                    }
                                    DataCaptureUtils.NamedId fieldIdName = DataCaptureUtils.getBcrDataFieldIdName(textAreaOnPhoto.getDataCaptureFieldTag());
                                    String idOfTheField = fieldIdName.Id;
                                    String nameOfTheField = fieldIdName.Name;
                                    DataField[] components = null;
                                    Collection<MocrTextAreaOnPhoto> componentAreas = textAreaOnPhoto.getComponents();
                                    Collection<MocrTextLine> lines = textAreaOnPhoto.getTextLines();
                                    // Components take priority. Each component is split into line
                                    // sub-fields only when it spans more than one line.
                                    if(!componentAreas.isEmpty()) {
                                        components = new DataField[componentAreas.size()];
                                        int componentId = 0;
                                        for (MocrTextAreaOnPhoto componentArea : componentAreas) {
                                            Point[] componentQuadrangle = new Point[QUADRANGLE_SIZE];
                                            for (int i = 0; i < QUADRANGLE_SIZE; i++) {
                                                componentQuadrangle[i] = new Point(componentArea.getQuadrangleVertex(i));
                                            }
                                            DataCaptureUtils.NamedId componentIdName = DataCaptureUtils.getBcrComponentIdName(componentArea.getDataCaptureFieldTag());
                                            String idOfTheComponent = componentIdName.Id;
                                            String nameOfTheComponent = componentIdName.Name;
                                            Collection<MocrTextLine> componentLines = componentArea.getTextLines();
                                            DataField[] componentsOfComponent = null;
                                            // A single-line component keeps null sub-fields, so
                                            // line splitting adds nothing when it would only
                                            // repeat the component.
                                            if (componentLines.size() > 1) {
                                                componentsOfComponent = new DataField[componentLines.size()];
                                                int i = 0;
                                                for (MocrTextLine textLine : componentLines) {
                                                    componentsOfComponent[i++] = new DataField(null, null, textLine.getText(), RecognitionCoreAPI.rectToQuad(textLine.getRect()), null);
                                                }
                                            }
                                            components[componentId++] = new DataField(
                                                    idOfTheComponent,
                                                    nameOfTheComponent,
                                                    componentArea.getText(),
                                                    componentQuadrangle,
                                                    componentsOfComponent);
                                        }
                                    } else if (lines.size() > 1) {
                                        components = new DataField[lines.size()];
                                        int componentId = 0;
                                        for (MocrTextLine textLine : lines) {
                                            components[componentId++] = new DataField(null, null, textLine.getText(), RecognitionCoreAPI.rectToQuad(textLine.getRect()), null);
                                        }
                                    }
                                    dataFieldsList.add(new DataField(
                                            idOfTheField,
                                            nameOfTheField,
                                            textAreaOnPhoto.getText(),
                                            quadrangle,
                                            components));
                                    continue;
                                }
                                // Named document types use the first listed scheme for the type as
                                // it stands, without replacing its id or name.
                                if (scheme == null) {
                                    scheme = DataSchemesListings.getDataSchemesForProfile(currentDocType)[0];
                                }
                                DataCaptureUtils.NamedId fieldIdName = DataCaptureUtils.getDataFieldIdName(currentDocType, textAreaOnPhoto.getDataCaptureFieldTag());
                                // Areas whose tag maps to no field of this document type are
                                // skipped.
                                if (fieldIdName != null){
                                    DataField dataField = null;
                                    int existingFieldId = 0;
                                    // Linear search for a field already added with the same id.
                                    // When it is found, existingFieldId ends as that field's index
                                    // in the list.
                                    for (DataField df : dataFieldsList){
                                        if (df.Id.equals(fieldIdName.Id)){
                                            dataField = df;
                                            break;
                                        }
                                        existingFieldId++;
                                    }
                                    if (dataField == null){
                                        dataFieldsList.add(new DataField(
                                                fieldIdName.Id,
                                                fieldIdName.Name,
                                                normalizeText(fieldIdName.Id, textAreaOnPhoto.getText()),
                                                quadrangle,
                                                null));
                                    } else {
                                        // Merges a repeated field. An existing field with no
                                        // components counts as one part, so the second area gives
                                        // two components: the old text and the new area. A third
                                        // area copies those two and appends a third. The joined
                                        // text is the old text, a space, then the new text.
                                        DataField[] components;
                                        final int dataFieldComponentsSize = dataField.Components == null ? 1 : dataField.Components.length;
                                        final int componentsNew = dataFieldComponentsSize + 1;
                                        components = new DataField[componentsNew];
                                        if(dataFieldComponentsSize == 1)
                                            components[0] = new DataField(null, null, dataField.Text, dataField.Quadrangle, null);
                                        else
                                            System.arraycopy(dataField.Components, 0, components, 0, dataFieldComponentsSize);
                                        components[componentsNew - 1] = new DataField(null, null, textAreaOnPhoto.getText(), quadrangle, null);
                                        // The merged field gets a null quadrangle here; the pass
                                        // after the loop computes one from its components.
                                        dataFieldsList.set(existingFieldId,
                                                new DataField(fieldIdName.Id,
                                                        fieldIdName.Name,
                                                        normalizeText(fieldIdName.Id, dataField.Text + " " + textAreaOnPhoto.getText()),
                                                        null,
                                                        components));
                                    }
                                }
                            }
                            dataFields = new DataField[dataFieldsList.size()];
                            dataFieldsList.toArray(dataFields);
                            // For every type except BCR, a field with two or more components gets
                            // one quadrangle computed by the manager from all their vertices. Two
                            // components give 8 points. This pass replaces the null quadrangles
                            // left by merging; BCR fields keep their area's own quadrangle.
                            if (currentDocType != DataCaptureDocumentType.BCR) {
                                for (int i = 0, count = dataFields.length; i < count; i++) {
                                    DataField dataField = dataFields[i];
                                    if (dataField.Components != null && dataField.Components.length > 1) {
                                        Point[] quads = new Point[dataField.Components.length * QUADRANGLE_SIZE];
                                        int dstIndex = 0;
                                        for (DataField c : dataField.Components) {
                                            for (int j = 0; j < QUADRANGLE_SIZE; j++) {
                                                quads[dstIndex++] = c.Quadrangle[j];
                                            }
                                        }
                                        dataFields[i] = new DataField(
                                                dataFields[i].Id,
                                                dataFields[i].Name,
                                                dataFields[i].Text,
                                                recognitionManager.calculateFieldQuadrangle(quads),
                                                dataFields[i].Components);
                                    }
                                }
                            }
                            // The warning is whatever the recognition callback recorded for this
                            // frame.
                            postOnProcessed(scheme, dataFields, mergeStatus, recognitionCallback.Warning);
                        } else {
                            postOnProcessed(null, null, MergeConfidenceStatus.MCS_NotReady, RecognitionManager.RecognitionWarning.NoWarning);
                        }
                    } catch (InterruptedException iex){
                        return;
                    } catch (Engine.LicenseException lex){
                        postOnError(lex);
                        return;
                    } catch (Exception ex){
                        // An exception that occurs because of a stop is not reported as an error.
                        if (isInterrupted())
                            return;
                        postOnError(ex);
                    }
                }
            } finally {
                // Runs on every exit path, including interrupts and license errors, so the native
                // manager is always released.
                if (recognitionManager != null)
                    recognitionManager.close();
            }
        }

        /**
         * Wraps the area of interest as a one-rectangle region, or returns null when no area is
         * set.
         */
        private MocrImageRegion getMocrImageRegionFromAreaOfInterest() {
            MocrImageRegion mocrImageRegion = null;
            if (areaOfInterest != null) {
                ArrayList<Rect> rects = new ArrayList<>(1);
                rects.add(areaOfInterest);
                mocrImageRegion = new MocrImageRegion(rects);
            }
            return mocrImageRegion;
        }

        /**
         * Keeps the template's fields but uses this service's id and name. schemeName is set only
         * by checkAndApply; where none was set, the template's name stands.
         */
        private DataCapture.DataScheme copySchemeWithIdName(@NonNull DataCapture.DataScheme configScheme) {
            return new DataCapture.DataScheme(schemeId, schemeName != null ? schemeName : configScheme.Name, configScheme.Fields);
        }

        /**
         * Builds a scheme with a single field whose third argument is null. schemeName comes from
         * checkAndApply, which always sets it for a custom profile.
         */
        private DataCapture.DataScheme createCustomSchemeWithIdNameAndField(@NonNull String idOfTheField, @NonNull String nameOfTheField) {
            return new DataCapture.DataScheme(
                    schemeId,
                    schemeName,
                    new DataCapture.DataFieldInfo[]{
                            new DataCapture.DataFieldInfo(idOfTheField, nameOfTheField, null)});
        }

        /**
         * Only DateOfBirth values lose their spaces, so "A B C" becomes "ABC". Every other field's
         * text is returned unchanged.
         */
        private String normalizeText(String fieldId, String text) {
            if (Objects.equals(fieldId, "DateOfBirth")) {
                return text.replaceAll(" ", "");
            }
            return text;
        }

        /**
         * Does nothing when there is no callback, and casts the callback to the data-capture type.
         * Only SmallTextSize maps to a service warning; any other warning becomes null.
         */
        private void postOnProcessed(final DataCapture.DataScheme scheme, final DataField[] fields, final MergeConfidenceStatus mergeStatus, final RecognitionWarning warning){
            if (callback != null) {
                final IDataCaptureService.Callback serviceCallback = (IDataCaptureService.Callback) callback;
                IRecognitionService.Warning serviceWarning = null;
                if (warning != null)
                    switch (warning) {
                        case SmallTextSize:
                            serviceWarning = IRecognitionService.Warning.TextTooSmall;
                            break;
                    }
                // Maps the status by ordinal, so ResultStabilityStatus must declare its constants
                // in the same order as MergeConfidenceStatus, and mergeStatus must not be null.
                final IRecognitionService.ResultStabilityStatus confidence = IRecognitionService.ResultStabilityStatus.values()[mergeStatus.ordinal()];
                // The callback runs on the handler's thread, so the warning is captured in a final
                // local first.
                final IRecognitionService.Warning runnableWarning = serviceWarning;
                // Delivery is posted to the handler, so onFrameProcessed runs on the handler's
                // thread and not on this worker's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        serviceCallback.onFrameProcessed(scheme, fields, confidence, runnableWarning);
                    }
                });
            }
        }
    }

    @Override
    public ExtendedSettings getExtendedSettings() {
        return this;
    }

    /**
     * Thrown by the constructor for an unknown profile name and by doWork when no scheme is set.
     */
    static class BadSchemeException extends Exception {
        public BadSchemeException(String s) {
            super(s);
        }
    }

    /**
     * Collects schemes, fields and languages without touching the service. Only checkAndApply
     * validates them and writes them into the outer service's fields.
     */
    class DataCaptureProfileBuilder implements IDataCaptureProfileBuilder {
        class SchemeBuilder implements ISchemeBuilder {
            public String Id;
            public String Name;
            public ArrayList<FieldBuilder> Fields = new ArrayList<>();

            /**
             * The scheme id must be a valid Java identifier, and the scheme must hold exactly one
             * field, which is then checked itself.
             */
            public void check() throws ProfileCheckException {
                checkId(Id);
                if (Fields.size() == 0) {
                    throw new ProfileCheckException(String.format("Scheme %s is empty.", Id));
                }
                if (Fields.size() != 1) {
                    throw new ProfileCheckException(String.format("Scheme %s. Only one field per scheme is currently supported.", Id));
                }

                for (FieldBuilder field : Fields) {
                    field.check();
                }
            }

            /**
             * Returns the last field added, which checkAndApply relies on because check allows
             * only one.
             */
            private FieldBuilder getField() {
                return Fields.get(Fields.size() - 1);
            }

            public SchemeBuilder(String id) {
                Id = id;
            }

            /**
             * A blank name fails at once with an unchecked IllegalArgumentException; the stored
             * name is trimmed.
             */
            public ISchemeBuilder setName(String name) {
                if (name == null || name.trim().length() == 0)
                    throw new IllegalArgumentException("Not a valid name");
                Name = name.trim();
                return this;
            }

            /**
             * Unlike addScheme, the id is not trimmed here, so surrounding spaces later fail
             * checkId. Returns the new field builder so calls can chain.
             */
            public IFieldBuilder addField(String id) {
                if (id == null || id.length() == 0)
                    throw new IllegalArgumentException("Not a valid field id.");
                Fields.add(new FieldBuilder(id));
                return getField();
            }
        }

        class FieldBuilder implements IFieldBuilder {
            public String Id;
            public String Name;
            public String RegExp;
            public Predicate<String> OnValidate;

            /**
             * A regular expression is required. Pattern.compile throws PatternSyntaxException on
             * bad syntax, so that error leaves check as an unchecked exception, not as
             * ProfileCheckException.
             */
            public void check() throws ProfileCheckException {
                checkId(Id);
                if (RegExp == null || RegExp.length() == 0) {
                    throw new ProfileCheckException("Only fields matched by regular expressions are currently supported.");
                }

                Pattern.compile(RegExp);
            }

            public FieldBuilder(String id) {
                Id = id;
            }

            public IFieldBuilder setName(String name) {
                if (name == null || name.trim().length() == 0)
                    throw new IllegalArgumentException("Not a valid name.");
                Name = name.trim();
                return this;
            }

            /**
             * Null stays null and anything else is trimmed; check rejects a null or empty result.
             */
            public IFieldBuilder setRegEx(String regEx) {
                RegExp = regEx == null ? null : regEx.trim();
                return this;
            }

            /**
             * May be null; it is passed on to the merger unchanged as customOnValidate.
             */
            @Override
            public IFieldBuilder setOnValidate(Predicate<String> onValidate) {
                OnValidate = onValidate;
                return this;
            }
        }

        /**
         * Stays null unless setRecognitionLanguage is called; checkAndApply then falls back to
         * English.
         */
        public HashSet<RecognitionLanguage> RecognitionLanguages;
        public ArrayList<SchemeBuilder> Schemes = new ArrayList<>();

        private SchemeBuilder getScheme() {
            return Schemes.get(Schemes.size() - 1);
        }

        /**
         * Scans from the last character down to the first. Index 0 must be able to start a Java
         * identifier, and every other character must be able to continue one. "Field_1" passes,
         * "1Field" fails at index 0, "my-id" fails at the hyphen, and an empty id fails because
         * isValid starts false.
         */
        private void checkId(String id) {
            boolean isValid = id.length() > 0;
            for (int i = id.length() - 1; i >= 0; i--) {
                if (i == 0) {
                    if (!Character.isJavaIdentifierStart(id.charAt(i))) {
                        isValid = false;
                        break;
                    }
                } else if (!Character.isJavaIdentifierPart(id.charAt(i))) {
                    isValid = false;
                    break;
                }
            }
            if (!isValid)
                throw new ProfileCheckException(String.format("Not a valid id: %s.", id));
        }

        /**
         * Rejects a call whose languages produce an empty set, and replaces any earlier choice.
         */
        public IDataCaptureProfileBuilder setRecognitionLanguage(Language... language) {
            HashSet<RecognitionLanguage> set = RecognitionCoreAPI.createSetOfRecognitionLanguages(language);
            if (set.size() == 0) throw new IllegalArgumentException();

            RecognitionLanguages = set;
            return this;
        }

        /**
         * Stores the trimmed id, and returns the new scheme builder for chaining.
         */
        public ISchemeBuilder addScheme(String id) {
            if (id == null || id.trim().length() == 0)
                throw new IllegalArgumentException(String.format("Scheme Id: %s is empty.", id));
            Schemes.add(new SchemeBuilder(id.trim()));
            return getScheme();
        }

        /**
         * Every check runs before any service field is written, so a failed check leaves the
         * service's settings unchanged. A BCR service accepts no schemes and only takes new
         * languages. Every other type needs exactly one scheme.
         */
        public void checkAndApply() throws ProfileCheckException {
            if (documentType == DataCaptureDocumentType.BCR) {
                if (Schemes.size() != 0) {
                    throw new ProfileCheckException("Not supported.");
                }
            } else {
                if (Schemes.size() == 0) {
                    throw new ProfileCheckException("Profile is empty.");
                }
                if (Schemes.size() != 1) {
                    throw new ProfileCheckException("Only one scheme per profile is currently supported.");
                }
            }

            for (SchemeBuilder scheme : Schemes) {
                scheme.check();
            }

            // Languages are replaced for BCR too, with English used when none were set.
            if (RecognitionLanguages != null && RecognitionLanguages.size() > 0) {
                languages = RecognitionLanguages;
            } else {
                languages = new HashSet<RecognitionLanguage>();
                languages.add(RecognitionLanguage.English);
            }

            // True only for non-BCR profiles, which must have exactly one scheme by this point.
            // The service then switches to the Custom document type.
            if (Schemes.size() == 1) {
                documentType = DataCaptureDocumentType.Custom;
                SchemeBuilder scheme = getScheme();
                schemeId = scheme.Id;
                if (scheme.Name != null && scheme.Name.length() > 0) {
                    schemeName = scheme.Name;
                } else {
                    schemeName = scheme.Id;
                }

                FieldBuilder field = scheme.getField();
                customFieldId = field.Id;
                if (field.Name != null && field.Name.length() > 0) {
                    customFieldName = field.Name;
                } else {
                    customFieldName = field.Id;
                }
                customRegExp = field.RegExp;
                customOnValidate = field.OnValidate;
                // Resets the text-finding settings, so a custom profile does not inherit a named
                // profile's options such as Passport_RU's vertical text.
                enableVerticalText = false;
                verticalEuropeanRotation = 0;
                findTextExtendedOptions = 0;
            }
        }

    }

    /**
     * Each call returns a fresh builder; nothing changes in the service until its checkAndApply
     * succeeds.
     */
    @Override
    public IDataCaptureProfileBuilder configureDataCaptureProfile() {
        return new DataCaptureProfileBuilder();
    }

}
