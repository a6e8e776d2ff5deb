/*
 * Implements RecognitionManager as a thin adapter over the context returned by the inherited
 * getContext(). Each call that takes an image forwards it together with the configuration fixed at
 * construction. The recognition, barcode and text-finding calls also pass the timers listener as
 * it stands at call time. translate uses the dictionary name stored by setDictionary instead of
 * the configuration. calculateFieldQuadrangle is the only method that does work of its own: it
 * packs points into an int array for a native call and unpacks the result.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.rtr.Engine.LicenseException;

import java.io.IOException;

final class RecognitionManagerImpl extends RecognitionContextHolderImpl implements RecognitionManager {

	/**
	 * The configuration reference is kept for the manager's lifetime and handed to the context on
	 * every image call.
	 */
	public RecognitionManagerImpl(RecognitionConfiguration recognitionConfiguration) throws LicenseException {
		_recognitionConfiguration = recognitionConfiguration;
	}

	/**
	 * This class only stores the listener and forwards it to the context's recognition calls; it
	 * never invokes the listener itself.
	 */
	interface TimersListener {
		void onTimerResult(String timerName, int value);
	}
	/**
	 * May be called at any time; if it is never called, or is called with null, later calls
	 * forward null.
	 */
	public void setTimersListener(TimersListener timersListener) {
		_timersListener = timersListener;
	}

	@Override
	public RecognitionConfiguration getRecognitionConfiguration() {
		return _recognitionConfiguration;
	}

	/**
	 * Delegates directly without the configuration, so the thread count is a setting of the
	 * context rather than of this manager's configuration.
	 */
	@Override
	public void setRecognizerThreadsCount(int threadsCount) throws IllegalStateException
	{
		getContext().setRecognizerThreadsCount(threadsCount);
	}

	@Override
	public void setExternalRecognizer(String recognizerConfigXml)
		throws IllegalStateException
	{
		getContext().setExternalRecognizer(recognizerConfigXml);
	}

	/**
	 * The four recognizeText overloads differ only in image type and in whether a region is given.
	 * Each forwards to the matching context overload with the stored configuration and timers
	 * listener.
	 */
	@Override
	public MocrLayout recognizeText(Bitmap image, RecognitionCallback callbackObject) throws LicenseException,
		IllegalStateException, IOException
	{
		return getContext().recognizeText(_recognitionConfiguration, image, callbackObject, _timersListener);
	}

	@Override
	public MocrLayout recognizeText(NV21Image image, RecognitionCallback callbackObject) throws LicenseException,
		IllegalStateException, IOException, ImageLoadingFailedException
	{
		return getContext().recognizeText(_recognitionConfiguration, image, callbackObject, _timersListener);
	}

	@Override
	public MocrLayout recognizeText(Bitmap image, MocrImageRegion imageRegion, RecognitionCallback callbackObject)
		throws LicenseException, IllegalStateException, IOException
	{
		return getContext().recognizeText(_recognitionConfiguration, image, imageRegion, callbackObject, _timersListener);
	}

	@Override
	public MocrLayout recognizeText(NV21Image image, MocrImageRegion imageRegion, RecognitionCallback callbackObject)
		throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException
	{
		return getContext().recognizeText(_recognitionConfiguration, image, imageRegion, callbackObject, _timersListener);
	}

	/**
	 * The context method takes the extended flags before the callback, unlike the parameter order
	 * of this method.
	 */
	@Override
	public MocrLayout recognizeTextRegion(Bitmap image, MocrImageRegion imageRegion, RecognitionCallback callbackObject,
		int extendedOptionsFlags) throws LicenseException, IllegalStateException, IOException
	{
		return getContext().recognizeTextRegion(_recognitionConfiguration, image, imageRegion, extendedOptionsFlags, callbackObject, _timersListener);
	}

	@Override
	public MocrBusinessCard recognizeBusinessCard(Bitmap image, MocrImageRegion imageRegion,
			RecognitionCallback callbackObject) throws LicenseException,
			IllegalStateException, IOException {
		return getContext().recognizeBusinessCard(_recognitionConfiguration, image, imageRegion, callbackObject, _timersListener);
	}

	@Override
	public MocrBusinessCard recognizeBusinessCard(NV21Image image, MocrImageRegion imageRegion, RecognitionCallback callbackObject)
			throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException
	{
		return getContext().recognizeBusinessCard(_recognitionConfiguration, image, imageRegion, callbackObject, _timersListener);
	}

	@Override
	public MocrBarcode recognizeBarcode(Bitmap image, RecognitionCallback callbackObject)
			throws LicenseException, IllegalStateException, IOException {
		return getContext().recognizeBarcode(_recognitionConfiguration, image, callbackObject, _timersListener);
	}
	
	@Override
	public MocrLayout extractBarcodes(Bitmap image, RecognitionCallback callbackObject)
			throws LicenseException, IllegalStateException, IOException {
		return getContext().extractBarcodes(_recognitionConfiguration, image, callbackObject, _timersListener);
	}

	@Override
	public MocrLayout extractBarcodes(NV21Image image, RecognitionCallback callbackObject)
			throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
		return getContext().extractBarcodes(_recognitionConfiguration, image, callbackObject, _timersListener);
	}
	
	@Override
	public MocrTextAreasOnPhoto findTextOnPhoto(Bitmap image, RecognitionCallback callbackObject)
			throws LicenseException, IllegalStateException, IOException {
		return getContext().findTextOnPhoto(_recognitionConfiguration, image, callbackObject, _timersListener);
	}
	
	/**
	 * Uses the dictionary name that setDictionary last stored; before any such call, that name is
	 * null and is passed on as such.
	 */
	@Override
	public String translate(String toTranslate, InternalTranslationResult translateResult) throws IOException {
		return getContext().translateText(toTranslate, translationDictionaryName, translateResult);
	}

	/**
	 * Only records the name, which takes effect on the next translate call; the context is not
	 * touched here.
	 */
	@Override
	public void setDictionary(String dictionaryName) {
		translationDictionaryName = dictionaryName;
	}

	@Override
	public boolean isSearchSmallTextModeEnabled()
	{
		return getContext().isSearchSmallTextModeEnabled();
	}
	
	@Override
	public MocrTextAreasOnPhoto findTextOnVideo(NV21Image image, boolean createImage, RecognitionCallback callbackObject) throws LicenseException,
		IllegalStateException, IOException, ImageLoadingFailedException
	{
		return getContext().findTextOnVideo(_recognitionConfiguration, image, createImage, callbackObject, _timersListener);
	}
	
	@Override
	public void detectColorsInTextAreas(MocrTextAreasOnPhoto textAreas) {
		getContext().detectColorsInTextAreas(textAreas);
	}
	
	@Override
	public Rect hasTextOnVideo(NV21Image image, RecognitionCallback callbackObject) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException
	{
		return getContext().hasTextOnVideo(_recognitionConfiguration, image, callbackObject, _timersListener);
	}
	
	/**
	 * Unlike the recognition calls, the motion-correction, motion-estimation and quality methods
	 * pass the configuration but no timers listener.
	 */
	@Override
	public Boolean performMotionCorrection(NV21Image currentFrame, 
			NV21Image referenceFrame,
			MocrTextAreasOnPhoto textAreas,
			boolean findQuadrangles)
		throws LicenseException, IllegalStateException, ImageLoadingFailedException
	{
		return getContext().performMotionCorrection(
			_recognitionConfiguration,
			currentFrame,
			referenceFrame,
			textAreas,
			findQuadrangles);
	}
	
	/**
	 * The second frame, named templateFrame here and referenceFrame in the interface, is forwarded
	 * in the same argument position.
	 */
	@Override
	public Boolean performMotionCorrectionWithContext(NV21Image currentFrame, 
			NV21Image templateFrame,
			MocrTextAreasOnPhoto textAreas,
			boolean findQuadrangles, int skipPercentage)
		throws LicenseException, IllegalStateException, ImageLoadingFailedException
	{
		return getContext().performMotionCorrectionWithContext(
			_recognitionConfiguration,
			currentFrame,
			templateFrame,
			textAreas,
			findQuadrangles,
			skipPercentage);
	}
	
	/**
	 * This method and performMotionCorrectionFreeContext take no arguments and pass none, so any
	 * effect they have is on state the context itself holds.
	 */
	@Override
	public void performMotionCorrectionSetCurrentFrameAsNewReference() {
		getContext().performMotionCorrectionSetCurrentFrameAsNewReference();
	}
	
	@Override
	public void performMotionCorrectionFreeContext() {
		getContext().performMotionCorrectionFreeContext();
	}

	@Override
	public Point performFastMotionEstimation(NV21Image currentFrame, NV21Image referenceFrame) throws LicenseException, IllegalStateException, ImageLoadingFailedException{
		return getContext().performFastMotionEstimation(_recognitionConfiguration, currentFrame, referenceFrame);
	}

	@Override
	public int estimateFrameQuality(NV21Image image, int skipPercentage, int wordDensity, Rect largeTextRect) throws IllegalStateException, ImageLoadingFailedException {
		return getContext().estimateFrameQuality(_recognitionConfiguration, image, skipPercentage, wordDensity, largeTextRect);
	}

	/**
	 * Number of corner points in one quadrangle, used both for each input group and for the single
	 * output.
	 */
	private static final int FIELD_QUADRANGLE_SIZE = 4;
	
	@Override
	public Point[] calculateFieldQuadrangle(Point[] textQuadrangles) {
		// The point count must be a multiple of four: 8 points (two quadrangles) pass, and 6
		// throw. An empty array also passes and reaches native code as an empty array, while a
		// null array throws NullPointerException here.
		if (textQuadrangles.length % FIELD_QUADRANGLE_SIZE != 0) {
			throw new IllegalArgumentException();
		}
		
		// points are passed to native code as flat x, y pairs
		int[] quadranglesArr = new int[2 * textQuadrangles.length];
		// For example, the points (1,2) and (3,4) fill the start of the array as 1, 2, 3, 4.
		for (int j = 0; j < textQuadrangles.length; ++j) {
			quadranglesArr[2 * j] = textQuadrangles[j].x;
			quadranglesArr[2 * j + 1] = textQuadrangles[j].y;
		}
		// The output buffer holds exactly four x, y pairs (8 ints), which the native call fills in
		// place.
		int[] textFieldQuadrangleArr = new int[2 * FIELD_QUADRANGLE_SIZE];
		getContext().nativeCalculateFieldQuadrangle(quadranglesArr, textFieldQuadrangleArr);
		Point[] textFieldQuadrangle = new Point[FIELD_QUADRANGLE_SIZE];
		// Pairs are read back in the same x-then-y order used for the input.
		for (int j = 0; j < FIELD_QUADRANGLE_SIZE; ++j) {
			textFieldQuadrangle[j] = new Point(textFieldQuadrangleArr[2 * j], textFieldQuadrangleArr[2 * j + 1]);
		}
		return textFieldQuadrangle;
	}

	/**
	 * Null until setDictionary is called.
	 */
	private String translationDictionaryName;
	private final RecognitionConfiguration _recognitionConfiguration;

	/**
	 * Null until setTimersListener is called.
	 */
	private TimersListener _timersListener;
}
