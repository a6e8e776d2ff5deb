/*
 * Loads license data into native code: loadLicense takes the bytes a subclass supplies through
 * getLicenseData, passes their native pointer to one or two native setters, and on success sets a
 * static flag that isLoaded reports.
 */
package com.mitavik.mobile.ocr4;

import android.content.Context;

import com.mitavik.mobile.rtr.Engine.LicenseException;

/**
 * License is an abstract class that provides license data through {@link License#getLicenseData()} method.
 */
public abstract class License {
	
	/**
	 * Per-instance lock, so it serializes loadLicense calls on the same License object only.
	 */
	private final Object _loadLicenseLock = new Object();
	
	/**
	 * Static, so shared by all License instances; it becomes true only after every native setter
	 * call has succeeded.
	 */
	private static boolean _isLicenseLoaded = false;
	
	final void loadLicense(Object config, Context theContext) throws LicenseException
	{
		synchronized (_loadLicenseLock)
		{
			DataArray licenseData = getLicenseData();
				
	    	if (licenseData == null)
	    	{
	    		throw new LicenseException(new NullPointerException("getLicenseData() returned null"));
	    	}
	    	
	    	if (!nativeSetLicenseDataMSDK4(config, licenseData.getPointerToNativeArray(), null,
					theContext != null ? theContext.getAssets() : null))
	    		throw new LicenseException();
	    	
	    	// The second setter runs only with a non-null Context; with null, success of the first
	    	// call alone sets the flag.
	    	if (theContext != null && !nativeSetLicenseData(theContext, licenseData.getPointerToNativeArray(), null, theContext.getAssets()))
	    	{
	    			throw new LicenseException();
	    	}

	    	_isLicenseLoaded = true;
		}
	}
	
	public static final boolean isLoaded()
	{
		return _isLicenseLoaded;
	}
	
	/**
	 * Frees native resources. If the license is used by {@link Engine}, the engine becomes invalid.
	 */
	public abstract void close();
	
	protected abstract DataArray getLicenseData();
	
	private static final native boolean nativeSetLicenseData(Object appContext, long pByteArray, String folder,
			Object assets);
	private static final native boolean nativeSetLicenseDataMSDK4(Object appContext, long pByteArray, String folder,
			Object assets);



}
