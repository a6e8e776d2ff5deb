/*
 * Implements RecognitionManager by forwarding each call to the object returned by the inherited
 * getContext(). Most calls add the stored configuration, and the recognition and text-search calls
 * also add the current timers listener. The class holds only two pieces of state: a configuration
 * fixed at construction, and a listener that can be replaced at any time. No method does work of
 * its own, so results, thrown exceptions and any state kept between calls all come from the
 * context. getContext() is called afresh on every method rather than being cached here.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;

import java.io.IOException;
import java.io.InputStream;

/**
 * Package-private and final, so code outside this package reaches it only through the
 * RecognitionManager interface.
 */
final class RecognitionManagerImpl extends RecognitionContextHolderImpl implements RecognitionManager
{
    /**
     * Stored by reference, not copied, in the constructor. It is the first argument of every
     * context call that takes a configuration, so later changes the caller makes to that object
     * are seen by later calls.
     */
    private final RecognitionConfiguration _recognitionConfiguration;
	/**
	 * Null until setTimersListener is called. Each recognition method reads the field when it
	 * runs, so a replacement affects only calls made afterwards, and a null value is passed on as
	 * null.
	 */
	private TimersListener _timersListener;

	/**
	 * Receives timer results reported during recognition.
	 */
	interface TimersListener
	{
		/**
		 * Receives a timer's name with its measured duration in milliseconds, as reported by the
		 * context during a call that was given this listener.
		 */
		public void onTimerResult(String timerName, int milliseconds);
	}

	/**
	 * Does no context or license work in its own body; it only keeps the configuration for the
	 * forwarding methods below.
	 */
	public RecognitionManagerImpl(RecognitionConfiguration recognitionConfiguration) throws BadLicenseException
    {
        _recognitionConfiguration = recognitionConfiguration;
    }

	/**
	 * Sets the listener passed to recognition calls for timer results.
	 */
	public void setTimersListener(TimersListener timersListener)
	{
		_timersListener = timersListener;
	}

	@Override
	public RecognitionConfiguration getRecognitionConfiguration()
	{
		return _recognitionConfiguration;
	}

	/**
	 * Passes neither the configuration nor the listener, so the thread count is set on the context
	 * itself rather than on this object.
	 */
	@Override
    public void setRecognizerThreadsCount(int nrThreads) throws IllegalStateException
    {
        getContext().setRecognizerThreadsCount(nrThreads);
    }

    /**
     * The Bitmap, NV21Image and InputStream overloads each reach a different context overload
     * chosen by argument type. All of them get the same configuration first and the listener last.
     */
    @Override
    public MocrLayout recognizeText(Bitmap image, RecognitionCallback callbackObject)
            throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException
    {
        return getContext().recognizeText(_recognitionConfiguration, image, callbackObject, _timersListener);
    }

    @Override
    public MocrLayout recognizeText(NV21Image image, RecognitionCallback callbackObject)
            throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException,
            ImageLoadingFailedException
    {
        return getContext().recognizeText(_recognitionConfiguration, image, callbackObject, _timersListener);
    }

    @Override
    public MocrLayout recognizeText(Bitmap image, MocrImageRegion imageRegion, RecognitionCallback callbackObject) throws RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException
    {
        return getContext().recognizeText(_recognitionConfiguration, image, imageRegion, callbackObject, _timersListener);
    }


	/**
	 * Unlike the other region call, the context method here takes blockAttributes before the
	 * callback, so the argument order differs between the two layers. Keep the order in step if
	 * either signature changes.
	 */
	@Override
	public MocrLayout recognizeTextRegion(Bitmap image, MocrImageRegion imageRegion, RecognitionCallback callbackObject, int blockAttributes) throws RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException
	{
		return getContext().recognizeTextRegion(_recognitionConfiguration, image, imageRegion, blockAttributes, callbackObject, _timersListener);
	}

    /**
     * The stream and its loading options pass through unchanged; decoding happens in the context,
     * which is where ImageLoadingFailedException can arise.
     */
    @Override
    public MocrLayout recognizeText(InputStream imageStream, ImageLoadingOptions imageLoadingOptions,
            RecognitionCallback callbackObject) throws ImageLoadingFailedException, RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException
    {
        return getContext().recognizeText(_recognitionConfiguration, imageStream, imageLoadingOptions, callbackObject, _timersListener);
    }

    /**
     * Business card calls mirror the recognizeText overloads, with the same configuration and
     * listener placement.
     */
    @Override
    public MocrBusinessCard recognizeBusinessCard(Bitmap image, RecognitionCallback callbackObject)
            throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException
    {
        return getContext().recognizeBusinessCard(_recognitionConfiguration, image, callbackObject, _timersListener);
    }

    @Override
    public MocrBusinessCard recognizeBusinessCard(NV21Image image, RecognitionCallback callbackObject)
            throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException,
            ImageLoadingFailedException
    {
        return getContext().recognizeBusinessCard(_recognitionConfiguration, image, callbackObject, _timersListener);
    }

    @Override
    public MocrBusinessCard recognizeBusinessCard(InputStream imageStream, ImageLoadingOptions imageLoadingOptions,
            RecognitionCallback callbackObject) throws ImageLoadingFailedException, RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException
    {
        return getContext().recognizeBusinessCard(_recognitionConfiguration, imageStream, imageLoadingOptions, callbackObject, _timersListener);
    }

    /**
     * The barcode stream overload keeps the stream, options and callback in the interface's order.
     */
    @Override
    public MocrBarcode recognizeBarcode(Bitmap image, RecognitionCallback callbackObject)
            throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException
    {
        return getContext().recognizeBarcode(_recognitionConfiguration, image, callbackObject, _timersListener);
    }

    @Override
    public MocrBarcode recognizeBarcode(InputStream imageStream, ImageLoadingOptions imageLoadingOptions, RecognitionCallback callbackObject)
            throws ImageLoadingFailedException, RecognitionFailedException, BadLicenseException, IllegalStateException,
            IOException
    {
        return getContext().recognizeBarcode(_recognitionConfiguration, imageStream, imageLoadingOptions, callbackObject, _timersListener);
    }

    /**
     * Barcode extraction uses the same delegation pattern; any dependence on feature flags is
     * handled inside the context, not here.
     */
    @Override
    public MocrLayout extractBarcodes(Bitmap image, RecognitionCallback callbackObject)
            throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException
    {
        return getContext().extractBarcodes(_recognitionConfiguration, image, callbackObject, _timersListener);
    }

    @Override
    public MocrLayout extractBarcodes(NV21Image image, RecognitionCallback callbackObject)
            throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException,
            ImageLoadingFailedException
    {
        return getContext().extractBarcodes(_recognitionConfiguration, image, callbackObject, _timersListener);
    }

    @Override
    public MocrLayout extractBarcodes(InputStream imageStream, ImageLoadingOptions imageLoadingOptions,
            RecognitionCallback callbackObject) throws ImageLoadingFailedException, RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException
    {
        return getContext().extractBarcodes(_recognitionConfiguration, imageStream, imageLoadingOptions, callbackObject, _timersListener);
    }

    /**
     * Photo segmentation goes through the same configuration and listener path as full text
     * recognition.
     */
    @Override
    public MocrTextAreasOnPhoto findTextOnPhoto(Bitmap image, RecognitionCallback callbackObject) throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException
    {
        return getContext().findTextOnPhoto(_recognitionConfiguration, image, callbackObject, _timersListener);
    }

	/**
	 * Reads the flag from the context, not from the stored configuration field.
	 */
	@Override
	public boolean isSearchSmallTextModeEnabled()
	{
		return getContext().isSearchSmallTextModeEnabled();
	}

	/**
	 * createBitmap is passed through untouched, between the image and the callback.
	 */
	@Override
	public MocrTextAreasOnPhoto findTextOnVideo(NV21Image image, boolean createBitmap, RecognitionCallback callbackObject)
            throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException,
            ImageLoadingFailedException
    {
		return getContext().findTextOnVideo(_recognitionConfiguration, image, createBitmap,
                callbackObject, _timersListener);
	}

	/**
	 * Passes only the text areas; neither the configuration nor the listener takes part.
	 */
	@Override
    public void detectColorsInTextAreas(MocrTextAreasOnPhoto textAreas)
    {
        getContext().detectColorsInTextAreas(textAreas);
    }

    /**
     * The returned Rect comes straight from the context, and the image is handed over as is.
     */
    @Override
    public Rect hasTextOnVideo(NV21Image image, RecognitionCallback callbackObject) throws RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException, ImageLoadingFailedException
    {
		return getContext().hasTextOnVideo(_recognitionConfiguration, image, callbackObject, _timersListener);
	}

    /**
     * Motion correction takes the configuration but not the timers listener, so no timer results
     * reach this class's listener for these calls.
     */
    @Override
    public Boolean performMotionCorrection(NV21Image currentFrame, NV21Image referenceFrame, MocrTextAreasOnPhoto textAreas,
            boolean createBitmap) throws RecognitionFailedException, BadLicenseException, IllegalStateException,
            ImageLoadingFailedException
    {

        return getContext().performMotionCorrection(_recognitionConfiguration, currentFrame, referenceFrame, textAreas, createBitmap);
    }

    /**
     * scale is appended last, after createBitmap, matching the interface's parameter order.
     */
    @Override
    public Boolean performMotionCorrectionWithContext(NV21Image currentFrame, NV21Image referenceFrame,
            MocrTextAreasOnPhoto textAreas, boolean createBitmap, int scale) throws RecognitionFailedException,
            BadLicenseException, IllegalStateException, ImageLoadingFailedException
    {
        return getContext().performMotionCorrectionWithContext(_recognitionConfiguration, currentFrame, referenceFrame,
                textAreas, createBitmap, scale);
    }

	/**
	 * Keeps no reference frame in this class; any such state sits behind getContext().
	 */
	@Override
    public void performMotionCorrectionSetCurrentFrameAsNewReference()
	{
		getContext().performMotionCorrectionSetCurrentFrameAsNewReference();
	}

    /**
     * Releases only what the context holds; this class has nothing of its own to free.
     */
    @Override
    public void performMotionCorrectionFreeContext()
	{
		getContext().performMotionCorrectionFreeContext();
	}

    /**
     * Passes the configuration but no callback or listener. percentile, sparse and a possibly null
     * textRect go through unchecked, so any range check happens in the context.
     */
    @Override
    public int estimateFrameQuality(NV21Image image, int percentile, int sparse, Rect textRect)
            throws RecognitionFailedException,IllegalStateException, ImageLoadingFailedException
    {
        return getContext().estimateFrameQuality(_recognitionConfiguration, image,percentile, sparse, textRect);
    }

}
