/*
 * Runs a pull-based id capture loop on a worker thread. start checks the frame size and
 * orientation, allocates a direct YUV420 buffer and launches a RecognitionTask. The worker asks
 * the callback to fill that buffer through onRequestLatestFrame, blocks on a CountDownLatch that
 * submitRequestedFrame releases, and then hands the buffer to an IdCaptureSession. Results and
 * errors from the worker are posted back through the Handler made in the constructor. stop
 * interrupts and joins the worker, and the native engine loaded in the constructor is freed in
 * finalize.
 */
package com.mitavik.mobile.rtr.idcapture;

import android.content.Context;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.util.Log;

import com.mitavik.mobile.ocr4.Engine;
import com.mitavik.mobile.rtr.DataCapture;
import com.mitavik.mobile.rtr.IDataCaptureProfileBuilder;
import com.mitavik.mobile.rtr.IDataCaptureService;
import com.mitavik.mobile.rtr.IRecognitionService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * IdCaptureService is a helper object to use the 'Id Capture' scenario.<br/>
 * This object stores the {@link IDataCaptureService.Callback} object and marshals the callback methods to the
 * thread that created the service.
 */
public final class IdCaptureService implements IDataCaptureService{
    /**
     * Caps width and height so the buffer size cannot overflow an int: at 10000 x 10000 it is
     * 100,000,000 + 2 * 5000 * 5000 = 150,000,000 bytes.
     */
    private final static int MAX_SIZE = 10000;

    private RecognitionTask task;
    private Context context;
    private String profile;
    private Callback callback;
    private Handler handler;
    private IRecognitionService.DebugLog debugLog;
    private ByteBuffer buffer;
    /**
     * The worker replaces this with a fresh latch for each frame, and submitRequestedFrame counts
     * it down, both while holding this service's monitor.
     */
    private CountDownLatch frameLatch;


    /**
     * Creates a new IdCaptureService
     *
     * @param context  the Android Context (activity or service).
     * @param engine a reference to a {@link Engine} object.
     * @param profileName The profile.
     * @param callback the callback to report events.
     *
     * @throws IllegalArgumentException in case the given profile does not exist.
     */
    public IdCaptureService(Context context, Engine engine,
                            String profileName, Callback callback) {
        // The profile name is checked natively before any bundle is loaded, so an unknown name
        // throws here instead of reaching the IOException path.
        if (!nativeCheckValidSchemeName(profileName))
            throw new IllegalArgumentException("Unknown profile name");

        this.ocrEngine = engine;
        // If loading fails, the error goes to the callback parameter and engine stays null, so a
        // later start runs a worker that returns at once.
        try {
            this.engine = IdCaptureSession.getEngine(context, engine, profileName);
        } catch (IOException e) {
            callback.onError(e);
        }
        this.context = context;
        this.profile = profileName;
        this.callback = callback;
        // The no-argument Handler binds to the Looper of the constructing thread, which must have
        // one, and posted results and errors run there.
        handler = new Handler();
    }


    /**
     * Loads the schemes through a temporary engine and turns an IOException into an unchecked
     * IllegalStateException.
     */
    public static DataCapture.DataScheme[] getDataSchemesForProfile(String profileName, Context context, Engine engine){
        try {
            return IdCaptureSession.getSchemes(profileName, context, engine);
        } catch (IOException e) {
           throw new IllegalStateException("Cannot load schemes");
        }
    }


    @Override
    public void start(int width, int height, int orientation, Rect areaOfInterest) {
        if (width <= 0 || width > MAX_SIZE)
            throw new IllegalArgumentException("Illegal width");

        if (height <= 0 || height > MAX_SIZE)
            throw new IllegalArgumentException("Illegal height");

        if (orientation % 90 != 0) {
            throw new IllegalArgumentException(
                    "The orientation of the video frame should be a multiple of 90.");
        }
        // Maps any multiple of 90 into 0, 90, 180 or 270. For example, -90 gives (360 + -90) % 360
        // = 270, and 450 gives (360 + 90) % 360 = 90.
        orientation = (360 + orientation % 360) % 360;

        task = new RecognitionTask(profile, context, width, height, orientation, areaOfInterest);

        // Full-size luma plus two chroma planes at half resolution, rounded up. For 641 x 481 this
        // gives 308,321 + 2 * 321 * 241 = 463,043 bytes.
        int bufferSize = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2); //size for YUV420
        buffer = ByteBuffer.allocateDirect(bufferSize);

        if (debugLog != null){
            debugLog.onBeginSeries();
        }

        // A second start replaces task and buffer, and publishResult then drops results that come
        // from the replaced task.
        task.execute();
    }

    @Override
    public void submitRequestedFrame(byte[] buffer) {
        // The array must be the very one handed out by onRequestLatestFrame. Only identity is
        // compared, not contents, and any other array is logged and ignored.
        if (this.buffer == null || buffer != this.buffer.array()){
            Log.w("RecognitionService", "You must fill in and pass to the 'submitRequestedFrame' the same buffer, " +
                    "which was provided in the 'onRequestLatestFrame' call");
            return;
        }
        synchronized (this){
            frameLatch.countDown();
        }
    }


    @Override
    public void submitFrame(Image image) {
        // Frames are accepted only in pull mode, through submitRequestedFrame.
        throw new IllegalArgumentException("Not supported");
    }

    @Override
    public void stop() {
        // Blocks the caller until the worker has left run and freed its session. The interrupt
        // wakes a worker that is waiting on the latch.
        if (task != null) {
            task.cancel();
            task.join();
            if (debugLog != null)
                debugLog.onEndSeries();
        }
    }

    @Override
    public void setAreaOfInterest(Rect rect) {
        if (task != null) {
            task.setAreaOfInterest(rect);
        }
    }

    @Override
    public void setDebugLog(IRecognitionService.DebugLog debugLog) {
        this.debugLog = debugLog;
    }

    @Override
    public ExtendedSettings getExtendedSettings() {
        return null;
    }

    @Override
    public IDataCaptureProfileBuilder configureDataCaptureProfile() {
        throw new UnsupportedOperationException("The profile is already configured");
    }

    public static boolean isIdCaptureScheme(String scheme, Engine ocrEngine) {
        return nativeIsIdCaptureScheme(scheme, ocrEngine);
    }

    private static native boolean nativeCheckValidSchemeName(String schemeId);

    private static native boolean nativeIsIdCaptureScheme(String scheme, Engine engine);



    private final Engine ocrEngine;
    private IdCaptureSession.IdCaptureEngine engine;


    private static boolean isNativeLibLoaded = false;



    @Override
    protected void finalize() throws Throwable {
        // engine is null when loading failed in the constructor.
        if(engine != null){
            engine.free();
        }
        super.finalize();
    }


    /**
     * Holds the geometry of one start call. Its run executes on the thread created by execute.
     */
    private class RecognitionTask implements Runnable {
        private String profile;
        private Context context;
        private int width;
        private int height;
        private int orientation;
        private Rect areaOfInterest;
        private IdCaptureSession session;

        private Thread thread;

        public RecognitionTask(String profile, Context context, int width, int height, int orientation, Rect areaOfInterest){
            this.profile = profile;
            this.context = context;
            this.width = width;
            this.height = height;
            this.orientation = orientation;
            this.areaOfInterest = areaOfInterest;
        }

        @Override
        public void run() {
            if(engine == null){
                // Loading the engine failed in the constructor
                return;
            }

            try{
                try {
                    session = new IdCaptureSession(profile, engine, width, height, orientation);
                    session.setAreaOfInterest(areaOfInterest);
                    // An interrupt during await throws InterruptedException and ends the loop. The
                    // flag check here catches an interrupt that arrives between frames.
                    while (!thread.isInterrupted()) {
                        synchronized (IdCaptureService.this){
                            // A new one-count latch for each frame lets one submitRequestedFrame
                            // release exactly one wait.
                            IdCaptureService.this.frameLatch = new CountDownLatch(1);
                        }
                        // Called directly on the worker thread, not through the handler.
                        callback.onRequestLatestFrame(buffer.array());
                        frameLatch.await();
                        try {
                            if (debugLog != null) {
                                String frameId = debugLog.onSaveImageBufferNV21(width, height, orientation, areaOfInterest,
                                        IdCaptureService.this.buffer.array(), IdCaptureService.this.buffer.array().length);

                                if (frameId != null){
                                    debugLog.onAttachDebugInfo(frameId, "");
                                }
                            }

                            // Errors from a single frame are reported and the loop goes on to the
                            // next frame. Errors from creating the session reach the outer catch
                            // and end the run.
                            DataCaptureResults result = session.processYUVFrame(buffer);
                            publishResult(result);
                        } catch (Exception e) {
                            publishException(e);
                        }
                    }
                } catch (InterruptedException ignored){
                    // Interrupted by stop()
                }
            } catch (Exception e){
                publishException(e);
            }
            finally {
                // session is null when the IdCaptureSession constructor threw.
                if (session != null) {
                    session.free();
                }
            }
        }

        public void cancel(){
            if (thread != null) {
                thread.interrupt();
            }
        }

        public void execute(){
            thread =  new Thread(this);
            thread.start();
        }


        public void join(){
            if (thread != null){
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // An interrupt while waiting for the worker is reported to the callback, and
                    // the worker may still be running.
                    callback.onError(e);
                }
            }
        }


        void publishException(final Exception e) {
            // Posting delivers the error on the service's creating thread, not on the worker.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
        }


        void publishResult(final DataCaptureResults result){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (task == RecognitionTask.this){ // results of a replaced task are dropped
                        callback.onFrameProcessed(result.scheme, result.fields, result.stability, result.warning);
                    }
                }
            });
        }

        /**
         * The session checks the rect against the frame size, and a rect out of range throws
         * IllegalArgumentException. Before the worker has made the session, the rect is kept for
         * it.
         */
        void setAreaOfInterest(Rect areaOfInterest) {
            this.areaOfInterest = areaOfInterest;
            if (session != null) session.setAreaOfInterest(areaOfInterest);
        }
    }
}
