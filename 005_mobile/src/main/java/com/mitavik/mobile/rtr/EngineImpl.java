/*
 * The concrete engine is built only through create, which rejects a null license name, loads the
 * native library and then runs the constructor. The constructor stores the context, passes it to
 * Protection, and loads the license through FileLicense with an asset data source over the app's
 * AssetManager. Every capture service and imaging API it creates receives this engine, and the
 * engine also serves as its own settings object.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;

import com.mitavik.mobile.ocr4.AssetDataSource;
import com.mitavik.mobile.ocr4.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class EngineImpl extends Engine implements Engine.EngineSettings
{
	private static final String ARGUMENT_CALLBACK_IS_NULL_MESSAGE = "Argument 'callback' is null";
	private FileLicense fileLicense;
	private Context context;
	private String resourcesPath = null;

	static Engine create(Context context, String licenseFileName) throws IOException, LicenseException
	{
		if (licenseFileName == null)
			throw new IllegalArgumentException("Argument 'licenseFileName' is null");
		// The library is loaded before the instance is built; System.loadLibrary throws
		// UnsatisfiedLinkError if it is missing, and repeat calls with the same name are ignored.
		System.loadLibrary("mitavik-mi-sdk");
		return new EngineImpl(context, licenseFileName);
	}

	private EngineImpl(Context context, String licenseFileName) throws IOException, Engine.LicenseException
	{
		this.context = context;
		Protection.SetFilesDir(this.context);

		AssetDataSource ds = new AssetDataSource(this.context.getAssets());
		List<DataSource> dataSources = new ArrayList<DataSource>();
		dataSources.add(ds);

		// FileLicense is built first and loadLicense is then called with the context and assets,
		// so a license failure escapes from the constructor.
		this.fileLicense= new FileLicense(ds, licenseFileName);
		fileLicense.loadLicense(this.context, this.context.getAssets());
	}

	@Override
	protected void finalize() throws Throwable
	{
	}

	@Override
	public void unload()
	{
	}

	@Override
	public IImageCaptureService createImageCaptureService(IImageCaptureService.Callback callback)
	{
		// Each call returns a new service bound to this engine and the stored context; the
		// callback is passed on as given.
		return new ImageCaptureService(this.context, this, callback);
	}

	@Override
	public IImagingCoreAPI createImagingCoreAPI()
	{
		return new ImagingCoreAPI(this);
	}

	@Override
	public EngineSettings getExtendedSettings()
	{
		// Returning this means settings calls land on this engine's own fields;
		// getExternalAssetsPath reports resourcesPath, which starts as null.
		return this;
	}

	@Override
	public String getExternalAssetsPath()
	{
		return resourcesPath;
	}

	@Override
	public void setExternalAssetsPath(String path)
	{
		// Not implemented
	}
}
