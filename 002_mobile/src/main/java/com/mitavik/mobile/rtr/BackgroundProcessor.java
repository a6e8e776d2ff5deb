/*
 * Runs camera-frame text recognition on background worker threads and reports each result to a
 * Callback. start() records the frame geometry and creates workers, whose threads start at once.
 * Each worker asks for a frame with callback.onRequestLatestFrame, then blocks on a one-slot queue
 * until submitRequestedFrame hands back that same byte array. It recognizes the frame with its own
 * RecognitionManager and may merge results through a merger shared under this object's lock.
 * Setters that change recognition input call invalidate(), which bumps a counter the workers
 * compare before rebuilding their managers. stop() interrupts and joins every worker, then frees
 * the shared merger, writer and queues.
 */
package com.mitavik.mobile.rtr;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Surface;

import com.mitavik.mobile.ocr4.BadLicenseException;
import com.mitavik.mobile.ocr4.FrameMergerResult.MergeConfidenceStatus;
import com.mitavik.mobile.ocr4.FullTextFrameMerger;
import com.mitavik.mobile.ocr4.FullTextFrameMergerResult;
import com.mitavik.mobile.ocr4.ImageLoadingFailedException;
import com.mitavik.mobile.ocr4.NV21Image;
import com.mitavik.mobile.ocr4.RecognitionConfiguration;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTranslationSegment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides text search functionality
 */
class BackgroundProcessor implements ITextCaptureService, ITextCaptureService.ExtendedSettings {

    /**
     * Source of recognition managers and mergers, reached through engine.instance() each time one
     * is built.
     */
    private EngineImpl engine;
    /**
     * Starts as English only; setRecognitionLanguage replaces the whole set. It is read only when
     * a worker builds a new manager in createRecognitionManager.
     */
    private HashSet<RecognitionLanguage> languages;
    private Context context;
    private Handler handler;
    private Callback callback;
    /**
     * One merger shared by all workers. It is created lazily by createMerger while holding the
     * lock on this processor, and closed and nulled by invalidate() and stop().
     */
    private FullTextFrameMerger merger;
    /**
     * Template passed to the next merger that createMerger builds; a merger that already exists
     * keeps the old one.
     */
    private Collection<MocrCharacter[]> referenceText;
    private Collection<Rect> rectsToExtract;
    /**
     * Never null after construction, because setDebugLog swaps null for a no-op log.
     */
    private DebugLog debugLog;

    /**
     * Null while stopped; invalidate() and submitRequestedFrame use a non-null array as the sign
     * that a series is running.
     */
    private Worker[] workers;
    /**
     * Index of the worker whose augmented-reality overlay is current, or -1 until one worker has
     * shown results. Workers read and write it without a lock, hence volatile.
     */
    private volatile int token = -1;

    /**
     * Zero means one worker per available processor in text-capture mode;
     * setProcessingThreadsCount keeps it within 0..64.
     */
    private int numberOfThreads = 0;

    /**
     * byte[] keys compare by identity, so each worker's own buffer array maps to that worker's
     * queue, and a lookup with any other array returns null.
     */
    private ConcurrentHashMap<byte[], BlockingQueue<byte[]>> queuesMap = new ConcurrentHashMap<>();

    /**
     * The Handler is bound to the Looper of the thread running this constructor, so every result
     * and error posted through it is delivered on that thread.
     */
    BackgroundProcessor(Context context, EngineImpl engine, Callback callback) {
        this.context = context;
        this.engine = engine;
        this.languages = new HashSet<>(2);
        this.languages.add(RecognitionLanguage.English);
        this.handler = new Handler();
        this.callback = callback;
        setDebugLog(null);
        renderScript = RenderScript.create(context);
    }

    /**
     * Frees the RenderScript context when this processor is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        renderScript.destroy();
        super.finalize();
    }

    @Override
    public void setRecognitionLanguage(Language... languages) {
        // Duplicate languages collapse in the set. Belarusian is the one language whose engine
        // constant has a different name; every other language is matched by its enum constant
        // name.
        HashSet<RecognitionLanguage> newLanguages = new HashSet<>(3);
        for (Language language : languages) {
            switch (language) {
                case Belarusian:
                    newLanguages.add(RecognitionLanguage.Byelorussian);
                    break;
                default:
                    // Enum valueOf throws IllegalArgumentException when the engine has no constant
                    // of that name, leaving the current languages unchanged.
                    newLanguages.add(RecognitionLanguage.valueOf(language.name()));
                    break;
            }
        }

        // An empty argument list is rejected before the current set is replaced.
        if (newLanguages.size() == 0) {
            throw new IllegalArgumentException();
        }

        this.languages = newLanguages;
        invalidate();
    }

    /**
     * Does not call invalidate(), so the template takes effect only once the merger is next
     * created, after invalidate() or stop() has closed the current one.
     */
    void setTemplate(Collection<MocrCharacter[]> referenceText, Collection<Rect> rectsToExtract) {
        this.referenceText = referenceText;
        this.rectsToExtract = rectsToExtract;
    }

    @Override
    public void setDebugLog(DebugLog debugLog) {
        // The no-op log returns null from onSaveImageBufferNV21, which leaves currentImageId null;
        // workers then skip the small-text query and attachDebugInfo altogether.
        if (debugLog == null) {
            this.debugLog = new DebugLog() {
                @Override
                public void onBeginSeries() {
                }

                @Override
                public String onSaveImageBufferNV21(int width, int height, int rotation, Rect rect, byte[] imageData, int imageDataSize) {
                    return null;
                }

                @Override
                public void onAttachDebugInfo(String imageId, String debugInfo) {
                }

                @Override
                public void onEndSeries() {
                }
            };
        } else {
            this.debugLog = debugLog;
        }
    }

    @Override
    public void setUsageMode(UsageMode mode) {
        // Read by start() to choose the worker count and by each worker thread when it begins, so
        // a change applies only from the next start().
        scenario = mode;
    }

    @Override
    public void start(final int width, final int height, final int orientation, Rect areaOfInterest) {
        // externalLock serializes whole start() calls against stop(). Calling stop() first ends
        // any previous series before the shared fields are overwritten.
        synchronized (externalLock) {
            stop();

            // A missing INTERNET permission only posts an error to the callback; the series still
            // starts.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onError(new SecurityException("MITAVIK RTR SDK requires INTERNET permission with the current license. See documentation for details"));
                    }

                });
            }

            // Set before any Worker is constructed, because each Worker thread reads these fields
            // as soon as it runs.
            this.width = width;
            this.height = height;
            this.orientation = orientation;
            this.areaOfInterest = areaOfInterest;
            // Null makes the first merged frame of the series record MERGED_AFTER NULL in its
            // debug info.
            prevImageId = null;

            debugLog.onBeginSeries();

            queuesMap.clear();

            if (scenario == UsageMode.TextCapture) {
                // Example: with numberOfThreads at 0 on an eight-core device, eight workers are
                // created.
                int threadsCount = numberOfThreads > 0 ? numberOfThreads : Runtime.getRuntime().availableProcessors();
                workers = new Worker[threadsCount];
            } else {
                // Every mode other than TextCapture clears the overlay token and uses a single
                // worker with a writer bound to the current surface at full frame size.
                token = -1;
                writer = new Nv21ToSurfaceWriter(surface, width, height);
                workers = new Worker[1];
            }

            for (int i = 0; i < workers.length; i++) {
                workers[i] = new Worker(i);
            }
        }
    }

    @Override
    public void stop() {

        // A worker thread can reach stop(), for instance from a callback that postOnProcessed runs
        // directly on it. Joining that thread would then wait on itself forever, so the call is
        // reposted to the handler thread and returns at once.
        if (workers != null) {
            for (Worker worker : workers) {
                if (worker.isCurrentThread()) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            stop();
                        }
                    });
                    return;
                }
            }
        }

        synchronized (externalLock) {
            if (workers != null) {

                // Interrupting every thread before joining any wakes workers blocked in
                // queue.take() or sleep, and makes the recognition progress callback report the
                // interruption.
                for (Worker worker : workers) {
                    worker.interrupt();
                }

                for (Worker worker : workers) {
                    try {
                        worker.join();
                    } catch (InterruptedException ignored) {
                    }
                }

                // Drops results and errors still queued from this series, so none reach the
                // callback after stop() returns.
                handler.removeCallbacksAndMessages(null);

                // The merger and writer are released only after all workers have joined, so no
                // worker can still be using them.
                if (merger != null) {
                    merger.close();
                    merger = null;
                }

                if (writer != null) {
                    writer.release();
                    writer = null;
                }

                queuesMap.clear();
                workers = null;
                debugLog.onEndSeries();
            }
        }
    }

    private void createMerger() throws BadLicenseException, IOException {
        // Built with the current template and translation dictionary. Both callers hold the lock
        // on this processor, the same lock invalidate() takes to close the merger.
        merger = engine.instance().getFullTextFrameMerger(referenceText, rectsToExtract, translationDictionaryName);
    }

    @Override
    public void setAreaOfInterest(Rect areaOfInterest) {
        this.areaOfInterest = areaOfInterest;
        invalidate();
    }

    /**
     * Does nothing while stopped, since the next start() creates fresh workers and managers
     * anyway. Otherwise it bumps the counter that each worker compares with its own copy, and
     * closes the merger so the next one is built with the current settings.
     */
    void invalidate() {
        if (workers != null) {
            synchronized (this) {
                invalidateCounter++;
                if (merger != null) {
                    merger.close();
                    merger = null;
                }
            }
        }
    }

    /**
     * Read by the next start() for the writer, and by postOnProcessed to decide whether results
     * are delivered directly on the worker thread.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void setTranslationDictionary(String dictionaryName) {
        this.translationDictionaryName = dictionaryName;
        invalidate();
    }

    @Override
    public void submitRequestedFrame(byte[] buffer) {
        // Ignored while stopped or for an array no worker owns. offer() never blocks, so a frame
        // that arrives while the worker's one slot is already full is dropped.
        if (workers != null) {
            BlockingQueue<byte[]> queue = queuesMap.get(buffer);
            if (queue != null) {
                queue.offer(buffer);
            }
        }
    }

    /**
     * One background thread plus its per-thread state. Its frame buffer, queue and key-frame
     * fields are owned by this worker; the shared merger and token live in the outer class.
     */
    private class Worker implements Runnable {

        private final int index;
        private final Thread thread;
        /**
         * Shadows the outer counter. A mismatch means settings changed after this worker's manager
         * was built, so the manager must be rebuilt.
         */
        private int invalidateCounter = 0;
        /**
         * Holds one full-size NV21 frame. Its backing array is both the key in queuesMap and the
         * array handed to the camera callback.
         */
        private ByteBuffer buffer;
        private String currentImageId;
        /**
         * Capacity one: at most one filled frame waits for this worker at any time.
         */
        private BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(1);
        /**
         * Flag and key-frame points below are accessed by other workers too; keyHash, keyPoints,
         * lastPoints, dX and dY change only inside synchronized blocks on this worker.
         */
        private boolean isWaitingKeyFrame = false;
        private int keyHash;
        private Point[] keyPoints;
        private Point[] lastPoints;
        private int dX = 0;
        private int dY = 0;

        /**
         * The thread starts inside the constructor, so the outer width, height, scenario and
         * merger fields must already be set when a Worker is created.
         */
        public Worker(int index) {
            this.index = index;
            this.thread = new Thread(Worker.this);
            this.thread.start();
        }

        public void interrupt() {
            thread.interrupt();
        }

        public void join() throws InterruptedException {
            thread.join();
        }

        public boolean isCurrentThread() {
            return thread == Thread.currentThread();
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // NV21 size: a full luma plane plus interleaved chroma at half resolution, rounded up.
            // Example: 1280x720 gives 921600 + 2*640*360 = 1382400 bytes; 3x3 gives 9 + 2*2*2 =
            // 17.
            int imageSize = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
            buffer = ByteBuffer.allocateDirect(imageSize);

            // Registered under its own array so that submitRequestedFrame can route the returned
            // frame back to this worker's queue.
            queuesMap.put(buffer.array(), queue);

            // Any exception that escapes the chosen loop is posted to the callback, after which
            // the thread ends.
            try {
                switch (scenario) {
                    case TextCapture:
                        Worker.this.findText();
                        break;
                    case AugmentedReality:
                        Worker.this.findTextTranslationScenario();
                        break;
                    case SaveVideoFrames:
                        Worker.this.saveVideoFrames();
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
            } catch (Exception e) {
                postOnError(e);
            }
        }

        class RecognitionCallback implements RecognitionManager.RecognitionCallback {
            public RecognitionManager.RecognitionWarning Warning;

            /**
             * Keeps the latest warning for postOnProcessed. The returned flag becomes true once
             * stop() has interrupted this thread.
             */
            @Override
            public boolean onRecognitionProgress(int i, RecognitionManager.RecognitionWarning recognitionWarning) {
                Warning = recognitionWarning;
                return thread.isInterrupted();
            }

            @Override
            public void onRotationTypeDetected(RecognitionManager.RotationType rotationType) {
            }

            @Override
            public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo mocrPrebuiltLayoutInfo) {
            }

        }

        /**
         * Returns only after a frame has been handed back. A new frame is requested only when
         * asked and when nothing is already queued, so a frame pushed by another worker is used
         * without another request. After stop() clears queuesMap the lookup fails and
         * InterruptedException ends the caller's loop; take() also throws once the thread is
         * interrupted.
         */
        private ByteBuffer getNextBuffer(boolean requestCamera) throws InterruptedException {
            BlockingQueue<byte[]> queue = queuesMap.get(buffer.array());
            if (queue != null) {
                if (requestCamera && (queue.isEmpty())) {
                    callback.onRequestLatestFrame(buffer.array());
                }
                queue.take();
                return Worker.this.buffer;
            } else {
                throw new InterruptedException();
            }
        }

        /**
         * Stores the id returned by the debug log, or null, in currentImageId; later debug info
         * for this frame is attached under that id.
         */
        private void saveImageBufferNV21(int width, int height, int rotation, Rect areaOfInterest, ByteBuffer buffer) {
            currentImageId = debugLog.onSaveImageBufferNV21(width, height, rotation, areaOfInterest, buffer.array(), buffer.capacity());
        }

        private NV21Image getNextImage() throws InterruptedException, ImageLoadingFailedException {
            ByteBuffer buffer = getNextBuffer(true);

            saveImageBufferNV21(width, height, orientation, areaOfInterest, buffer);

            return new NV21Image(buffer, width, height, orientation);
        }

        /**
         * The reported size is the frame divided by scale. Example: 1280x720 at scale 2 gives a
         * 640x360 image backed by the resizer's buffer.
         */
        private NV21Image getNextImage(Nv21Resizer resizer, int scale) throws InterruptedException, ImageLoadingFailedException {
            ByteBuffer buffer = resizer.resize(getNextBuffer(true));

            saveImageBufferNV21(width / scale, height / scale, orientation, areaOfInterest, buffer);

            return new NV21Image(buffer, width / scale, height / scale, orientation);
        }

        /**
         * Waits without asking the camera: another worker that sees isWaitingKeyFrame fills this
         * worker's buffer through copyBufferToQueue. The finally block clears the flag even when
         * the wait is interrupted.
         */
        private NV21Image getNextKeyFrame() throws InterruptedException, ImageLoadingFailedException {
            isWaitingKeyFrame = true;
            try {
                ByteBuffer buffer = getNextBuffer(false);

                saveImageBufferNV21(width, height, orientation, areaOfInterest, buffer);

                return new NV21Image(buffer, width, height, orientation);
            } finally {
                isWaitingKeyFrame = false;
            }
        }

        /**
         * Swaps the red and blue bytes and adds full alpha. Example: 0x00112233 gives r=0x33,
         * g=0x22, b=0x11 and hence 0xFF332211.
         */
        private int BGR2ARGB(int bgr) {
            int r = bgr & 0xFF;
            int g = (bgr >> 8) & 0xFF;
            int b = (bgr >> 16) & 0xFF;
            return Color.argb(255, r, g, b);
        }

        /**
         * Text-capture loop. Each iteration takes one frame, recognizes it without holding any
         * lock, then merges the result under the processor lock and posts it. An iteration whose
         * settings changed mid-way is discarded.
         */
        private void findText() throws BadLicenseException {
            RecognitionManager mocrRecognitionManager = null;

            try {

                while (true) {

                    try {

                        checkIsInterrupted();

                        // The manager picks up languages, area of interest and the vertical-text
                        // flag only when it is created, so it is rebuilt whenever invalidate() has
                        // run since the last build.
                        if (mocrRecognitionManager == null || BackgroundProcessor.this.invalidateCounter != invalidateCounter) {
                            if (mocrRecognitionManager != null) {
                                mocrRecognitionManager.close();
                            }
                            mocrRecognitionManager = createRecognitionManager();
                            invalidateCounter = BackgroundProcessor.this.invalidateCounter;
                        }

                        if (enableFrameMerging) {
                            // Checked twice, because invalidate() may close the merger between the
                            // unlocked read and taking the lock.
                            if (merger == null) {
                                synchronized (BackgroundProcessor.this) {

                                    if (BackgroundProcessor.this.merger == null) {
                                        createMerger();
                                    }

                                }
                            }
                        }

                        NV21Image image = getNextImage();

                        checkIsInterrupted();

                        // Only queried when the debug log kept this frame, because the flag is
                        // used only for debug info.
                        boolean searchSmallTextEnabled = false;
                        if (currentImageId != null) {
                            searchSmallTextEnabled = mocrRecognitionManager.isSearchSmallTextModeEnabled();
                        }

                        RecognitionCallback callback = new RecognitionCallback();

                        MocrTextAreasOnPhoto recognitionResult = mocrRecognitionManager.findTextOnVideo(image, false, callback);

                        MocrTextAreasOnPhoto result = null;
                        MergeConfidenceStatus status = null;
                        String prevImageIdCopy = "";

                        try {

                            checkIsInterrupted();

                            // Comparing the counters and merging under the same lock as
                            // invalidate() ensures a result recognized with old settings never
                            // enters a merger built for new ones.
                            synchronized (BackgroundProcessor.this) {

                                if (BackgroundProcessor.this.invalidateCounter == invalidateCounter) {

                                    // prevImageId chains debug ids across all workers, so each
                                    // merged frame records which frame was merged before it.
                                    prevImageIdCopy = prevImageId;
                                    prevImageId = currentImageId;

                                    if (merger != null) {
                                        merger.addFrame(recognitionResult, 0);
                                        FullTextFrameMergerResult mergeResult = merger.getResultAsAreasOnPhoto();

                                        result = mergeResult.getAreasOnPhoto();
                                        status = mergeResult.getStatus();
                                    } else {
                                        // Without a merger the raw recognition result is passed
                                        // on, reported as tentative.
                                        result = recognitionResult;
                                        status = MergeConfidenceStatus.MCS_Tentative;
                                    }

                                } else {
                                    // The finally block below still runs; prevImageIdCopy is still
                                    // empty then, so attachDebugInfo writes no MERGED_AFTER line.
                                    continue;
                                }
                            }

                        } finally {
                            if (currentImageId != null) {
                                attachDebugInfo(searchSmallTextEnabled, recognitionResult, prevImageIdCopy, status, result);
                            }
                        }

                        checkIsInterrupted();

                        // A missing result is still reported, with null lines and a not-ready
                        // status, so the callback hears about every processed frame.
                        if (result == null || result.getTextAreas() == null) {
                            postOnProcessed(null, MergeConfidenceStatus.MCS_NotReady, RecognitionManager.RecognitionWarning.NoWarning);
                            continue;
                        }

                        TextLine[] textLines = null;

                        // Without a dictionary there is one line per text area and no
                        // per-character colours; with a dictionary there is one line per
                        // translation segment.
                        if (translationDictionaryName == null) {
                            textLines = new TextLine[result.getTextAreas().size()];
                            int index = 0;
                            for (MocrTextAreaOnPhoto area : result.getTextAreas()) {
                                Point[] quadrangle = new Point[4];
                                for (int i = 0; i < 4; i++) {
                                    Point p = area.getQuadrangleVertex(i);
                                    quadrangle[i] = new Point(p);
                                }
                                textLines[index++] = new TextLine(area.getText(), quadrangle, null);
                            }
                        } else {
                            // The array is sized by first counting segments over all areas.
                            // Example: two areas with three and one segments give four lines.
                            int buffSize = 0;
                            for (MocrTextAreaOnPhoto area : result.getTextAreas()) {
                                buffSize += area.getTranslationSegments().size();
                            }

                            textLines = new TextLine[buffSize];
                            int index = 0;
                            for (MocrTextAreaOnPhoto area : result.getTextAreas()) {
                                for (MocrTranslationSegment seg : area.getTranslationSegments()) {
                                    Point[] quadrangle = new Point[4];
                                    for (int i = 0; i < 4; i++) {
                                        Point p = seg.getQuadrangleVertex(i);
                                        quadrangle[i] = new Point(p.x, p.y);
                                    }

                                    // Each character of the upper-cased translation gets the
                                    // segment's text and background colours.
                                    String translation = seg.getTranslation().toUpperCase();
                                    int fgColor = BGR2ARGB(seg.getTextColor());
                                    int bgColor = BGR2ARGB(seg.getBackgroundColor());
                                    CharInfo[] chars = new CharInfo[translation.length()];
                                    for (int i = 0; i < chars.length; i++) {
                                        chars[i] = new CharInfo(fgColor, bgColor);
                                    }
                                    textLines[index++] = new TextLine(translation, quadrangle, chars);
                                }
                            }
                        }

                        postOnProcessed(textLines, status, callback.Warning);

                    } catch (InterruptedException ignored) {
                        break;
                    } catch (BadLicenseException e) {
                        postOnError(new Engine.LicenseException(e));
                        break;
                    } catch (Exception e) {

                        // Other failures end the loop only when caused by stop(); otherwise they
                        // are reported and the loop tries the next frame.
                        if (thread.isInterrupted()) {
                            break;
                        } else {
                            postOnError(e);
                        }
                    }
                }

            } finally {
                // The manager is closed on every exit, including license errors and interruption.
                if (mocrRecognitionManager != null) {
                    mocrRecognitionManager.close();
                }
            }
        }

        /**
         * isInterrupted() does not clear the flag, so every later check and queue.take() still
         * sees the stop request.
         */
        private void checkIsInterrupted() throws InterruptedException {
            if (thread.isInterrupted()) {
                throw new InterruptedException();
            }
        }

        /**
         * Builds CRLF-terminated lines; when none apply, nothing is sent to the debug log.
         */
        private void attachDebugInfo(boolean searchSmallTextModeEnabled, MocrTextAreasOnPhoto recognitionResult, String prevImageIdCopy, MergeConfidenceStatus status, MocrTextAreasOnPhoto result) {
            StringBuilder sb = new StringBuilder();
            if (searchSmallTextModeEnabled) {
                sb.append("SEARCH_SMALL_TEXT\r\n");
            }
            if (recognitionResult != null) {
                sb.append(String.format("RECOGNIZED_CHECKSUM %s\r\n", checkSum(recognitionResult)));
            }
            // null means there was no earlier merged frame in the series; an empty string means
            // the frame was discarded before merging, so no line is written.
            if (prevImageIdCopy == null) {
                sb.append("MERGED_AFTER NULL\r\n");
            } else if (prevImageIdCopy.length() > 0) {
                sb.append(String.format("MERGED_AFTER %s\r\n", prevImageIdCopy));
            }
            if (status != null) {
                sb.append("MERGED_STATUS ").append(status.name()).append("\r\n");
            }

            if (result != null) {
                sb.append(String.format("MERGED_CHECKSUM %s\r\n", checkSum(result)));
            }

            String s = sb.toString();
            if (s.length() > 0) {
                debugLog.onAttachDebugInfo(currentImageId, s);
            }
        }

        /**
         * Adds every character's code and rectangle edges; int overflow simply wraps. Example: one
         * character 65 with rectangle (1,2,3,4) gives "75".
         */
        private String checkSum(MocrTextAreasOnPhoto recognitionResult) {
            int sum = 0;
            if (recognitionResult != null && recognitionResult.getTextAreas() != null) {
                for (MocrTextAreaOnPhoto a : recognitionResult.getTextAreas()) {
                    for (MocrCharacter c : a.getTextLine().getCharacters()) {
                        sum += c.getUnicode();
                        Rect r = c.getRect();
                        sum += r.left;
                        sum += r.top;
                        sum += r.right;
                        sum += r.bottom;
                    }
                }
            }
            return Integer.toString(sum);
        }

        /**
         * Runs on the calling worker but synchronizes on this target worker. It resets the key
         * state, copies the whole source array into this worker's buffer, and then put() blocks
         * while this worker's slot is still full.
         */
        public void copyBufferToQueue(ByteBuffer buffer, Point[] points, int hash) throws InterruptedException {
            synchronized (this) {
                keyHash = hash;
                keyPoints = points;
                lastPoints = null;
                dX = 0;
                dY = 0;
            }
            System.arraycopy(buffer.array(), 0, Worker.this.buffer.array(), 0, buffer.array().length);
            queue.put(Worker.this.buffer.array());
        }

        /**
         * Four vertices per area in area order, so three areas give twelve points. The indices
         * line up between two snapshots only when the areas and their order are the same.
         */
        private Point[] createSnapshot(MocrTextAreasOnPhoto recognitionResult) {
            Point[] snapshot = new Point[recognitionResult.getTextAreas().size() * 4];
            int index = 0;
            for (MocrTextAreaOnPhoto area : recognitionResult.getTextAreas()) {
                for (int i = 0; i < 4; i++) {
                    snapshot[index++] = new Point(area.getQuadrangleVertex(i));
                }
            }
            return snapshot;
        }

        /**
         * When another worker is waiting for a key frame, the fresh full frame is also copied to
         * it along with the current vertex snapshot and result hash. This worker still gets the
         * resized frame; otherwise it falls back to the plain resized path.
         */
        public NV21Image getNextImage(MocrTextAreasOnPhoto recognitionResult, Nv21Resizer resizer, int scale) throws InterruptedException, ImageLoadingFailedException {
            for (Worker worker : workers) {
                if ((worker.isWaitingKeyFrame) && (worker != this)) {
                    ByteBuffer buffer = getNextBuffer(true);
                    Point[] keyPoints = createSnapshot(recognitionResult);
                    Log.v("FRAME", "KEY " + keyPoints[0].toString());
                    worker.copyBufferToQueue(buffer, keyPoints, recognitionResult.hashCode());
                    return new NV21Image(resizer.resize(buffer), width / scale, height / scale, orientation);
                }
            }

            return getNextImage(resizer, scale);
        }

        /**
         * A result with the same hash as the key only refreshes lastPoints. A different result
         * first folds the shift measured so far into dX and dY, then makes this result the new
         * key.
         */
        public void updateKey(MocrTextAreasOnPhoto recognitionResult) {
            synchronized (this) {
                if ((keyPoints != null) && (recognitionResult.hashCode() == keyHash)) {
                    lastPoints = createSnapshot(recognitionResult);
                    Log.v("FRAME", "UPDATE " + lastPoints[0].toString());
                } else if (keyPoints != null) {
                    calculateKeyFrameTransform();
                    keyPoints = createSnapshot(recognitionResult);
                    keyHash = recognitionResult.hashCode();
                    Log.v("FRAME", "UPDATE (!) " + keyPoints[0].toString());
                }
            }
        }

        /**
         * Average displacement from ref1 to ref2, truncated by integer division. Example:
         * (0,0),(10,0) moving to (3,1),(12,2) sums to (5,3), giving (2,1). Both arrays must have
         * the same length.
         */
        private Point calculateShift(Point[] ref1, Point[] ref2) {
            int dXsum = 0;
            int dYsum = 0;
            for (int i = 0; i < ref1.length; i++) {
                Point p1 = ref1[i];
                Point p2 = ref2[i];
                dXsum += p2.x - p1.x;
                dYsum += p2.y - p1.y;
            }
            return new Point(dXsum / ref1.length, dYsum / ref1.length);
        }

        /**
         * Largest squared distance moved by any single vertex. Example: a move of (3,1) gives 10,
         * while (2,2) gives 8.
         */
        private int calculateMaxSqrShift(Point[] ref1, Point[] ref2) {
            int result = 0;
            for (int i = 0; i < ref1.length; i++) {
                int dx = ref2[i].x - ref1[i].x;
                int dy = ref2[i].y - ref1[i].y;
                int sqrDist = dx * dx + dy * dy;
                if (sqrDist > result) {
                    result = sqrDist;
                }
            }
            return result;
        }

        /**
         * Adds the average key-to-last shift to the running dX and dY, then clears both snapshots
         * so the next key starts fresh.
         */
        private void calculateKeyFrameTransform() {
            Point dp = null;
            synchronized (this) {
                if ((keyPoints != null) && (lastPoints != null)) {
                    if (keyPoints.length > 0) {
                        dp = calculateShift(keyPoints, lastPoints);
                    }

                    Log.v("FRAME CORRECTED", String.format("dx=%d dy=%d", dp.x, dp.y));
                }
                if (dp != null) {
                    dX += dp.x;
                    dY += dp.y;
                }
                keyPoints = null;
                lastPoints = null;
            }
        }

        /**
         * Augmented-reality loop. A full frame is recognized and merged, then later frames are
         * resized and motion-corrected against it. Results are drawn to the surface and posted
         * while this worker holds the token.
         */
        private void findTextTranslationScenario() throws BadLicenseException {
            RecognitionManager mocrRecognitionManager = null;

            // Frames are halved for motion tracking, and overlay coordinates are multiplied back
            // by this factor.
            int scale = 2;
            Nv21Resizer resizer = null;
            int frameIdKey = 1;

            try {

                while (true) {

                    try {

                        if (mocrRecognitionManager == null || BackgroundProcessor.this.invalidateCounter != invalidateCounter) {
                            // The resizer is rebuilt together with the manager, picking up the
                            // current width and height.
                            resizer = new Nv21Resizer(width, height, scale);
                            if (mocrRecognitionManager != null) {
                                mocrRecognitionManager.close();
                            }
                            mocrRecognitionManager = createRecognitionManager();
                            invalidateCounter = BackgroundProcessor.this.invalidateCounter;
                        }

                        NV21Image keyFrame = null;

                        // Drops any frame left from an earlier pass, so recognition starts from a
                        // newly requested one.
                        queue.clear();
                        Log.v("FRAME", "WAIT IMAGE");

                        keyFrame = getNextImage();

                        Log.v("FRAME", "START " + Integer.toString(index));

                        RecognitionCallback callback = new RecognitionCallback();

                        MocrTextAreasOnPhoto recognitionResult = mocrRecognitionManager.findTextOnVideo(keyFrame, false, callback);

                        // A result computed before an invalidate() is dropped before it can reach
                        // the merger.
                        if (BackgroundProcessor.this.invalidateCounter != invalidateCounter) {
                            continue;
                        }

                        FullTextFrameMergerResult mergeResult = null;

                        // The merger is made here as in findText, under the lock invalidate()
                        // takes to close it.
                        synchronized (BackgroundProcessor.this) {
                            if (merger == null) {
                                createMerger();
                            }

                            // Gives each worker disjoint ids. Example: with four workers, worker 2
                            // uses 6, 10, 14 and so on, since index is always below
                            // workers.length.
                            int frameId = frameIdKey++ * workers.length + index;
                            Log.v("FRAMEID>", Integer.toString(frameId));
                            merger.addFrame(recognitionResult, frameId);
                            mergeResult = merger.getResultAsAreasOnPhoto();
                            Log.v("FRAMEID<", Integer.toString(mergeResult.getUserFrameId()));

                            // The merger reports the id of the frame its result belongs to; if
                            // that is not this frame, this worker skips drawing and recognizes
                            // again.
                            if (mergeResult.getUserFrameId() != frameId) {
                                Log.v("FRAME", "SKIP");
                                continue;
                            } else {
                                recognitionResult = mergeResult.getAreasOnPhoto();
                            }
                        }

                        if (recognitionResult != null && recognitionResult.getTextAreas() != null) {

                            mocrRecognitionManager.detectColorsInTextAreas(recognitionResult);
                            // From here on the areas are in the resized frame's coordinates, which
                            // is why overlay points are multiplied by scale below.
                            recognitionResult.scaleTextAreas(1, scale, 0, 0);

                            // The key frame is the worker's full-size buffer, reduced here to
                            // serve as the motion-correction reference.
                            ByteBuffer buffer = resizer.resize(keyFrame.buffer);
                            saveImageBufferNV21(width / scale, height / scale, orientation, areaOfInterest, buffer);
                            NV21Image keyFrameResized = new NV21Image(buffer, width / scale, height / scale, orientation);

                            NV21Image nextFrame = null;
                            boolean arUiShown = false;

                            start:
                            while (true) {

                                // Once another worker has taken the token, this worker stops
                                // drawing and goes back to recognizing. The check is repeated
                                // after the blocking wait, because the token may change meanwhile.
                                if (arUiShown && (token != index)) {
                                    break start;
                                }

                                nextFrame = getNextImage(recognitionResult, resizer, scale);

                                if (arUiShown && (token != index)) {
                                    break start;
                                }

                                // The full-size frame is still in this worker's buffer, since the
                                // resized copy lives in the resizer's own buffer. The next frame
                                // is requested right away.
                                writer.copyFrom(Worker.this.buffer, width, height, true);
                                // Qualified because the local RecognitionCallback named callback
                                // shadows the processor's field here.
                                BackgroundProcessor.this.callback.onRequestLatestFrame(Worker.this.buffer.array());

                                // The snapshot taken before correction is compared afterwards to
                                // measure how far the areas moved.
                                Point[] temp = createSnapshot(recognitionResult);

                                // When correction fails, a not-ready status is posted and the
                                // worker returns to full recognition.
                                if (mocrRecognitionManager.performMotionCorrectionWithContext(nextFrame, keyFrameResized, recognitionResult, false, scale) == false) {
                                    Log.v("FRAME", "CORRECTION FAILED");
                                    postOnProcessed(null, MergeConfidenceStatus.MCS_NotReady, RecognitionManager.RecognitionWarning.NoWarning);
                                    break start;
                                }

                                // If any vertex moved more than 3 pixels in resized coordinates
                                // (squared distance above 9), the current frame becomes the new
                                // reference.
                                if (calculateMaxSqrShift(temp, createSnapshot(recognitionResult)) > 3 * 3) {
                                    mocrRecognitionManager.performMotionCorrectionSetCurrentFrameAsNewReference();
                                }

                                // Only the first correction after recognition receives the key
                                // frame; later calls pass null.
                                keyFrameResized = null;

                                // The first successful frame claims the token, so the newest
                                // worker to show results takes over the overlay from the others.
                                if (arUiShown == false) {
                                    BackgroundProcessor.this.token = index;
                                    arUiShown = true;
                                } else if (token != index) {
                                    break start;
                                }

                                if (BackgroundProcessor.this.invalidateCounter != invalidateCounter) {
                                    break start;
                                }

                                TextLine[] textLines = null;

                                if (translationDictionaryName == null) {
                                    textLines = new TextLine[recognitionResult.getTextAreas().size()];
                                    int index = 0;
                                    for (MocrTextAreaOnPhoto area : recognitionResult.getTextAreas()) {
                                        Point[] quadrangle = new Point[4];
                                        for (int i = 0; i < 4; i++) {
                                            Point p = area.getQuadrangleVertex(i);
                                            // Scaled back to full-frame coordinates. Example:
                                            // (320,180) at scale 2 becomes (640,360).
                                            quadrangle[i] = new Point(p.x * scale, p.y * scale);
                                        }

                                        Collection<MocrCharacter> chars = area.getTextLine().getCharacters();
                                        CharInfo[] charInfo = new CharInfo[chars.size()];
                                        int char_index = 0;
                                        for (MocrCharacter c : chars) {
                                            // Per-character colours come from
                                            // detectColorsInTextAreas above, converted from BGR to
                                            // ARGB.
                                            charInfo[char_index++] = new CharInfo(BGR2ARGB(c.getColor()), BGR2ARGB(c.getBgColor()));
                                        }

                                        textLines[index++] = new TextLine(area.getText(), quadrangle, charInfo);
                                    }
                                } else {
                                    int buffSize = 0;
                                    for (MocrTextAreaOnPhoto area : recognitionResult.getTextAreas()) {
                                        buffSize += area.getTranslationSegments().size();
                                    }

                                    textLines = new TextLine[buffSize];
                                    int index = 0;
                                    for (MocrTextAreaOnPhoto area : recognitionResult.getTextAreas()) {
                                        for (MocrTranslationSegment seg : area.getTranslationSegments()) {
                                            Point[] quadrangle = new Point[4];
                                            for (int i = 0; i < 4; i++) {
                                                Point p = seg.getQuadrangleVertex(i);
                                                quadrangle[i] = new Point(p.x * scale, p.y * scale);
                                            }

                                            // Unlike findText, the translation is used as the
                                            // library returns it, without upper-casing.
                                            String translation = seg.getTranslation();
                                            int fgColor = BGR2ARGB(seg.getTextColor());
                                            int bgColor = BGR2ARGB(seg.getBackgroundColor());
                                            CharInfo[] chars = new CharInfo[translation.length()];
                                            for (int i = 0; i < chars.length; i++) {
                                                chars[i] = new CharInfo(fgColor, bgColor);
                                            }
                                            textLines[index++] = new TextLine(translation, quadrangle, chars);
                                        }
                                    }
                                }

                                // Draws the frame loaded by copyFrom above, then posts the lines
                                // with the merge status of the key frame.
                                writer.copyToSurface();

                                postOnProcessed(textLines, mergeResult != null ? mergeResult.getStatus() : MergeConfidenceStatus.MCS_NotReady, callback.Warning);
                            }

                        } else {
                            postOnProcessed(null, MergeConfidenceStatus.MCS_NotReady, RecognitionManager.RecognitionWarning.NoWarning);
                        }
                    } catch (InterruptedException ignored) {
                        break;
                    } catch (BadLicenseException e) {
                        postOnError(new Engine.LicenseException(e));
                        break;
                    } catch (Exception e) {
                        // Errors here are reported and the loop continues, even when caused by
                        // interruption.
                        postOnError(e);
                    }
                }
            } finally {
                if (mocrRecognitionManager != null) {
                    mocrRecognitionManager.close();
                }
            }
        }

        /**
         * Paces saving to at most one frame per 300 ms. Example: a frame handled in 120 ms is
         * followed by a 180 ms sleep. A null result is posted for each frame.
         */
        public void saveVideoFrames() {
            long delay = 300;
            while (true) {

                try {
                    long timeToSleep = System.currentTimeMillis();
                    getNextImage();
                    postOnProcessed(null, MergeConfidenceStatus.MCS_NotReady, RecognitionManager.RecognitionWarning.NoWarning);

                    timeToSleep = System.currentTimeMillis() - timeToSleep;
                    if (timeToSleep < delay) {
                        Thread.sleep(delay - timeToSleep);
                    }

                } catch (InterruptedException ignored) {
                    break;
                } catch (Exception e) {
                    postOnError(e);
                }
            }
        }

        /**
         * With a surface set, the callback runs directly on the worker thread, in step with the
         * drawing; otherwise it is posted to the handler thread.
         */
        private void postOnProcessed(TextLine[] result, final MergeConfidenceStatus status, RecognitionManager.RecognitionWarning recWarning) {

            if (callback != null) {

                final TextLine[] resultCopy = result;

                Warning w = null;

                // Only SmallTextSize maps to a public warning; every other warning is reported as
                // null.
                if (recWarning != null) {
                    switch (recWarning) {
                        case SmallTextSize:
                            w = Warning.TextTooSmall;
                            break;
                    }
                }

                final Warning warningCopy = w;

                // Maps the status by position, so both enums must keep their constants in the same
                // order.
                final ResultStabilityStatus confidence = ResultStabilityStatus.values()[status.ordinal()];

                if (surface != null) {
                    callback.onFrameProcessed(resultCopy, confidence, warningCopy);
                } else {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onFrameProcessed(resultCopy, confidence, warningCopy);
                        }

                    });
                }
            }
        }

        /**
         * Errors always go through the handler, so the callback's onError runs on the handler
         * thread.
         */
        private void postOnError(final Exception e) {
            if (callback != null) {
                final Exception eCopy = e;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onError(eCopy);
                    }

                });
            }
        }

    }

    /**
     * Shrinks NV21 frames by an integer factor into one reused buffer. The returned buffer is
     * overwritten by the next call.
     */
    private class Nv21Resizer {

        private ScriptIntrinsicResize scriptIntrinsicResize;
        private Allocation yuvAllocation;
        private Allocation resizedYuvAllocation;
        private ByteBuffer buffer;

        @TargetApi(value = Build.VERSION_CODES.KITKAT_WATCH)
        Nv21Resizer(int width, int height, int scale) {
            // At scale 1 no RenderScript objects are made and resize() only copies.
            if (scale > 1) {
                scriptIntrinsicResize = ScriptIntrinsicResize.create(renderScript);

                Type type = new Type.Builder(renderScript, Element.YUV(renderScript))
                        .setX(width)
                        .setY(height)
                        .setYuvFormat(ImageFormat.NV21)
                        .create();

                yuvAllocation = Allocation.createTyped(renderScript, type, Allocation.USAGE_SCRIPT);

                type = new Type.Builder(renderScript, Element.YUV(renderScript))
                        .setX(width / scale)
                        .setY(height / scale)
                        .setYuvFormat(ImageFormat.NV21)
                        .create();

                resizedYuvAllocation = Allocation.createTyped(renderScript, type, Allocation.USAGE_SCRIPT);

                scriptIntrinsicResize.setInput(yuvAllocation);
            }

            // NV21 uses 12 bits per pixel. Example: 1280x720 at scale 2 gives 1382400 / 4 = 345600
            // bytes, which is 640*360*1.5.
            int size = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 / scale / scale;

            buffer = ByteBuffer.allocateDirect(size);
        }

        @TargetApi(value = Build.VERSION_CODES.KITKAT_WATCH)
        ByteBuffer resize(ByteBuffer buffer) {

            if (scriptIntrinsicResize != null) {
                yuvAllocation.copyFrom(buffer.array());
                scriptIntrinsicResize.forEach_bicubic(resizedYuvAllocation);
                resizedYuvAllocation.copyTo(this.buffer.array());
            } else {
                // Copies only as many bytes as the output buffer holds, which is the whole frame
                // at scale 1.
                System.arraycopy(buffer.array(), 0, this.buffer.array(), 0, this.buffer.array().length);
            }

            return this.buffer;
        }
    }

    /**
     * Converts NV21 frames to RGBA and sends them to a Surface. copyFrom loads a frame, and
     * copyToSurface converts and sends it, so copyFrom must come first.
     */
    class Nv21ToSurfaceWriter {

        private ScriptIntrinsicYuvToRGB scriptIntrinsicYuvToRGB;

        private Allocation yuvAllocation;
        private Allocation rgbaAllocation;
        private ByteBuffer buffer;
        private Surface surface;

        @TargetApi(value = Build.VERSION_CODES.KITKAT_WATCH)
        Nv21ToSurfaceWriter(Surface surface, int width, int height) {

            scriptIntrinsicYuvToRGB = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));

            Type type = new Type.Builder(renderScript, Element.YUV(renderScript))
                    .setX(width)
                    .setY(height)
                    .setYuvFormat(ImageFormat.NV21)
                    .create();

            yuvAllocation = Allocation.createTyped(renderScript, type, Allocation.USAGE_SCRIPT);
            type = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                    .setX(width)
                    .setY(height)
                    .create();
            // Output allocation is bound to the surface, so ioSend() pushes each converted frame
            // to it.
            rgbaAllocation = Allocation.createTyped(renderScript, type, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_IO_OUTPUT | Allocation.USAGE_SCRIPT);
            rgbaAllocation.setSurface(surface);
            scriptIntrinsicYuvToRGB.setInput(yuvAllocation);
            this.surface = surface;
        }

        /**
         * Loads the whole array; the size and mirror arguments are not read.
         */
        void copyFrom(ByteBuffer buffer, int width, int height, boolean mirrorVertically) {
            yuvAllocation.copyFrom(buffer.array());
        }

        @TargetApi(value = Build.VERSION_CODES.KITKAT_WATCH)
        void copyToSurface() {
            scriptIntrinsicYuvToRGB.forEach(rgbaAllocation);
            rgbaAllocation.ioSend();
        }

        /**
         * Frees the RenderScript objects; the writer must not be used afterwards.
         */
        void release() {
            rgbaAllocation.destroy();
            yuvAllocation.destroy();
            scriptIntrinsicYuvToRGB.destroy();
        }
    }

    /**
     * Builds a manager from the current languages, vertical-text flag and area of interest,
     * searching for all text areas.
     */
    private RecognitionManager createRecognitionManager() throws BadLicenseException, RuntimeException {
        RecognitionConfiguration recognitionConfiguration = new RecognitionConfiguration();
        recognitionConfiguration.setRecognitionLanguages(languages);
        recognitionConfiguration.setFindMultipleAreasMode(RecognitionConfiguration.FindMultipleAreasMode.FMA_All);
        // Vertical CJK text is prohibited unless enableVerticalTextCJK is set.
        recognitionConfiguration.setProhibitVerticalText(!enableVerticalTextCJK);

        // The area of interest becomes the only custom search region; when it is null, the whole
        // frame is searched.
        if (areaOfInterest != null) {
            ArrayList<Rect> list = new ArrayList<>(1);
            list.add(areaOfInterest);
            MocrImageRegion roi = new MocrImageRegion(list);
            recognitionConfiguration.setFindTextCustomSearchRegion(roi);
        }
        RecognitionManager mocrRecognitionManager = engine.instance().getRecognitionManager(recognitionConfiguration);

        // A null manager is turned into an exception, which the worker loops report through
        // postOnError.
        if (mocrRecognitionManager == null) {
            throw new NullPointerException("Failed to create recognition manager");
        }

        // One recognizer thread per manager, since each worker already runs its own thread.
        mocrRecognitionManager.setRecognizerThreadsCount(1);

        return mocrRecognitionManager;
    }

    /**
     * Frame geometry and area of interest for the current series, set by start() and read by
     * workers; setAreaOfInterest may also change the area mid-series.
     */
    private int width;
    private int height;
    private int orientation;
    private Rect areaOfInterest;
    /**
     * Chooses the worker loop when the next series starts.
     */
    private UsageMode scenario = UsageMode.TextCapture;
    /**
     * Incremented only by invalidate(), under the lock on this processor; workers compare it
     * against their own copies.
     */
    private int invalidateCounter = 0;

    /**
     * Debug id of the frame merged most recently, shared by all text-capture workers and written
     * under the processor lock.
     */
    private String prevImageId;
    /**
     * When non-null, the merger is built with this dictionary and results are reported as
     * translation segments.
     */
    private String translationDictionaryName;

    /**
     * Shared by the resizer and the surface writer; destroyed in finalize().
     */
    private RenderScript renderScript;

    /**
     * When set before start(), the writer draws to it and results are delivered on the worker
     * thread.
     */
    private Surface surface;
    private Nv21ToSurfaceWriter writer;

    boolean enableVerticalTextCJK = true;
    boolean enableFrameMerging = true;

    /**
     * Lock used only by start() and stop(), kept separate from the processor lock that guards the
     * merger.
     */
    private Object externalLock = new Object();

    @Override
    public ExtendedSettings getExtendedSettings() {
        // The processor itself implements the extended settings.
        return this;
    }

    @Override
    public int getProcessingThreadsCount() {
        return numberOfThreads;
    }

    @Override
    public void setProcessingThreadsCount(int threadsCount) {
        // The range check leaves the current count unchanged when the value is rejected.
        if (threadsCount < 0 || threadsCount > 64) {
            throw new IllegalArgumentException("EXPECTED threadsCount >= 0 AND threadsCount <= 64");
        }
        numberOfThreads = threadsCount;
    }

    @Override
    public boolean isFrameMergingEnabled() {
        return enableFrameMerging;
    }

    @Override
    public void setFrameMergingEnabled(boolean value) {
        // Read by text-capture workers on every loop iteration. A merger already made would go on
        // merging, so it is closed.
        enableFrameMerging = value;
        if (!value) invalidate();
    }

    @Override
    public boolean isCJKVerticalTextEnabled() {
        return enableVerticalTextCJK;
    }

    @Override
    public void setCJKVerticalTextEnabled(boolean value) {
        enableVerticalTextCJK = value;
        // The workers' managers are built with this flag.
        invalidate();
    }

}
