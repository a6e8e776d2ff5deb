/*
 * Concrete engine that wraps one ocr4 engine instance together with the asset data source used to
 * create it. create loads the native libraries, reads the license through the assets and builds
 * the instance. The factory methods then hand this object and its context to each service or core
 * API. setExternalAssetsPath replaces the engine's data sources, and unload destroys the shared
 * instance and clears the references.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;

import com.mitavik.mobile.ocr4.AssetDataSource;
import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.DirectoryDataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class EngineImpl extends Engine implements Engine.EngineSettings {
    private Context context;
    private com.mitavik.mobile.ocr4.Engine engine;
    /**
     * Kept so that setExternalAssetsPath can always append the bundled assets after any directory
     * sources.
     */
    private DataSource assetDataSource;
    private String resourcesPath = null;

    private EngineImpl(Context context, com.mitavik.mobile.ocr4.Engine engine, DataSource assetDataSource) {
        this.context = context;
        this.engine = engine;
        this.assetDataSource = assetDataSource;
    }

    /**
     * The native libraries are loaded before any ocr4 object is constructed, and the license is
     * read from the same asset source that becomes the engine's only initial data source.
     */
    static Engine create(Context context, String licenseFileName) throws IOException, LicenseException {
        if (licenseFileName == null) throw new IllegalArgumentException("Argument 'licenseFileName' is null");
        com.mitavik.mobile.ocr4.Engine.loadNativeLibrary();

        System.loadLibrary("mitavik-mi-sdk");
        AssetDataSource assetDataSource = new AssetDataSource(context.getAssets());
        List<DataSource> dataSources = new ArrayList<DataSource>();
        dataSources.add(assetDataSource);
        FileLicense license;
        license = new FileLicense(assetDataSource, licenseFileName);
        Protection.SetFilesDir(context);
        com.mitavik.mobile.ocr4.Engine engine =
                com.mitavik.mobile.ocr4.Engine.createInstance(context, dataSources, license);
        return new EngineImpl(context, engine, assetDataSource);
    }

    @Override
    public void unload() {
        // Runs only once. A second call finds engine null and does nothing. Afterwards instance()
        // returns null and the factory methods pass a null context.
        if (engine != null) {
            com.mitavik.mobile.ocr4.Engine.destroyInstance();
            engine = null;
            context = null;
        }
    }

    com.mitavik.mobile.ocr4.Engine instance() {
        return engine;
    }

    @Override
    protected void finalize() throws Throwable {
    }

    // Engine

    @Override
    public ITextCaptureService createTextCaptureService(ITextCaptureService.Callback callback) {
        // The text and data capture factories reject a null callback. The image capture factory
        // passes the callback through without checking it.
        if (callback == null) throw new IllegalArgumentException(ARGUMENT_CALLBACK_IS_NULL_MESSAGE);
        return new TextCaptureService(context, this, callback);
    }

    @Override
    public IDataCaptureService createDataCaptureService(String profile, IDataCaptureService.Callback callback) {
        if (callback == null) throw new IllegalArgumentException(ARGUMENT_CALLBACK_IS_NULL_MESSAGE);
        try {
            return new DataCaptureService(context, this, profile, callback);
        }
        catch (DataCaptureService.BadSchemeException ex)
        {
            // A bad profile scheme reaches callers as IllegalArgumentException carrying the
            // original message.
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    @Override
    public IRecognitionCoreAPI createRecognitionCoreAPI() {
        return new RecognitionCoreAPI(this);
    }

    @Override
    public IImageCaptureService createImageCaptureService(IImageCaptureService.Callback callback) {
        return new ImageCaptureService(context, this, callback);
    }

    @Override
    public IImagingCoreAPI createImagingCoreAPI() { return new ImagingCoreAPI(this); }

    @Override
    public IDataCaptureCoreAPI createDataCaptureCoreAPI() { return new DataCaptureCoreAPI(this); }

    @Override
    public EngineSettings getExtendedSettings() {
        return this;
    }

    // Engine.EngineSettings

    @Override
    public String getExternalAssetsPath() {
        return resourcesPath;
    }

    @Override
    public void setExternalAssetsPath(String path) {
        // Directory sources come first, in the order given, and the assets come last. For example,
        // "a;;b" yields directories a and b followed by the assets, because empty items are
        // skipped. A null path leaves only the assets.
        List<DataSource> dataSources = new ArrayList<DataSource>();
        if (path != null) {
            nativeSetExternalAssetsPath(path);
            String allPaths[] = path.split(";");
            for (String pathItem: allPaths) {
                if (!pathItem.isEmpty())
                    dataSources.add(new DirectoryDataSource(pathItem));
            }
        }
        dataSources.add(assetDataSource);
        engine.setDataSources(dataSources);
        // The string is stored as it was passed, so the getter returns the original unsplit value,
        // or null.
        resourcesPath = path;
    }

    private static final String ARGUMENT_CALLBACK_IS_NULL_MESSAGE = "Argument 'callback' is null";

    @Override
    public DataCapture.DataScheme[] getDataSchemesForProfile(String profile) {
        return DataSchemesListings.getDataSchemesForProfile(profile);
    }

    File getNativeLibraryDir() {
        return new File(context.getApplicationInfo().nativeLibraryDir);
    }
}
