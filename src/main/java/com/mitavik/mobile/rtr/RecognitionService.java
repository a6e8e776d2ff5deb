/*
 * Runs live text recognition on camera frames with a pool of worker threads, each owning one
 * direct buffer sized for an NV21 frame. start checks the frame size, orientation and area of
 * interest, then restarts the pool. Each worker registers its buffer's backing array in queuesMap
 * against a one-slot queue. A frame reaches a waiting worker in one of two ways. submitFrame takes
 * a free buffer from buffers, fills it natively from the YUV planes and wakes its owner; otherwise
 * a worker asks onRequestLatestFrame and the caller returns the same array through
 * submitRequestedFrame. Subclasses supply the workers, their doWork loop and doInvalidate, and
 * build recognition managers from settings set through setNamedProperty.
 */
package com.mitavik.mobile.rtr;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.mitavik.mobile.ocr4.FrameMergerResult;
import com.mitavik.mobile.ocr4.IRecognitionLanguage;
import com.mitavik.mobile.ocr4.ImageLoadingFailedException;
import com.mitavik.mobile.ocr4.NV21Image;
import com.mitavik.mobile.ocr4.RecognitionConfiguration;
import com.mitavik.mobile.ocr4.RecognitionContext;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;

abstract class RecognitionService implements IRecognitionService, IRecognitionService.ExtendedSettings {

    /**
     * Largest width and height, inclusive, that start accepts.
     */
    private static final int MAX_SIZE = 32512;

    private Context context;
    private EngineImpl engine;
    /**
     * Arrays hash and compare by identity, so a lookup only succeeds with the exact array instance
     * a worker registered, never with a copy holding the same bytes.
     */
    private ConcurrentHashMap<byte[], BlockingQueue<byte[]>> queuesMap = new ConcurrentHashMap<>();
    /**
     * Pool of buffers whose workers are waiting for a frame; capacity equals the worker count, and
     * submitFrame polls it without blocking.
     */
    private ArrayBlockingQueue<ByteBuffer> buffers;

    protected Handler handler;
    protected Callback callback;
    private DebugLog debugLog;

    protected int width;
    protected int height;
    protected int orientation;
    protected Rect areaOfInterest;

    private Worker[] workers;
    /**
     * Requested thread count, 0 to 64 as enforced by setProcessingThreadsCount;
     * getProcessingThreadsCountInternal turns it into the real worker count together with the
     * internal mode.
     */
    private int numberOfThreads = 0;
    /**
     * Set by start and cleared by stop; setExternalRecognizer restarts the series only while this
     * is true.
     */
    private boolean started = false;

    protected String prevImageId;
    /**
     * Bumped under this object's monitor by invalidate, so subclasses can spot settings or area
     * changes made during processing.
     */
    protected int invalidateCounter = 0;
    /**
     * Bit flags passed to each new recognition configuration; the named property
     * DisableHighResolutionImagesDownsampling toggles bit 16.
     */
    protected int findTextExtendedOptions = 0;

    /**
     * Recreated by every start with one party per worker, so every worker of the current series
     * has to reach it before any passes.
     */
    protected CyclicBarrier waitAllWorkersBarrier;
    /**
     * Serializes the bodies of start and stop; invalidate locks on this object instead, so the two
     * locks do not exclude each other.
     */
    private final Object externalLock = new Object();
    protected int frameId = 0;
    protected boolean shouldUseDaToFindText = false;
    private boolean textOrientationDetectionEnabled = false;

    private RecognitionCoreAPI.RecognitionMode recognitionMode = RecognitionCoreAPI.RecognitionMode.Auto;
    /**
     * Derived from recognitionMode and the engine; recomputed whenever the recognizer setting
     * changes.
     */
    protected RecognitionCoreAPI.RecognitionMode recognitionModeInternal;
    private String externalRecognizerSettings = null;

    RecognitionService(Context context, EngineImpl engine, Callback callback) {
        this.context = context;
        this.engine = engine;
        this.recognitionModeInternal = RecognitionCoreAPI.getInternalRecognitionMode(recognitionMode, engine);
        this.handler = new Handler();
        this.callback = callback;
        // Installs the no-op logger so debugLog is never null.
        setDebugLog(null);
    }

    @Override
    public void setDebugLog(DebugLog debugLog) {
        // The no-op logger's save method returns null, so each worker's currentImageId stays null
        // when no logger is given.
        if (debugLog == null) {
            this.debugLog = new DebugLog() {
                @Override
                public void onBeginSeries() {
                }

                @Override
                public void onEndSeries() {
                }

                @Override
                public String onSaveImageBufferNV21(int width, int height, int orientation, Rect areaOfInterest, byte[] data, int size) {
                    return null;
                }

                @Override
                public void onAttachDebugInfo(String imageId, String debugInfo) {
                }
            };
        } else {
            this.debugLog = debugLog;
        }
    }

    /**
     * Checks the input, normalizes orientation, tears down any running series and starts a new one
     * with fresh buffers, queues and barrier.
     */
    @Override
    public void start(final int width, final int height, int orientation, Rect areaOfInterest) {
        if (width <= 0 || width > MAX_SIZE) {
            throw new IllegalArgumentException("Illegal width");
        }
        if (height <= 0 || height > MAX_SIZE) {
            throw new IllegalArgumentException("Illegal height");
        }
        // Negative multiples such as -90 pass this check and are folded into range on the next
        // line.
        if (orientation % 90 != 0) {
            throw new IllegalArgumentException("The orientation of the video frame should be a multiple of 90.");
        }
        // Maps any multiple of 90 into 0..270, e.g. -90 gives -90 % 360 = -90, then 270 % 360 =
        // 270; 450 gives 90, then 450 % 360 = 90.
        orientation = ((360 + (orientation % 360)) % 360);
        synchronized (externalLock) {
            // stop also locks externalLock, which is reentrant here, so calling start on a running
            // service first interrupts and joins the old workers.
            stop();
            started = true;
            // A denied permission is only reported, asynchronously on the handler; startup still
            // goes on.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new SecurityException("MITAVIK RTR SDK requires INTERNET permission with the current license. See documentation for details"));
                    }
                });
            }
            // copy external param
            copyAreaOfInterest(areaOfInterest, width, height, orientation);
            // The area was already checked against the new size and orientation passed in, since
            // these fields still hold the previous series' values.
            this.width = width;
            this.height = height;
            this.orientation = orientation;
            // recreate workers
            doBeforeStart();
            debugLog.onBeginSeries();
            // Cleared before workers exist because each worker registers its own buffer from its
            // thread once it runs.
            queuesMap.clear();
            frameId = 0;
            // Each Worker constructor starts its thread at once, so run can begin before this loop
            // ends; it reads width and height, which are already set above.
            this.workers = new Worker[getProcessingThreadsCountInternal()];
            // Sized to the worker count so each worker can park its one buffer without the offer
            // failing.
            this.buffers = new ArrayBlockingQueue<>(workers.length);
            this.waitAllWorkersBarrier = new CyclicBarrier(workers.length);
            for (int i = 0; i < workers.length; i++) {
                workers[i] = doCreateWorker(i);
            }
        }
    }

    private int getProcessingThreadsCountInternal() {
        return RecognitionCoreAPI.getProcessingThreadsCountInternal(recognitionModeInternal, numberOfThreads);
    }

    /**
     * A worker calling stop would join its own thread and wait forever, so the call is handed to
     * the handler and this one returns.
     */
    @Override
    public void stop() {
        if (workers != null) {
            for (final Worker worker : workers) {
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
        // Cleared before taking the lock, so a concurrent setExternalRecognizer sees the series as
        // stopped.
        started = false;
        synchronized (externalLock) {
            if (workers != null) {
                for (Worker worker : workers) {
                    // Interrupting first wakes workers blocked in queue.take or in the barrier, so
                    // the joins below can finish.
                    worker.interrupt();
                }
                for (Worker worker : workers) {
                    try {
                        worker.join();
                    } catch (InterruptedException e) {
                        // ignored
                    }
                }
                // Drops every pending handler post, including worker errors and the permission
                // error, so callbacks from the stopped series are not delivered later.
                handler.removeCallbacksAndMessages(null);
                doOnStop();
                // With the map empty, getNextBuffer throws InterruptedException and submitted
                // frames find no queue and are dropped.
                queuesMap.clear();
                workers = null;
                debugLog.onEndSeries();
            }
            // Reset even when no workers were running.
            frameId = 0;
        }
    }

    protected void doBeforeStart() {
        this.prevImageId = null;
    }

    protected void doOnStop() {
    }

    protected abstract Worker doCreateWorker(int workerNumber);

    protected EngineImpl getEngine() {
        return engine;
    }

    @Override
    public void setAreaOfInterest(Rect areaOfInterest) {
        // Validation uses the current size and orientation; before the first start they are 0, so
        // any non-null rectangle throws, because right > left >= 0 makes right exceed width 0.
        Rect oldAreaOfInterest = this.areaOfInterest;
        copyAreaOfInterest(areaOfInterest, width, height, orientation);
        // Only a real change invalidates, and invalidate does nothing while no workers exist.
        if (!Objects.equals(oldAreaOfInterest, this.areaOfInterest)) {
            invalidate();
        }
    }

    protected void copyAreaOfInterest(Rect areaOfInterest, int _width, int _height, int _orientation) {
        if (areaOfInterest != null) {
            int width = _width;
            int height = _height;
            // At 90 or 270 degrees the bounds swap, e.g. a 640x480 frame at 90 allows right up to
            // 480 and bottom up to 640.
            if (_orientation % 180 == 90) {
                width = _height;
                height = _width;
            }
            if (0 > areaOfInterest.left || areaOfInterest.left >= areaOfInterest.right || areaOfInterest.right > width ||
                    0 > areaOfInterest.top || areaOfInterest.top >= areaOfInterest.bottom || areaOfInterest.bottom > height) {
                throw new IllegalArgumentException("Illegal area of interest");
            }
            // Copied so later changes to the caller's Rect do not affect the stored area.
            this.areaOfInterest = new Rect(areaOfInterest);
        } else {
            this.areaOfInterest = null;
        }
    }

    void invalidate() {
        if (workers != null) {
            synchronized (this) {
                invalidateCounter++;
                doInvalidate();
            }
        }
    }

    protected abstract void doInvalidate();

    /**
     * Owns one thread, one frame buffer and a one-slot queue; the queue receives the buffer's own
     * array as a signal that the buffer holds a new frame.
     */
    protected abstract class Worker implements Runnable {

        private final Thread thread;
        protected final int index;
        private ByteBuffer buffer;
        private BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(1);
        protected String currentImageId;

        public Worker(int workerNumber) {
            this.index = workerNumber;
            this.thread = new Thread(this);
            this.thread.start();
        }

        public void interrupt() {
            this.thread.interrupt();
        }

        public void join() throws InterruptedException {
            this.thread.join();
        }

        /**
         * Thread.sleep pauses the calling thread, which is this worker's only when called from
         * doWork.
         */
        public void sleep(long timeMillis) throws InterruptedException {
            Thread.sleep(timeMillis);
        }

        public boolean isCurrentThread() {
            return thread == Thread.currentThread();
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Allocated on the worker thread with the size current when the thread starts.
            this.buffer = allocateNewImageBuffer(width, height);
            // Registration makes the buffer reachable by submitFrame and submitRequestedFrame;
            // before it, frames for this worker are rejected.
            queuesMap.put(buffer.array(), queue);
            try {
                doWork();
            } catch (Exception e) {
                // When stop runs on the handler's thread, an InterruptedException raised by its
                // interrupt is posted here but cannot run before stop's removeCallbacksAndMessages
                // discards it.
                postOnError(e);
            }
        }

        protected abstract void doWork() throws Exception;

        /**
         * Keeps the last warning reported by the manager and returns the thread's interrupt flag
         * on each progress call, so an interrupt from stop reaches the manager.
         */
        class RecognitionCallback implements RecognitionManager.RecognitionCallback {

            public RecognitionManager.RecognitionWarning Warning;

            @Override
            public boolean onRecognitionProgress(int percentage, RecognitionManager.RecognitionWarning warning) {
                this.Warning = warning;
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
         * Get next buffer with new photo.
         *
         * @param blockOnWaiting if true and no frame is queued yet, the latest frame is requested from the callback
         */
        protected ByteBuffer getNextBuffer(boolean blockOnWaiting) throws InterruptedException {
            // A null queue means stop has cleared the map, which ends the worker through
            // InterruptedException.
            BlockingQueue<byte[]> queue = queuesMap.get(buffer.array());
            if (queue != null) {
                if (blockOnWaiting && queue.isEmpty()) {
                    // Asks the callback for a frame only when none is queued yet; the caller must
                    // fill this same array and hand it back via submitRequestedFrame.
                    callback.onRequestLatestFrame(buffer.array());
                }
                // Parking the buffer lets submitFrame fill it; take then blocks until either
                // delivery path places the array in the queue.
                buffers.offer(buffer);
                queue.take();
                return buffer;
            } else {
                throw new InterruptedException();
            }
        }

        /**
         * Allocate new buffer for an NV21 image.
         *
         * @param width  width of image.
         * @param height height of image.
         * @return allocated buffer.
         */
        protected ByteBuffer allocateNewImageBuffer(int width, int height) {
            // One interleaved chroma pair per 2x2 block, rounded up for odd sizes: 640x480 gives
            // 307200 + 2 * 76800 = 460800 bytes, and 641x481 gives 308321 + 2 * 77361 = 463043.
            int uvSize = ((width + 1) / 2) * ((height + 1) / 2);
            int bufferSize = width * height + 2 * uvSize;
            return ByteBuffer.allocateDirect(bufferSize);
        }

        protected void saveImageBufferNV21(int width, int height, int orientation, Rect areaOfInterest, ByteBuffer imageBuffer) {
            // Stores the id the logger returns so attachDebugInfo can attach notes to the same
            // image.
            currentImageId = debugLog.onSaveImageBufferNV21(width, height, orientation, areaOfInterest, imageBuffer.array(), imageBuffer.capacity());
        }

        protected NV21Image getNextImage() throws InterruptedException, ImageLoadingFailedException {
            // Blocks until a frame arrives, asking the callback for one if none is queued.
            ByteBuffer imageBuffer = getNextBuffer(true);
            saveImageBufferNV21(width, height, orientation, areaOfInterest, imageBuffer);
            return new NV21Image(imageBuffer, width, height, orientation);
        }

        protected void checkIsInterrupted() throws InterruptedException {
            if (isInterrupted()) {
                throw new InterruptedException();
            }
        }

        protected boolean isInterrupted() {
            return thread.isInterrupted();
        }

        /**
         * Attach information about processing to photo debug capture (if exists)
         *
         * @param isSearchSmallTextModeEnabled search small text mode enabled or not
         * @param frame                        input frame
         * @param previousImageId              id of previous image
         * @param mergeConfidenceStatus        confidence merge status
         * @param mergedFrame                  merge result
         */
        protected void attachDebugInfo(boolean isSearchSmallTextModeEnabled, MocrTextAreasOnPhoto frame, String previousImageId, FrameMergerResult.MergeConfidenceStatus mergeConfidenceStatus, MocrTextAreasOnPhoto mergedFrame) {
            // Builds CRLF-terminated lines; a null previousImageId writes MERGED_AFTER NULL, while
            // an empty one writes nothing.
            StringBuilder log = new StringBuilder();
            if (isSearchSmallTextModeEnabled) {
                log.append("SEARCH_SMALL_TEXT\r\n");
            }
            if (frame != null) {
                log.append(String.format("RECOGNIZED_CHECKSUM %s\r\n", checkSum(frame)));
            }
            if (previousImageId == null) {
                log.append("MERGED_AFTER NULL\r\n");
            } else if (previousImageId.length() > 0) {
                log.append(String.format("MERGED_AFTER %s\r\n", previousImageId));
            }
            if (mergeConfidenceStatus != null) {
                log.append("MERGED_STATUS ").append(mergeConfidenceStatus.name()).append("\r\n");
            }
            if (mergedFrame != null) {
                log.append(String.format("MERGED_CHECKSUM %s\r\n", checkSum(mergedFrame)));
            }
            String txt = log.toString();
            // Nothing is attached when no line was produced.
            if (txt.length() > 0) {
                debugLog.onAttachDebugInfo(currentImageId, txt);
            }
        }

        private String checkSum(MocrTextAreasOnPhoto frame) {
            // Order-independent int sum that wraps on overflow, e.g. one character with code 65
            // and rect (1, 2, 3, 4) gives 75; a null frame gives "0".
            int sum = 0;
            if (frame != null) {
                for (MocrTextAreaOnPhoto area : frame.getTextAreas()) {
                    for (MocrTextLine line : area.getTextLines()) {
                        for (MocrCharacter c : line.getCharacters()) {
                            sum += c.getUnicode();
                            Rect r = c.getRect();
                            sum += r.left;
                            sum += r.top;
                            sum += r.right;
                            sum += r.bottom;
                        }
                    }
                }
            }
            return Integer.toString(sum);
        }

        protected void postOnError(final Exception error) {
            // Errors are dropped silently when no callback was set, and otherwise delivered on the
            // handler's thread.
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                       callback.onError(error);
                    }
                });
            }
        }
    }

    /**
     * Builds a configuration from the arguments and current settings, gets a manager from the
     * engine, applies any external recognizer and limits the manager to one recognizer thread.
     */
    protected RecognitionManager createRecognitionManager(
            Set<RecognitionLanguage> recognitionLanguages, String userPatternsName, Collection<IRecognitionLanguage> userLanguages,
            boolean isVerticalTextRecognitionEnabled, int verticalEuropeanRotation, int findTextExtendedOptions, Set<TextCapture.TextType> textTypes)
            throws Engine.LicenseException, RuntimeException {
        RecognitionConfiguration recognitionConfiguration = createRecognitionConfiguration(
                recognitionLanguages, userPatternsName, userLanguages, isVerticalTextRecognitionEnabled, verticalEuropeanRotation, findTextExtendedOptions, textTypes);

        RecognitionManager recognitionManager = getEngine().instance().getRecognitionManager(recognitionConfiguration);
        if (recognitionManager == null) {
            // A null manager from the engine becomes a NullPointerException with a message,
            // surfacing in the caller's flow.
            throw new NullPointerException("Failed to create recognition manager");
        }

        String externalRecognizer = getExternalRecognizer();
        if (externalRecognizer != null) {
            recognitionManager.setExternalRecognizer(externalRecognizer);
        }
        recognitionManager.setRecognizerThreadsCount(1);

        return recognitionManager;
    }

    protected RecognitionManager createRecognitionManager(
            Set<RecognitionLanguage> recognitionLanguages, String userPatternsName, Collection<IRecognitionLanguage> userLanguages,
            boolean isVerticalTextRecognitionEnabled, int verticalEuropeanRotation, int findTextExtendedOptions)
            throws Engine.LicenseException, RuntimeException {
        // Recognizes normal text only.
        return createRecognitionManager(recognitionLanguages, userPatternsName, userLanguages, isVerticalTextRecognitionEnabled,
                verticalEuropeanRotation, findTextExtendedOptions, EnumSet.of(TextCapture.TextType.Normal));
    }

    /**
     * An explicit recognizer setting wins; otherwise only RecPageCompact mode supplies a fixed
     * name, and null leaves the manager's recognizer unchanged.
     */
    private String getExternalRecognizer() {
        if(externalRecognizerSettings != null){
            return externalRecognizerSettings;
        }
        if (recognitionModeInternal == RecognitionCoreAPI.RecognitionMode.RecPageCompact) {
            return "RecPage_";
        }
        return null;
    }

    private RecognitionConfiguration createRecognitionConfiguration(
            Set<RecognitionLanguage> recognitionLanguages, String userPatternsName, Collection<IRecognitionLanguage> userLanguages,
            boolean isVerticalTextRecognitionEnabled, int verticalEuropeanRotation, int findTextExtendedOptions, Set<TextCapture.TextType> textTypes) {

        RecognitionConfiguration recognitionConfiguration = new RecognitionConfiguration();
        // User languages and patterns come as a pair and replace the built-in languages with an
        // empty set.
        if (userLanguages == null && userPatternsName == null) {
            recognitionConfiguration.setRecognitionLanguages(recognitionLanguages);
        } else if (userLanguages != null && userPatternsName != null) {
            recognitionConfiguration.setRecognitionLanguages(new HashSet<RecognitionLanguage>());
            recognitionConfiguration.setUserRecognitionLanguages(userPatternsName, userLanguages);
        } else {
            throw new IllegalArgumentException("Arguments 'userLanguages' and 'userPatternsName' must be both null or both not null");
        }
        // Document-analysis text finding, forced on in RecPageCompact mode, sets image resolution
        // to 0 and turns off barcode search.
        if (isShouldUseDaToFindText()) {
            recognitionConfiguration.setImageResolution(0);

            // disable barcode search
            recognitionConfiguration.setBarcodeTypes(0);
        }

        recognitionConfiguration.setTextTypes(textTypes);
        recognitionConfiguration.setFindMultipleAreasMode(RecognitionConfiguration.FindMultipleAreasMode.FMA_All);
        recognitionConfiguration.setProhibitVerticalText(!isVerticalTextRecognitionEnabled);
        recognitionConfiguration.setVerticalEuropeanRotation(verticalEuropeanRotation);
        recognitionConfiguration.setFindTextExtendedOptions(findTextExtendedOptions);
        // Read from the current field, so managers built after setAreaOfInterest pick up the new
        // region.
        if (areaOfInterest != null) {
            MocrImageRegion region = RecognitionContext.getRegionFromAreaOfInterest(areaOfInterest);
            recognitionConfiguration.setFindTextCustomSearchRegion(region);
        }
        // Starts from the new configuration's default options and only adds the orientation bit,
        // so turning detection off needs no clearing.
        int imageProcessingOptions = recognitionConfiguration.getImageProcessingOptions();
        if (textOrientationDetectionEnabled) {
            imageProcessingOptions |= RecognitionConfiguration.ImageProcessingOptions.DETECT_PAGE_ORIENTATION;
        }
        recognitionConfiguration.setImageProcessingOptions(imageProcessingOptions);
        return recognitionConfiguration;
    }

    @Override
    public ExtendedSettings getExtendedSettings() {
        // The same object serves both the service and its extended settings.
        return this;
    }

    @Override
    public int getProcessingThreadsCount() {
        return numberOfThreads;
    }

    @Override
    public void setProcessingThreadsCount(int threadsCount) {
        // Takes effect at the next start, where the value sizes the worker pool.
        if (threadsCount < 0 || threadsCount > 64) {
            throw new IllegalArgumentException("EXPECTED threadsCount >= 0 AND threadsCount <= 64");
        }
        numberOfThreads = threadsCount;
    }

    @Override
    public void setNamedProperty(String name, Object value) {
        if (name == null) {
            throw new IllegalArgumentException("Argument 'name' is null");
        }
        // Only Recognizer invalidates or restarts; the other properties apply to managers created
        // afterward.
        switch (name) {
            case "DisableHighResolutionImagesDownsampling":
                setFindTextExtendedOptionFlag(value, 16);
                break;
            case "UseDocumentAnalysisToFindText":
                setShouldUseDaToFindText(value);
                break;
            case "TextOrientationDetectionEnabled":
                setTextOrientationDetectionEnabled(value);
                break;
            case "Recognizer":
                setRecognizer(value);
                break;
            default:
                throw new IllegalArgumentException("Unknown property name");
        }
    }

    private void setRecognizer(Object value) {
        if (value == null) {
            // Clearing an unset recognizer is a no-op, which avoids a needless invalidate and
            // restart. A "RecPage4_..." recognizer is stored as null, so its mode tells that it
            // was set.
            if (externalRecognizerSettings != null || recognitionMode != RecognitionCoreAPI.RecognitionMode.Auto) {
                setExternalRecognizer(null);
                invalidate();
            }
        } else if (!(value instanceof String)) {
            // Non-string values are rejected; an equal string is a no-op, avoiding a needless
            // restart.
            throw new IllegalArgumentException("'Value' argument should be string for 'Recognizer' property");

        } else if (!value.equals(externalRecognizerSettings)) {
            setExternalRecognizer((String) value);
            invalidate();
        }
    }

    private void setExternalRecognizer(String externalRecognizer) {
        // Mode comes from the unfiltered value and the internal mode from that mode, so these
        // three assignments must stay in this order.
        this.externalRecognizerSettings = RecognitionCoreAPI.filterExternalRecognizer(externalRecognizer);
        this.recognitionMode = RecognitionCoreAPI.getRecognitionModeFromExternalRecognizer(externalRecognizer);
        this.recognitionModeInternal = RecognitionCoreAPI.getInternalRecognitionMode(recognitionMode, engine);
        if (started) {
            // Restarts with the current geometry so new workers build managers with the new
            // recognizer.
            start(width, height, orientation, areaOfInterest);
        }
    }

    /**
     * OR sets the flag; XOR runs only when the bit is already set, so it can only clear it, e.g.
     * options 17 with flag 16 and false gives 1, while options 1 stays 1.
     */
    private void setFindTextExtendedOptionFlag(Object value, int flag) {
        if (value instanceof Boolean) {
            if ((Boolean) value) {
                findTextExtendedOptions |= flag;
            } else if ((findTextExtendedOptions & flag) != 0) {
                findTextExtendedOptions ^= flag;
            }
        } else {
            throw new IllegalArgumentException("Expected Boolean value");
        }
    }

    private void setShouldUseDaToFindText(Object value) {
        shouldUseDaToFindText = castToBoolean(value);
    }

    protected boolean isShouldUseDaToFindText() {
        // RecPageCompact forces document analysis regardless of the property.
        if (recognitionModeInternal == RecognitionCoreAPI.RecognitionMode.RecPageCompact) {
            return true;
        }
        return shouldUseDaToFindText;
    }

    private void setTextOrientationDetectionEnabled(Object value) {
        textOrientationDetectionEnabled = castToBoolean(value);
    }

    /**
     * Only a Boolean passes; null or any other type throws.
     */
    private boolean castToBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw new IllegalArgumentException("Expected Boolean value");
    }

    /**
     * Native copy of the three YUV planes into the worker's buffer; count is the pixel count of
     * the source image.
     */
    private native void nativeFillBufferFromYUV(ByteBuffer input, ByteBuffer srcY, ByteBuffer srcU, ByteBuffer srcV, int count);

    /**
     * Hands back a buffer, previously provided in the 'onRequestLatestFrame' call, filled with frame data.
     *
     * @param data - the same byte array that was passed to 'onRequestLatestFrame'.
     */
    @Override
    public void submitRequestedFrame(byte[] data) {
        // Frames submitted while no series is running are ignored.
        if (workers != null) {
            BlockingQueue<byte[]> bytes = queuesMap.get(data);
            if (bytes != null) {
                // The one-slot queue rejects the offer if a signal is already pending, so a second
                // delivery before the worker takes the first is dropped.
                bytes.offer(data);
            } else {
                Log.w("RecognitionService", "You must fill in and pass to the 'submitRequestedFrame' the same buffer, which was provided in the 'onRequestLatestFrame' call");
            }
        }
    }

    /**
     * Image provided by camera in YUV_420_888 format.
     *
     * @param image - camera Image instance.
     */
    @Override
    public void submitFrame(Image image) {
        if (workers != null) {
            // Unlike worker errors, a wrong format is reported synchronously on the calling
            // thread.
            if (image.getFormat() != ImageFormat.YUV_420_888) {
                callback.onError(new IllegalArgumentException("Only YUV420_888 image is supported"));
                return;
            }
            // Non-blocking: when no worker is waiting, the frame is dropped.
            ByteBuffer buffer = buffers.poll();
            if (buffer != null) {
                ByteBuffer bufferY = image.getPlanes()[0].getBuffer();
                ByteBuffer bufferU = image.getPlanes()[1].getBuffer();
                ByteBuffer bufferV = image.getPlanes()[2].getBuffer();
                // fill directly to buffer
                nativeFillBufferFromYUV(buffer, bufferY, bufferU, bufferV, image.getWidth() * image.getHeight());
                // Wakes the worker that owns the buffer just filled, unless stop() has cleared the
                // map since the check above.
                BlockingQueue<byte[]> bytes = queuesMap.get(buffer.array());
                if (bytes != null) bytes.offer(buffer.array());

            }
        }
    }

}
