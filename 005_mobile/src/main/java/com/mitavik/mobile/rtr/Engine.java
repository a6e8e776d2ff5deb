/*
 * Entry point for the engine: load delegates to EngineImpl.create, and the returned engine then
 * makes imaging-API and image-capture-service objects and exposes its settings.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;

import java.io.IOException;

public abstract class Engine
{
	public static final class LicenseException extends Exception
	{
		LicenseException() { }
		LicenseException(String message) { super(message); }
		LicenseException(Throwable cause) { super(cause); }
	}

	/**
	 * A null licenseFileName raises an unchecked IllegalArgumentException before the native
	 * library loads, and any IOException or LicenseException propagates from building the engine.
	 */
	public static Engine load(Context context, String licenseFileName) throws IOException, LicenseException
	{
		return EngineImpl.create(context, licenseFileName);
	}

	public abstract IImagingCoreAPI createImagingCoreAPI();
	public abstract IImageCaptureService createImageCaptureService(IImageCaptureService.Callback callback);
	public abstract EngineSettings getExtendedSettings();
	public abstract void unload();

	public interface EngineSettings
	{
		String getExternalAssetsPath();
		void setExternalAssetsPath(String path);
	}
}
