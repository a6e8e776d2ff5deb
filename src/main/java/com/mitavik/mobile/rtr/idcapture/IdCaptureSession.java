package com.mitavik.mobile.rtr.idcapture;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;

import com.mitavik.mobile.ocr4.Engine;
import com.mitavik.mobile.ocr4.SizedInputStream;
import com.mitavik.mobile.rtr.DataCapture;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

final class IdCaptureSession extends NativeObject {

    /**
     * Volatile because setAreaOfInterest writes it from the caller's thread while processYUVFrame
     * reads it on the worker thread.
     */
    private volatile Rect areaOfInterest;

    private int width;
    private int height;
    private int orientation;
    private Map<String, DataCapture.DataScheme> supportedSchemesWithFields;

    /**
     * Creates an id capture session.
     *
     * @param profileName The id capture profile.
     * @param engine The id capture engine.
     * @param width The width of frames which will be delivered to this session.
     * @param height The height of frames which will be delivered to this session.
     * @param orientation The orientation of frames which will be delivered to this session.
     */
    public IdCaptureSession(String profileName, IdCaptureEngine engine, int width, int height, int orientation) throws IOException {
        // The native session is created from the engine before any Java field is set.
        super(engine.createSession(profileName));
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.areaOfInterest = null;
        loadSupportedSchemesWithFields();
    }

    /**
     * Builds the Id -> scheme table once per session. Entries with no scheme are skipped, and a
     * later duplicate Id replaces the earlier one.
     */
    private void loadSupportedSchemesWithFields(){
        supportedSchemesWithFields = new HashMap<String, DataCapture.DataScheme>();
        DataCaptureResults[] supportedResults = nativeGetSupportedSchemes();
        for (DataCaptureResults result: supportedResults) {
            if (result.scheme != null){
                supportedSchemesWithFields.put(result.scheme.Id, result.scheme);
            }
        }
    }

    /**
     * Processes a YUV420 frame.
     * @param buffer direct, writable byte buffer holding the frame with the width and height
     * specified in the constructor.
     */
    public DataCaptureResults processYUVFrame(ByteBuffer buffer) {
        // The native side needs a direct, writable buffer. Anything else is rejected before the
        // native call.
        if (buffer == null || !buffer.isDirect() || buffer.isReadOnly()) {
            throw new IllegalArgumentException("Internal program error");
        }
        DataCaptureResults result = nativeProcessYUVFrame(buffer, width, height, orientation, areaOfInterest);
        // Swaps the native result's scheme for the full scheme loaded at construction, when one
        // with that Id exists.
        result.scheme = getSchemeWithFieldsIfPossible(result.scheme);
        return result;
    }

    @Nullable
    private DataCapture.DataScheme getSchemeWithFieldsIfPossible(@Nullable DataCapture.DataScheme scheme){
        if (scheme == null) {
            return null;
        }
        DataCapture.DataScheme schemeWithFields = supportedSchemesWithFields.get(scheme.Id);
        if (schemeWithFields != null) {
            return schemeWithFields;
        } else{
            // An Id missing from the table keeps the scheme the native call returned.
            return scheme;
        }
    }

    /**
     * Gets the data schemes of the specified id capture profile.
     *
     * @param profileName The profile name.
     * @param context The application context.
     * @param engine A reference to an engine context object.
     * @return The data schemes of the profile.
     * @throws IOException May be thrown in case loading of the recognition profiles was not successful.
     */
    public static DataCapture.DataScheme[] getSchemes(String profileName, Context context, Engine engine) throws IOException {
        final IdCaptureEngine idCaptureEngine = getEngine(context, engine, profileName);
        // Only the schemes are copied out, and the temporary engine is freed right after.
        final DataCaptureResults[] results = nativeGetResults(idCaptureEngine.getPointer(), profileName);
        idCaptureEngine.free();
        DataCapture.DataScheme[] schemes = new DataCapture.DataScheme[results.length];
        for (int i = 0; i < results.length; i++){
            schemes[i] = results[i].scheme;
        }
        return schemes;
    }

    /**
     * Creates a native session object.
     *
     * @param enginePointer A pointer to the native engine.
     * @param profileName The profile name.
     * @param context The recognition engine.
     * @return A native pointer to the session used by all native methods.
     */
    private static native long nativeCreateSession(long enginePointer, String profileName, Object context);

    /**
     * Processes a YUV420 frame.
     *
     * @param buffer Direct byte buffer holding the frame.
     */
    private native DataCaptureResults nativeProcessYUVFrame(ByteBuffer buffer, int width, int height, int orientation, Rect areaOfInterest);

    /**
     * Gets the recognition results for the specified profile.
     *
     * @param enginePointer An engine pointer
     * @param profileName The profile name.
     *
     * @return The recognition results.
     */
    private static native DataCaptureResults[] nativeGetResults(long enginePointer, String profileName);

    private native DataCaptureResults[] nativeGetSupportedSchemes();

    /**
     * The IdCaptureEngine wraps a native engine created from a pattern bundle
     * and creates IdCaptureSession objects.
     */
    static final class IdCaptureEngine extends NativeObject {

        private final Engine context;

        /**
         * Creates an IdCaptureEngine.
         *
         * @param profileBytes The bytes of the bundle that contains the needed recognition profile.
         */
        private IdCaptureEngine(byte[] profileBytes, Engine context) {
            // The native engine is built from the whole bundle held in memory.
            super(nativeCreateEngine(profileBytes));
            this.context = context;
        }


        /**
         * Creates an IdCaptureSession.
         *
         * @return A pointer to the native session used by all native methods.
         */
        private long createSession(String profileName) {
            return nativeCreateSession(getPointer(), profileName, context);
        }
    }

    private static native long nativeCreateEngine(byte[] data);

    /**
     * Gets the pattern name for a recognition profile.
     *
     * @param profileName The profile name.
     *
     * @return The pattern name.
     */
    private static native String nativeGetPatternName(String profileName);

    /**
     * The bundle asset manager loads pattern bundles from the engine's data files.
     */
    private static class BundleAssetManager {
        private Context context;
        /**
         * Keeps the last read failure, because tryOpenDataFile signals failure by returning null.
         */
        private IOException exception;

        /**
         * Creates a BundleAssetManager.
         *
         * @param context The Android context.
         */
        BundleAssetManager(Context context) {
            this.context = context;
        }

        /**
         * Load the needed bundle (by profile name) into RAM, falling back to the common bundle.
         *
         * @param profileName The profile name.
         * @param engine A reference to an engine context object.
         *
         * @return The bundle bytes.
         */
        byte[] loadBundle(String profileName, Engine engine) throws IOException {
            String assetName = nativeGetPatternName(profileName);
            String inputFileName = "patterns" + File.separator + assetName;

            byte[] bytes = tryOpenDataFile(engine, inputFileName);
            if (bytes == null) {
                // The first failure is saved before the fallback attempt overwrites the field, so
                // that is the one thrown if both reads fail.
                IOException exception = this.exception;
                this.exception = null;
                // Fallback to the common bundle when the profile's own pattern file cannot be
                // read.
                inputFileName = "patterns" + File.separator + "All_EDC.rom";
                bytes = tryOpenDataFile(engine, inputFileName);
                if (bytes == null) {
                    throw exception;
                }
            }
            return bytes;
        }

        private byte[] tryOpenDataFile(Engine engine, String inputFileName) {
            try (SizedInputStream inputStream = engine.openDataFile(inputFileName)) {
                // The stream's reported size decides the array length, so the whole file is held
                // in memory at once.
                int size = (int) inputStream.getSize();
                byte[] bytes = new byte[size];
                int offset = 0;
                byte[] buffer = new byte[10240];

                int length;
                // Copies in 10240-byte chunks until read() returns a negative count at end of
                // stream.
                while ((length = inputStream.read(buffer)) >= 0) {
                    System.arraycopy(buffer, 0, bytes, offset, length);
                    offset += length;
                }

                return bytes;
            } catch (IOException e) {
                // Wraps the error with the file name and returns null so loadBundle can try the
                // fallback.
                exception = new IOException("Error reading file: " + inputFileName, e);
                return null;
            }
        }
    }

    /**
     * Gets an IdCaptureEngine.
     *
     * @param context The Android context.
     * @param engine A reference to an engine context object.
     * @param profileName The profile name.
     *
     * @return The id capture engine.
     */
    static IdCaptureEngine getEngine(Context context, Engine engine, String profileName) throws IOException {
        // Each call reads the bundle again and creates a new native engine, which the caller owns
        // and must free.
        BundleAssetManager bundleAssetManager = new BundleAssetManager(context);
        byte[] bytes = bundleAssetManager.loadBundle(profileName, engine);
        return new IdCaptureEngine(bytes, engine);
    }


    public void setAreaOfInterest(Rect rect) {
        copyAreaOfInterest(rect);
    }

    protected void copyAreaOfInterest(Rect rect){
        if (rect != null) {
            int _width = width, _height = height;
            // At 90 or 270 degrees the area of interest is in rotated coordinates. A 640x480 frame
            // at 90 takes rects within 480 wide by 640 high.
            if (orientation % 180 == 90) {
                _width = height;
                _height = width;
            }

            // The rect must be non-empty and lie within the (possibly swapped) frame. right and
            // bottom may equal the width and height.
            if (0 <= rect.left && rect.left < rect.right && rect.right <= _width && 0 <= rect.top && rect.top < rect.bottom && rect.bottom <= _height) {
                // Stores a copy, so later changes to the caller's Rect do not affect frames
                // already in progress.
                this.areaOfInterest = new Rect(rect);
            } else{
                throw new IllegalArgumentException("Illegal area of interest");
            }
        } else{
            // null clears any area of interest set before.
            this.areaOfInterest = null;
        }
    }
}
