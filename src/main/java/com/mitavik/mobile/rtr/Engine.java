/*
 * Public entry point for the SDK. load creates the concrete engine, and each instance method
 * builds a capture service or a core API bound to that engine. The class also declares the license
 * failure type and the settings interface for external asset paths.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;

import java.io.IOException;

public abstract class Engine {

    /**
     * Delegates to EngineImpl.create, which rejects a null license path with
     * IllegalArgumentException and propagates its IOException and LicenseException.
     */
    public static Engine load(Context context, String licenseFilePath) throws IOException, LicenseException {
        return EngineImpl.create(context, licenseFilePath);
    }

    public abstract void unload();

    public abstract ITextCaptureService createTextCaptureService(ITextCaptureService.Callback callback);

    public abstract IDataCaptureService createDataCaptureService(String profile, IDataCaptureService.Callback callback);

    public abstract IImageCaptureService createImageCaptureService(IImageCaptureService.Callback callback);

    public abstract IRecognitionCoreAPI createRecognitionCoreAPI();

    public abstract IDataCaptureCoreAPI createDataCaptureCoreAPI();

    public abstract IImagingCoreAPI createImagingCoreAPI();

    public abstract Engine.EngineSettings getExtendedSettings();

    public abstract DataCapture.DataScheme[] getDataSchemesForProfile(String profile);

    public final static class LicenseException extends Exception {

        public LicenseException() {
            super();
        }

        public LicenseException(Throwable ex) {
            super(ex);
        }

        public LicenseException(String message) {
            super(message);
        }
    }

    public interface EngineSettings {
        String getExternalAssetsPath();
        void setExternalAssetsPath(String pathSpecifications);
    }

    /**
     * Called by EngineImpl.setExternalAssetsPath with the whole semicolon-separated string, before
     * that string is split into directory sources.
     */
    native void nativeSetExternalAssetsPath(String paths);
}
