/*
 * Runs camera-frame text capture on background workers: each worker pulls NV21 frames, finds text
 * with a recognition manager, optionally merges results across frames, and reports text lines with
 * a stability status through a callback. Settings setters call invalidate(), and workers compare
 * their own invalidateCounter with the service's to rebuild the manager, discarding any result
 * computed under old settings. The frame merger is shared by all workers and guarded by the
 * service monitor; it is created lazily, and closed on stop or invalidation. When a Surface is
 * set, RenderScript helpers resize NV21 frames and convert them to RGBA on that surface, and
 * results are delivered on the worker thread rather than through the handler.
 */
package com.mitavik.mobile.rtr;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.view.Surface;

import com.mitavik.mobile.ocr4.FrameMerger;
import com.mitavik.mobile.ocr4.FrameMergerResult;
import com.mitavik.mobile.ocr4.IRecognitionLanguage;
import com.mitavik.mobile.ocr4.ImageLoadingFailedException;
import com.mitavik.mobile.ocr4.NV21Image;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.UserRecognitionLanguage;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;
import com.mitavik.mobile.ocr4.layout.MocrTranslationSegment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the settings shared by all workers (languages, custom pattern languages, dictionary,
 * merging and recognition switches) and the RenderScript resources, while each Worker owns its own
 * recognition manager.
 */
class TextCaptureService extends RecognitionService implements ITextCaptureService, ITextCaptureService.ExtendedSettings {

    /**
     * Required suffix of the first line of a custom language config; it is stripped before the
     * name is stored in userLanguagesPatternFilename.
     */
    private static final String PATTERN_FILE_EXTENSION = ".rom";

    /**
     * Built-in languages passed to every recognition manager; setRecognitionLanguage never lets
     * this set become empty.
     */
    private HashSet<RecognitionLanguage> languages;
    /**
     * Custom languages parsed from a config string; null, together with
     * userLanguagesPatternFilename, means none are in use.
     */
    private HashSet<IRecognitionLanguage> userLanguages;
    private String userLanguagesPatternFilename;
    /**
     * Null turns off translation: findText then emits one line per text area instead of one per
     * translation segment, and the merger is built without a dictionary.
     */
    private String translationDictionaryName;
    private boolean enableFrameMerging;
    /**
     * Shared between workers; every create and close happens inside a block synchronized on the
     * service, after an unlocked null check.
     */
    private FrameMerger merger;
    private boolean enableRecognition;
    /**
     * Pause between frames when recognition is off; a negative value selects the 300 ms default in
     * saveVideoFrames.
     */
    private int saveVideoFramesIntervalMs;

    private boolean enableVerticalTextCJK = true;
    private Surface surface;
    private Nv21ToSurfaceWriter writer;
    /**
     * Index of the worker that currently owns the on-surface animation in the translation
     * scenario; -1 means no worker owns it. It is volatile because workers write and read it from
     * different threads.
     */
    private volatile int token = -1;
    /**
     * One RenderScript context per service, used by every Nv21Resizer and Nv21ToSurfaceWriter, and
     * destroyed in finalize.
     */
    private RenderScript renderScript;

    /**
     * Defaults are English only, merging and recognition on, no translation, no custom languages
     * and the default frame interval.
     */
    TextCaptureService(Context context, EngineImpl engine, IRecognitionService.Callback callback) {
        super(context, engine, callback);
        enableFrameMerging = true;
        enableRecognition = true;
        saveVideoFramesIntervalMs = -1;
        languages = new HashSet<RecognitionLanguage>(1);
        languages.add(RecognitionLanguage.English);
        translationDictionaryName = null; // no translation by default
        userLanguages = null;
        userLanguagesPatternFilename = null;
        renderScript = RenderScript.create(context);
    }

    @Override
    public void setRecognitionLanguage(Language... languages) {
        // An empty result is rejected, so a call with no usable languages leaves the previous set
        // in place.
        HashSet<RecognitionLanguage> set = RecognitionCoreAPI.createSetOfRecognitionLanguages(languages);
        if (set.size() == 0) {
            throw new IllegalArgumentException();
        }
        this.languages = set;
        // Workers detect the change on their next iteration and rebuild their recognition managers
        // with the new set.
        invalidate();
    }

    @Override
    public void setTranslationDictionary(String dictionaryName) {
        // The merger reads this name only when it is created, so invalidate() is what lets the
        // change take effect.
        this.translationDictionaryName = dictionaryName;
        invalidate();
    }

    /**
     * Read when workers start and on every posted result: a non-null surface makes doBeforeStart
     * build a writer, and makes results go straight to the callback on the worker thread.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Builds the merger with only the translation dictionary name set and no document type;
     * callers hold the service monitor, so only one merger exists at a time.
     */
    void createMerger() throws Engine.LicenseException, IOException {
        merger = getEngine().instance().getFrameMerger(null, null, null, null, null,
                translationDictionaryName, FrameMerger.DataCaptureDocumentType.None, null);
    }

    /**
     * Frees the RenderScript context when this service is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        renderScript.destroy();
        super.finalize();
    }

    @Override
    protected TextCaptureService.Worker doCreateWorker(int index) {
        return new TextCaptureService.Worker(index);
    }

    @Override
    protected void doBeforeStart() {
        super.doBeforeStart();
        // The writer is sized from the current frame width and height, so the surface must be set
        // before start; resetting the token means no worker owns the animation when the run
        // begins.
        if (surface != null) {
            token = -1;
            writer = new Nv21ToSurfaceWriter(surface, width, height);
        }
    }

    @Override
    protected void doOnStop() {
        // The unlocked check skips taking the monitor when there is nothing to close; the second
        // check inside the lock stops two threads from closing the same merger.
        if (merger != null) {
            synchronized (this) {
                if (merger != null) {
                    merger.close();
                    merger = null;
                }
            }
        }
        // The writer's RenderScript allocations are destroyed here, and doBeforeStart builds a new
        // one on the next start.
        if (writer != null) {
            writer.release();
            writer = null;
        }
    }

    @Override
    protected void doInvalidate() {
        // A worker that finds merger null on its next iteration recreates it with the current
        // settings, so results merged under old settings are not carried over.
        if (merger != null) {
            synchronized (this) {
                if (merger != null) { // *** destroy frame merging object since the settings have changed
                    merger.close();
                    merger = null;
                }
            }
        }
    }

    /**
     * Worker - background thread that doing all work
     */
    class Worker extends RecognitionService.Worker {

        // invalidation counter that indicates if worker should rebuild settings on the iteration
        private int invalidateCounter = 0;
        /**
         * True only while getNextKeyFrame waits for and wraps a full-size buffer; the finally
         * block clears it even when the wait is interrupted.
         */
        private boolean isWaitingKeyFrame = false;
        /**
         * Key-frame tracking used by updateKey: keyHash is the hash of the text-area set that
         * keyPoints were taken from, and lastPoints are that set's latest vertex positions.
         */
        private int keyHash;
        private Point[] keyPoints;
        private Point[] lastPoints;
        /**
         * Running total of the average vertex shift, added each time calculateKeyFrameTransform
         * closes a key frame.
         */
        private int dX = 0, dY = 0;

        Worker(int index) {
            super(index);
        }

        @Override
        protected void doWork() throws Exception {
            // The switch is read once, when the worker starts, so changing it later affects only
            // workers started afterwards.
            if (enableRecognition) {
                findText();
            } else {
                saveVideoFrames();
            }
        }

        /**
         * Per-frame loop: rebuild the manager on invalidation, make sure a merger exists,
         * recognize, merge under the service lock, convert to text lines and post.
         * InterruptedException ends the loop, LicenseException is reported and ends it, and any
         * other exception is reported while the loop goes on, unless the worker has been
         * interrupted.
         */
        private void findText() throws Engine.LicenseException {

            RecognitionManager recognitionManager = null;
            try {
                while (true) {
                    try {
                        checkIsInterrupted();
                        // *** create recognition manager with defined profile
                        if (recognitionManager == null || TextCaptureService.this.invalidateCounter != invalidateCounter) {
                            // create or destroy if already exist
                            if (recognitionManager != null) {
                                // The old manager is closed before it is replaced so that its
                                // resources are released.
                                recognitionManager.close();
                            }
                            recognitionManager = createRecognitionManager(languages, userLanguagesPatternFilename, userLanguages, enableVerticalTextCJK, 0, findTextExtendedOptions);
                            // Copying the counter after the rebuild marks this manager as matching
                            // the current settings; the check inside the merge block relies on
                            // this copy.
                            invalidateCounter = TextCaptureService.this.invalidateCounter;
                        }

                        // *** create frame merging object if it needed
                        if (enableFrameMerging && merger == null) {
                            // The second null check under the lock keeps two workers that both saw
                            // null from creating two mergers.
                            synchronized (TextCaptureService.this) {
                                if (merger == null) {
                                    createMerger();
                                }
                            }
                        }

                        // *** start text recognition
                        NV21Image image = getNextImage();
                        checkIsInterrupted();
                        // searchSmallText is read only when a debug image id is present, because
                        // it is used only by attachDebugInfo.
                        boolean searchSmallText = false;
                        if (currentImageId != null) {
                            searchSmallText = recognitionManager.isSearchSmallTextModeEnabled();
                        }
                        RecognitionCallback recognitionCallback = new RecognitionCallback();
                        MocrTextAreasOnPhoto textAreaList = null;
                        MocrLayout layout = null;
                        // The layout path returns a MocrLayout and the video path returns text
                        // areas; exactly one of the two is non-null, and the merge step picks
                        // addFrame by that.
                        if (shouldUseDaToFindText) {
                            // *** DA recognition with layout
                            layout = recognitionManager.recognizeText(image, null, recognitionCallback);
                        } else {
                            // *** VC recognition
                            textAreaList = recognitionManager.findTextOnVideo(image, false, recognitionCallback);
                        }
                        // *** add frame to merging
                        FrameMergerResult.MergeConfidenceStatus confidence = null;
                        MocrTextAreasOnPhoto resultTextAreaList = null;
                        // Starts as an empty string so that attachDebugInfo gets a non-null id
                        // even when the merge block is skipped.
                        String prevImageId = "";
                        try {
                            checkIsInterrupted();
                            synchronized (TextCaptureService.this) {
                                // Settings changed while this frame was being recognized, so the
                                // result is dropped before it can reach the merger; continue still
                                // runs the finally block, then the loop rebuilds the manager.
                                if (TextCaptureService.this.invalidateCounter != invalidateCounter) {
                                    continue;
                                }
                                // Swapping the previous and current image ids inside the same lock
                                // as the merge keeps the debug ids in the order frames were
                                // merged, across all workers.
                                prevImageId = TextCaptureService.this.prevImageId;
                                TextCaptureService.this.prevImageId = currentImageId;
                                if (merger != null) {
                                    if (layout != null) {
                                        merger.addFrame(layout, 0);
                                    } else {
                                        merger.addFrame(textAreaList, 0);
                                    }
                                    // The merged result covers every frame added so far, not just
                                    // this one, and its status tells how stable the merged text
                                    // is.
                                    FrameMergerResult result = merger.getResultAsAreasOnPhoto();
                                    resultTextAreaList = result.getAreasOnPhoto();
                                    confidence = result.getStatus();
                                } else {
                                    // add frames without merging
                                    resultTextAreaList = textAreaList;
                                    // Without merging, each frame's raw areas are reported with
                                    // the tentative status, because no other frames back them up.
                                    confidence = FrameMergerResult.MergeConfidenceStatus.MCS_Tentative;
                                }
                            }
                        } finally {
                            // Runs even when the merge is skipped or throws, so debug info is
                            // attached for every frame; confidence and resultTextAreaList may
                            // still be null here.
                            if (currentImageId != null) {
                                attachDebugInfo(searchSmallText, textAreaList, prevImageId, confidence, resultTextAreaList);
                            }
                        }
                        checkIsInterrupted();

                        // A null list or a null collection of areas is reported as "no text" with
                        // the not-ready status and no warning.
                        if (resultTextAreaList != null && resultTextAreaList.getTextAreas() != null) {

                            ITextCaptureService.TextLine[] textLines = null;
                            if (translationDictionaryName == null) {
                                // *** no translation
                                textLines = new ITextCaptureService.TextLine[resultTextAreaList.getTextAreas().size()];
                                // One text line per area, with no per-character info; each vertex
                                // is copied into a new Point, so the result does not share Points
                                // with the merged areas.
                                int i = 0;
                                for (MocrTextAreaOnPhoto ta : resultTextAreaList.getTextAreas()) {
                                    Point[] quadrangle = new Point[4];
                                    for (int j = 0; j < 4; j++) {
                                        quadrangle[j] = new Point(ta.getQuadrangleVertex(j));
                                    }
                                    textLines[i++] = new ITextCaptureService.TextLine(ta.getText(), quadrangle, null);
                                }
                            } else {
                                // *** process translation
                                int resultIndex = 0;
                                // *** calculate amount of segments
                                int amount = 0;
                                // The array must be sized before it is filled, so the segments are
                                // counted first; for example, areas with 2 and 3 segments give 5
                                // lines.
                                for (MocrTextAreaOnPhoto ta : resultTextAreaList.getTextAreas()) {
                                    amount += ta.getTranslationSegments().size();
                                }
                                textLines = new ITextCaptureService.TextLine[amount];
                                // *** pack translation data into text lines
                                for (MocrTextAreaOnPhoto ta : resultTextAreaList.getTextAreas()) {
                                    for (MocrTranslationSegment ts : ta.getTranslationSegments()) {
                                        Point[] quadrangle = new Point[4];
                                        for (int j = 0; j < 4; j++) {
                                            Point p = ts.getQuadrangleVertex(j);
                                            quadrangle[j] = new Point(p.x, p.y);
                                        }
                                        // convert color BGR to ARGB
                                        String text = ts.getTranslation().toUpperCase();
                                        // Every character of a segment gets the same text and
                                        // background colour, because the segment carries one pair
                                        // of colours.
                                        int textColor = BGR2ARGB(ts.getTextColor());
                                        int bgColor = BGR2ARGB(ts.getBackgroundColor());
                                        ITextCaptureService.CharInfo[] chars = new ITextCaptureService.CharInfo[text.length()];
                                        for (int j = 0; j < chars.length; j++) {
                                            chars[j] = new ITextCaptureService.CharInfo(textColor, bgColor, null);
                                        }
                                        textLines[resultIndex++] = new ITextCaptureService.TextLine(text, quadrangle, chars);
                                    }
                                }
                            }

                            // *** post translation result to the callback
                            postOnProcessed(textLines, confidence, recognitionCallback.Warning);

                        } else {
                            // *** no text found
                            postOnProcessed(null, FrameMergerResult.MergeConfidenceStatus.MCS_NotReady, RecognitionManager.RecognitionWarning.NoWarning);
                        }
                    } catch (InterruptedException e) {
                        // Interruption means the worker is being stopped; the finally block below
                        // closes the manager.
                        break;
                    } catch (Engine.LicenseException e) {
                        // A license failure would recur on every frame, so it is reported once and
                        // the loop ends.
                        postOnError(e);
                        break;
                    } catch (Exception e) {
                        // An exception thrown while the worker is stopping is not reported; any
                        // other error is posted and the next frame is tried.
                        if (isInterrupted()) {
                            break;
                        } else {
                            postOnError(e);
                        }
                    }
                }
            } finally {
                // Null when the loop ends before a manager was ever created.
                if (recognitionManager != null) {
                    recognitionManager.close();
                }
            }
        }

        /**
         * Recognizes on the full frame, then animates the found areas on a frame scaled down by
         * divider, using motion correction until another worker claims the token with a newer
         * frame. Area coordinates are kept at reduced scale and multiplied by divider when they
         * are packed into text lines.
         */
        private void findTextTranslationScenario() throws Engine.LicenseException {

            RecognitionManager recognitionManager = null;
            // Frames are scaled down by this factor in each dimension; with 2, a 1280x720 frame
            // becomes 640x360.
            int divider = 2;
            Nv21Resizer resizer = null;
            int id = 1;
            try {
                frameLoop:
                while (true) {
                    try {
                        if (recognitionManager == null || TextCaptureService.this.invalidateCounter != invalidateCounter) {
                            // The resizer is rebuilt with the manager so it follows the current
                            // width and height.
                            resizer = new Nv21Resizer(width, height, divider);
                            // create or destroy if already exist
                            if (recognitionManager != null) {
                                recognitionManager.close();
                            }
                            recognitionManager = createRecognitionManager(languages, userLanguagesPatternFilename, userLanguages, enableVerticalTextCJK, 0, findTextExtendedOptions);
                            invalidateCounter = TextCaptureService.this.invalidateCounter;
                        }
                        Log.v("FRAME", "WAIT IMAGE");
                        NV21Image image = getNextImage();
                        Log.v("FRAME", "START " + Integer.toString(index));
                        RecognitionCallback recognitionCallback = new RecognitionCallback();
                        // Text is searched on the full-resolution frame; the reduced frame is used
                        // only for motion correction.
                        MocrTextAreasOnPhoto textAreaList = recognitionManager.findTextOnVideo(image, false, recognitionCallback);
                        // A result computed under old settings is dropped; the next iteration
                        // rebuilds the manager.
                        if (TextCaptureService.this.invalidateCounter != invalidateCounter) {
                            continue;
                        }
                        if (textAreaList != null && textAreaList.getTextAreas() != null) {
                            // Colours are detected before scaling, while the areas still match the
                            // full-resolution image.
                            recognitionManager.detectColorsInTextAreas(textAreaList);
                            // Brings the area coordinates into the reduced frame's space; the
                            // packing code below multiplies by divider to undo this.
                            textAreaList.scaleTextAreas(1, divider, 0, 0);
                            // The resizer returns the same buffer every time, so this reduced
                            // frame is overwritten by the next resize.
                            ByteBuffer lowResImage = resizer.resize(image.buffer);
                            saveImageBufferNV21(width /divider, height /divider, orientation, areaOfInterest, lowResImage);
                            NV21Image inputImage = new NV21Image(lowResImage, width /divider, height /divider, orientation);
                            // The first iteration always runs, even if another worker owns the
                            // token, so a worker that has just found text can claim the animation.
                            boolean firstIteration = true;
                            while (true) {
                                // check loop activity condition
                                if (!firstIteration && token != index) {
                                    continue frameLoop;// exit from animation iteration on new frame
                                }
                                // create snapshot of the initial text areas at the begin of animation
                                Point[] initialTextAreas = createSnapshot(textAreaList);
                                // perform one iteration of animation loop
                                if (!recognitionManager.performMotionCorrectionWithContext(image, inputImage, textAreaList, false, divider)) {
                                    // give up with this frame and get the next new frame
                                    Log.v("FRAME", "CORRECTION FAILED");
                                    // A failed correction abandons the frame, and the posted
                                    // not-ready status with no lines tells the callback there is
                                    // no result.
                                    postOnProcessed(null, FrameMergerResult.MergeConfidenceStatus.MCS_NotReady, RecognitionManager.RecognitionWarning.NoWarning);
                                    continue frameLoop;
                                }
                                // check movement and new frame
                                if (calculateMaxSqrShift(initialTextAreas, createSnapshot(textAreaList)) > 9) {
                                    // check movement and set new base frame for animation
                                    recognitionManager.performMotionCorrectionSetCurrentFrameAsNewReference();
                                }
                                // The reduced image is passed only on the first iteration; later
                                // correction calls get null in its place.
                                inputImage = null;
                                if (firstIteration) {
                                    // Claiming the token makes any other worker that is still
                                    // animating exit on its next check.
                                    token = index;
                                    firstIteration = false;
                                } else if (token != index) {
                                    continue frameLoop; // exit from animation iteration on new frame
                                }
                                // A settings change stops the animation at once instead of waiting
                                // for a new frame.
                                if (TextCaptureService.this.invalidateCounter != invalidateCounter) {
                                    continue frameLoop;// exit from animation iteration on reset settings
                                }
                                if (translationDictionaryName == null) {
                                    // *** no translation text animation
                                    int size = 0;
                                    // One text line per MocrTextLine, so the array is sized by the
                                    // total line count of all areas.
                                    for (MocrTextAreaOnPhoto ta : textAreaList.getTextAreas()) {
                                        size += ta.getTextLines().size();
                                    }
                                    ITextCaptureService.TextLine[] textLines = new ITextCaptureService.TextLine[size];
                                    int resultIndex = 0;
                                    // pack animation data into text lines
                                    for (MocrTextAreaOnPhoto ta : textAreaList.getTextAreas()) {
                                        Point[] quadrangle = new Point[4];
                                        for (int j = 0; j < 4; j++) {
                                            Point p = ta.getQuadrangleVertex(j);
                                            // Vertices are scaled back to full-frame coordinates;
                                            // for example, a reduced vertex (100, 40) with divider
                                            // 2 becomes (200, 80).
                                            quadrangle[j] = new Point(p.x * divider, p.y * divider);
                                        }
                                        for (MocrTextLine textLine : ta.getTextLines()) {
                                            // process all the characters of text lines
                                            Collection<MocrCharacter> characters = textLine.getCharacters();
                                            ITextCaptureService.CharInfo[] chars = new ITextCaptureService.CharInfo[characters.size()];
                                            int charIndex = 0;
                                            for (MocrCharacter c : characters) {
                                                chars[charIndex++] = new ITextCaptureService.CharInfo(BGR2ARGB(c.getColor()), BGR2ARGB(c.getBgColor()), null);
                                            }
                                            // Every line of an area shares the area's quadrangle
                                            // and full text; only the per-character colours differ
                                            // from line to line.
                                            textLines[resultIndex++] = new ITextCaptureService.TextLine(ta.getText(), quadrangle, chars);
                                        }

                                    }
                                } else {
                                    // *** process translation animation
                                    int resultIndex = 0;
                                    // *** calculate amount of segments
                                    int amount = 0;
                                    for (MocrTextAreaOnPhoto ta : textAreaList.getTextAreas()) {
                                        amount += ta.getTranslationSegments().size();
                                    }
                                    ITextCaptureService.TextLine[] textLines = new ITextCaptureService.TextLine[amount];
                                    // *** pack translation data into text lines
                                    for (MocrTextAreaOnPhoto ta : textAreaList.getTextAreas()) {
                                        for (MocrTranslationSegment ts : ta.getTranslationSegments()) {
                                            Point[] quadrangle = new Point[4];
                                            for (int j = 0; j < 4; j++) {
                                                Point p = ts.getQuadrangleVertex(j);
                                                // Segment vertices are scaled back to full-frame
                                                // coordinates in the same way as the area vertices
                                                // above.
                                                quadrangle[j] = new Point(p.x * divider, p.y * divider);
                                            }
                                            // convert color BGR to ARGB
                                            String text = ts.getTranslation();
                                            // Unlike findText, the translation here is not
                                            // upper-cased, so chars matches the raw translation
                                            // length.
                                            int textColor = BGR2ARGB(ts.getTextColor());
                                            int bgColor = BGR2ARGB(ts.getBackgroundColor());
                                            ITextCaptureService.CharInfo[] chars = new ITextCaptureService.CharInfo[text.length()];
                                            for (int j = 0; j < chars.length; j++) {
                                                chars[j] = new ITextCaptureService.CharInfo(textColor, bgColor, null);
                                            }
                                            textLines[resultIndex++] = new ITextCaptureService.TextLine(text, quadrangle, chars);
                                        }
                                    }
                                }
                                // Each animation step converts the writer's YUV allocation to RGBA
                                // and sends it to the surface.
                                writer.copyToSurface();
                            }
                        }
                        // Reached only when no text was found; it reports a not-ready status with
                        // no lines.
                        postOnProcessed(null, FrameMergerResult.MergeConfidenceStatus.MCS_NotReady, RecognitionManager.RecognitionWarning.NoWarning);
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        // Errors are reported and the loop goes on; only interruption ends it.
                        postOnError(e);
                    }
                }
            } finally {
                // Closes the manager that was current when the loop ended.
                recognitionManager.close();
            }
        }

        /**
         * Consumes frames without recognizing them, posting an empty not-ready result for each
         * frame and pacing the loop to the configured interval.
         */
        public void saveVideoFrames() {
            while (true) {
                try {
                    // The wait for a frame counts toward the interval, so only the time left over
                    // is slept.
                    long start = System.currentTimeMillis();
                    getNextImage();

                    postOnProcessed(null, FrameMergerResult.MergeConfidenceStatus.MCS_NotReady, RecognitionManager.RecognitionWarning.NoWarning);

                    // sleep if processed too fast
                    int sleepMS = TextCaptureService.this.saveVideoFramesIntervalMs >= 0 ? TextCaptureService.this.saveVideoFramesIntervalMs : 300; // 3.3 FPS
                    long processed = System.currentTimeMillis() - start;
                    // For example, an interval of 300 ms with 120 ms already spent sleeps 180 ms;
                    // with an interval of 0, the loop never sleeps.
                    if (processed < sleepMS) {
                        sleep(sleepMS - processed);
                    }

                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    postOnError(e);
                }
            }
        }

        //returns resized nv21 frame
        private NV21Image getNextImage(Nv21Resizer resizer, int divider) throws InterruptedException, ImageLoadingFailedException {
            // Fetches the next buffer, shrinks it by divider, saves the reduced image and wraps
            // it; the resizer must have been built with the same divider.
            ByteBuffer byteBuffer = getNextBuffer(true);
            ByteBuffer resizedBuffer = resizer.resize(byteBuffer);
            saveImageBufferNV21(width/divider, height/divider, orientation, areaOfInterest, resizedBuffer);
            return new NV21Image(resizedBuffer, width/divider, height/divider, orientation);
        }

        private NV21Image getNextKeyFrame() throws InterruptedException, ImageLoadingFailedException {
            // Marks the wait as a key-frame wait for its whole duration; the finally block resets
            // the flag whether the frame arrives or the wait throws.
            isWaitingKeyFrame = true;
            try {
                ByteBuffer byteBuffer = getNextBuffer(false);
                saveImageBufferNV21(width, height, orientation, areaOfInterest, byteBuffer);
                return new NV21Image(byteBuffer, width, height, orientation);
            } finally {
                isWaitingKeyFrame = false;
            }
        }

        /**
         * Copies each area's four vertices into a flat array, four entries per area in area order,
         * so two snapshots of the same areas can be compared index by index.
         */
        private Point[] createSnapshot(MocrTextAreasOnPhoto mocrTextAreasOnPhoto) {
            Point[] copy = new Point[mocrTextAreasOnPhoto.getTextAreas().size() * 4];
            int counter = 0;
            for (MocrTextAreaOnPhoto areaOnPhoto : mocrTextAreasOnPhoto.getTextAreas()) {
                for (int i = 0; i < 4; i++) {
                    copy[counter++] = new Point(areaOnPhoto.getQuadrangleVertex(i));
                }
            }
            return copy;
        }

        /**
         * Runs under the worker's monitor, like calculateKeyFrameTransform, so the key fields
         * change together.
         */
        public void updateKey(MocrTextAreasOnPhoto mocrTextAreasOnPhoto) {
            synchronized (this) {
                // Tracking stays off until keyPoints has been set, and calculateKeyFrameTransform
                // clears it again.
                if (keyPoints == null) {
                    return;
                }
                // same key frame: remember the latest positions; otherwise accumulate the shift and start a new key
                if (mocrTextAreasOnPhoto.hashCode() == keyHash) {
                    // The hash identifies the text-area set; for the same set only the latest
                    // positions are kept, and the key stays as it is.
                    lastPoints = createSnapshot(mocrTextAreasOnPhoto);
                    Log.v("FRAME", "UPDATE " + lastPoints[0].toString());
                } else {
                    // Adds the shift of the finished key to the total before the new set becomes
                    // the key.
                    calculateKeyFrameTransform();
                    keyPoints = createSnapshot(mocrTextAreasOnPhoto);
                    keyHash = mocrTextAreasOnPhoto.hashCode();
                    Log.v("FRAME", "UPDATE (!) " + keyPoints[0].toString());
                }
            }
        }

        /**
         * Averages the per-vertex displacement from ref1 to ref2. Both arrays must be the same
         * non-empty length and in the same order, as createSnapshot produces them.
         */
        private Point calculateShift(Point[] ref1, Point[] ref2) {
            int dX = 0;
            int dY = 0;
            // calculate the average offset of all pairs of points
            for (int i = 0; i < ref1.length; i++) {
                Point p1 = ref1[i];
                Point p2 = ref2[i];
                dX += p2.x - p1.x;
                dY += p2.y - p1.y;
            }
            // Integer division truncates toward zero; for example, summed dx of 7 over 4 vertices
            // gives 1, and -7 gives -1.
            return new Point(dX/ref1.length, dY/ref1.length);
        }

        /**
         * Returns the largest squared vertex displacement, so comparing against a squared
         * threshold needs no square root; equal-length arrays are expected, and empty arrays give
         * 0.
         */
        private int calculateMaxSqrShift(Point[] ref1, Point[] ref2) {
            int dx;
            int dy;
            int maxShift = 0;
            // *** find the largest squared offset among all pairs of points
            for (int i = 0; i < ref1.length; i++) {
                // get current points
                Point p1 = ref1[i];
                Point p2 = ref2[i];
                // calculate coordinates shift
                dx = p2.x - p1.x;
                dy = p2.y - p1.y;
                // For example, a vertex moved by (3, 1) gives 10, which passes the threshold of 9
                // used by the caller, while a move of (3, 0) gives 9, which does not.
                int sqrDist = dx * dx + dy * dy;
                if (sqrDist > maxShift) {
                    maxShift = sqrDist;
                }
            }
            return maxShift;
        }

        /**
         * Folds the shift between the key positions and the latest positions into the running
         * total, then clears both so that a new key must be set.
         */
        private void calculateKeyFrameTransform() {
            synchronized (this) {
                Point diff = null;
                if (keyPoints != null && lastPoints != null) {
                    if (keyPoints.length > 0) {
                        // get average shift between the 'reference' frame and the 2nd one
                        diff = calculateShift(keyPoints, lastPoints);
                    }
                    Log.v("FRAME CORRECTED", String.format("dx=%d dy=%d", diff.x, diff.y));
                }
                // accumulate the total shift
                if (diff != null) {
                    // The running total keeps growing over successive key frames; nothing in this
                    // class resets it.
                    dX += diff.x;
                    dY += diff.y;
                }
                // Clearing keyPoints makes updateKey ignore further calls until a new key is set.
                keyPoints = null;
                lastPoints = null;
            }
        }

        /**
         * Swaps the red and blue bytes and forces full opacity; for example, 0x00112233 gives
         * r=0x33, g=0x22, b=0x11, so the result is 0xFF332211.
         */
        private int BGR2ARGB(int bgr) {
            int r = bgr & 0xFF;
            int g = (bgr >> 8) & 0xFF;
            int b = (bgr >> 16) & 0xFF;
            return Color.argb(0xFF, r, g, b);
        }

        /**
         * Converts the engine's status and warning into the public types and calls
         * onFrameProcessed, either directly or through the handler; it does nothing when no
         * callback is registered.
         */
        private void postOnProcessed(final ITextCaptureService.TextLine[] textLines, FrameMergerResult.MergeConfidenceStatus confidence, RecognitionManager.RecognitionWarning warning) {
            // posts frame processing results to the handler
            if (callback != null) {
                // The service is constructed with a text-capture callback, and the cast relies on
                // that.
                final ITextCaptureService.Callback textCallback = (ITextCaptureService.Callback)callback;

                IRecognitionService.Warning srcWarning = null;
                // Only SmallTextSize is turned into a public warning; every other warning, and
                // null, is passed as null.
                if (warning != null) {
                    switch (warning) {
                        case SmallTextSize:
                            srcWarning = IRecognitionService.Warning.TextTooSmall;
                            break;
                        default:
                            break;
                    }
                }

                final IRecognitionService.Warning headerWarning = srcWarning;
                // Maps the status by position, which relies on both enums declaring their values
                // in the same order; confidence must not be null here.
                final IRecognitionService.ResultStabilityStatus textConfidence = IRecognitionService.ResultStabilityStatus.values()[confidence.ordinal()];
                // With a surface, the callback runs at once on the worker thread, so its results
                // stay in step with what the worker draws.
                if (surface != null) {
                    textCallback.onFrameProcessed(textLines, textConfidence, headerWarning); // *** callback directly when surface is set
                } else {
                    // Without a surface, delivery goes through the handler's thread; textLines is
                    // passed on without copying, so it must not be changed after posting.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            textCallback.onFrameProcessed(textLines, textConfidence, headerWarning);
                        }
                    });
                }
            }
        }
    }

    /**
     * Reduces an NV21 frame by an integer factor with a bicubic RenderScript resize, or copies it
     * unchanged when the factor is 1 or less; one output buffer is reused for every frame.
     */
    private class Nv21Resizer {
        private ScriptIntrinsicResize scriptIntrinsicResize;
        private Allocation inYuv;
        private Allocation outYuv;
        private ByteBuffer buffer;

        @TargetApi(20)
        Nv21Resizer(int width, int height, int scale) {
            // With no real reduction, no script or allocations are made, and resize falls back to
            // a plain copy.
            if (scale > 1) {
                scriptIntrinsicResize = ScriptIntrinsicResize.create(renderScript);
                inYuv = Allocation.createTyped(renderScript, new Type.Builder(renderScript, Element.YUV(renderScript)).setX(width).setY(height).setYuvFormat(ImageFormat.NV21).create(), Allocation.USAGE_SCRIPT);
                outYuv = Allocation.createTyped(renderScript, new Type.Builder(renderScript, Element.YUV(renderScript)).setX(width/scale).setY(height/scale).setYuvFormat(ImageFormat.NV21).create(), Allocation.USAGE_SCRIPT);
                scriptIntrinsicResize.setInput(inYuv);
            }
            // NV21 has 12 bits per pixel; for example, 1280x720 with scale 2 gives
            // 1280*720*12/8/2/2 = 345600 bytes, which is the size of a 640x360 frame.
            int size = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 / scale / scale;
            buffer = ByteBuffer.allocateDirect(size);
        }

        @TargetApi(20)
        ByteBuffer resize(ByteBuffer inputBuffer) {
            if (scriptIntrinsicResize != null) {
                // The input must hold a full-size NV21 frame that matches the width and height
                // given to the constructor.
                inYuv.copyFrom(inputBuffer.array());
                scriptIntrinsicResize.forEach_bicubic(outYuv);
                outYuv.copyTo(buffer.array());
            } else {
                // The copy length is taken from the output buffer, which has full-frame size when
                // scale is 1.
                System.arraycopy(inputBuffer.array(), 0, buffer.array(), 0, buffer.array().length);
            }
            // The same buffer is returned on every call, so each call overwrites what the last one
            // returned.
            return buffer;
        }
    }

    /**
     * The service itself implements the extended settings, so calls on the returned object change
     * this service directly.
     */
    @Override
    public ITextCaptureService.ExtendedSettings getExtendedSettings() {
        return this;
    }

    @Override
    public boolean isRecognitionEnabled() {
        return this.enableRecognition;
    }

    @Override
    public void setRecognitionEnabled(boolean enable) {
        // No invalidation is done, because doWork reads the flag only when a worker starts.
        this.enableRecognition = enable;
    }

    @Override
    public boolean isFrameMergingEnabled() {
        return this.enableFrameMerging;
    }

    @Override
    public void setFrameMergingEnabled(boolean enabled) {
        this.enableFrameMerging = enabled;
        // A merger already made would go on merging, so it is closed.
        if (!enabled) doInvalidate();
    }

    @Override
    public boolean isCJKVerticalTextEnabled() {
        return this.enableVerticalTextCJK;
    }

    @Override
    public void setCJKVerticalTextEnabled(boolean enabled) {
        this.enableVerticalTextCJK = enabled;
        // The workers' managers are built with this flag.
        invalidate();
    }

    @Override
    public void setNamedProperty(String name, Object value) {
        // The switch on a string would fail on null, so a null name is rejected first with a clear
        // message.
        if (name == null) throw new IllegalArgumentException("Argument 'name' is null");
        switch (name) {
            // Null clears the custom languages; a string is parsed as a config, and anything else
            // is rejected.
            case "CustomRecognitionLanguages":
                if (value == null) {
                    userLanguagesPatternFilename = null;
                    userLanguages = null;
                    invalidate();
                } else if (value instanceof String) {
                    setCustomRecognitionLanguages((String)value);
                } else {
                    throw new IllegalArgumentException("'Value' argument should be string for 'languages' property");
                }
                break;
            case "SaveVideoFramesIntervalMs":
                // can be used to control FPS for video capturing
                // default value 300ms is 3.3 FPS
                if (value == null) {
                    // Null restores the default, which saveVideoFrames turns into 300 ms.
                    saveVideoFramesIntervalMs = -1; // reset to default
                } else if (value instanceof Integer) {
                    // A negative Integer also selects the default, because only values of 0 or
                    // more are used.
                    saveVideoFramesIntervalMs = (Integer)value;
                } else {
                    throw new IllegalArgumentException("'Value' argument should be Integer");
                }
                break;
            default:
                // Names not handled here are passed to the base service, which decides whether to
                // accept them.
                super.setNamedProperty(name, value);
                break;
        }
    }

    /**
     * Parses a config whose first line is the pattern file name ending in ".rom" and whose other
     * lines are "name:id" or "name:id:NoDictionary"; for example,
     * "langs.rom\nMine:1\nOther:2:NoDictionary" yields the pattern name "langs", language 1 with
     * dictionary "Mine" and language 2 with no dictionary.
     */
    private void setCustomRecognitionLanguages(String config) {
        // Lines are split on "\n" only, and trailing empty lines are dropped by split; a line with
        // no colon makes the token check throw.
        String[] lines = config.split("\\n");
        // at least one pair of 'language-id' should be given
        if (lines.length < 2) {
            throw new IllegalArgumentException("Wrong language config: no language selected or rom file presented");
        }
        // *** get pattern files name
        String patternFileName = lines[0]; // first line always should have the ROM filename
        if (!patternFileName.endsWith(PATTERN_FILE_EXTENSION)) {
            throw new IllegalArgumentException("Wrong patterns file name");
        }
        // The stored name is the file name without its ".rom" suffix; for example, "langs.rom"
        // becomes "langs".
        patternFileName = patternFileName.substring(0, patternFileName.length() - PATTERN_FILE_EXTENSION.length());
        // *** parse custom languages data
        HashSet<IRecognitionLanguage> languages = new HashSet<IRecognitionLanguage>();
        Set<Integer> ids = new HashSet<Integer>();
        // The numbers in error messages count language lines from 1, which skips the file-name
        // line.
        for (int i = 1; i < lines.length; i++) {
            String[] tokens = lines[i].split(":");
            // Two tokens give a name and an id; a third is allowed only as the NoDictionary flag.
            if (tokens.length < 2 || tokens.length > 3) {
                throw new IllegalArgumentException(String.format("Wrong numbers of tokens in language described in line %d", i));
            }
            Integer id;
            try {
                // read language identifier
                id = Integer.valueOf(tokens[1]);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(String.format("Wrong language id described in line %d", i));
            }

            // if no dictionary is used
            boolean noDictionary = false;
            // With NoDictionary the language is created with a null dictionary name; any other
            // third token is an error.
            if (tokens.length == 3) {
                if (tokens[2].equals("NoDictionary")) {
                    noDictionary = true;
                } else {
                    throw new IllegalArgumentException(String.format("Wrong language description in line %d", i));
                }
            }

            // The ids set rejects a repeated id even when the names differ.
            if (ids.contains(id)) {
                throw new IllegalArgumentException("Duplicate language ids");
            }
            ids.add(id);
            // The name token doubles as the dictionary name unless NoDictionary was given.
            languages.add(new UserRecognitionLanguage(id, noDictionary ? null : tokens[0]));
        }

        // Fields are assigned only after every line has parsed, so a config that throws leaves the
        // previous custom languages in place.
        userLanguagesPatternFilename = patternFileName;
        userLanguages = languages;
        invalidate();
    }

    /**
     * Converts an NV21 frame held in a RenderScript allocation to RGBA and sends it to the Surface
     * that the output allocation is bound to.
     */
    class Nv21ToSurfaceWriter {

        private ScriptIntrinsicYuvToRGB scriptIntrinsicYuvToRGB;
        private Allocation yuvAllocation;
        private Allocation rgbaAllocation;
        private ByteBuffer buffer;
        private Surface surface;

        @TargetApi(20)
        Nv21ToSurfaceWriter(Surface surface, int width, int height) {
            // The conversion writes 4-byte RGBA pixels, which is why the output allocation uses
            // RGBA_8888.
            scriptIntrinsicYuvToRGB = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
            yuvAllocation = Allocation.createTyped(
                    renderScript,
                    new Type.Builder(renderScript, Element.YUV(renderScript))
                            .setX(width)
                            .setY(height)
                            .setYuvFormat(ImageFormat.NV21)
                            .create(),
                    Allocation.USAGE_SCRIPT
            );
            // USAGE_IO_OUTPUT lets this allocation send its contents to a Surface, and
            // USAGE_SCRIPT lets the conversion script write into it.
            rgbaAllocation = Allocation.createTyped(
                    renderScript,
                    new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                            .setX(width)
                            .setY(height)
                            .create(),
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_IO_OUTPUT | Allocation.USAGE_SCRIPT
            );
            // Binding the surface here means every ioSend goes to that surface until release.
            rgbaAllocation.setSurface(surface);
            scriptIntrinsicYuvToRGB.setInput(yuvAllocation);
            this.surface = surface;
        }

        void copyFrom(ByteBuffer nv21, int width, int height, boolean transpose) {
            // Only the bytes are copied; the array must hold a full NV21 frame of the size the
            // writer was built with.
            yuvAllocation.copyFrom(nv21.array());
        }

        @TargetApi(20)
        void copyToSurface() {
            // Converts whatever the YUV allocation holds at the time of the call, so copyFrom must
            // come first for a new frame to appear.
            scriptIntrinsicYuvToRGB.forEach(rgbaAllocation);
            // Sends the converted RGBA buffer to the bound surface.
            rgbaAllocation.ioSend();
        }

        /**
         * Destroys the allocations and the script; the writer cannot be used afterwards, and
         * doOnStop drops its reference.
         */
        void release() {
            rgbaAllocation.destroy();
            yuvAllocation.destroy();
            scriptIntrinsicYuvToRGB.destroy();
        }
    }



}
