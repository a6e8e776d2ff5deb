package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.rtr.Engine.LicenseException;

import java.io.IOException;

/**
 * The interface for OCR recognition process manager.
 */

public interface RecognitionManager extends RecognitionContextHolder {

	/**
	 * Get recognition configuration.
	 */
	public abstract RecognitionConfiguration getRecognitionConfiguration();

	/**
	 * Sets extra threads count to be created in the recognition context.
	 */
	public abstract void setRecognizerThreadsCount(int threadsCount) throws IllegalStateException;

	/**
	 * Sets external recognizer.
	 *
	 * @param recognizerConfigXml
	 *            recognizer configuration XML
	 */
	public abstract void setExternalRecognizer(String recognizerConfigXml) throws IllegalStateException;

	/**
	 * Recognizes a bitmap and returns a result layout.
	 *
	 * @param image
	 *            source bitmap
	 * @param callbackObject
	 *            ({@link RecognitionCallback} object) callback object for notification on mid-recognition events.
	 *
	 * @return result layout.
	 */
	public abstract MocrLayout recognizeText(Bitmap image, RecognitionCallback callbackObject)
		throws LicenseException, IllegalStateException, IOException;

	/**
	 * Recognizes a NV21Image and returns a result layout.
	 *
	 * @param image
	 *            source NV21Image
	 * @param callbackObject
	 *            ({@link RecognitionCallback} functor) callback functor for notification on mid-recognition events
	 *
	 * @return result layout
	 */
	public abstract MocrLayout recognizeText(NV21Image image, RecognitionCallback callbackObject)
		throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException;

	/**
	 * Recognizes specified image region of bitmap and returns a result layout.
	 *
	 * @param image
	 *            source bitmap
	 * @param imageRegion
	 *            image region to recognize
	 * @param callbackObject
	 *            ({@link RecognitionCallback} object) callback functor for notification on mid-recognition events
	 *
	 * @return result layout.
	 */
	public abstract MocrLayout recognizeText(Bitmap image, MocrImageRegion imageRegion, RecognitionCallback callbackObject)
		throws LicenseException, IllegalStateException, IOException;

	/**
	 * Recognizes specified image region of NV21Image and returns a result layout.
	 *
	 * @param image
	 *            source NV21 image
	 * @param imageRegion
	 *            image region to recognize
	 * @param callbackObject
	 *            ({@link RecognitionCallback} object) callback functor for notification on mid-recognition events
	 *
	 * @return result layout
	 */
	public abstract MocrLayout recognizeText(NV21Image image, MocrImageRegion imageRegion, RecognitionCallback callbackObject)
		throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException;

	/**
	 * Bit masks for the extendedOptionsFlags argument of recognizeTextRegion. Combine them with
	 * bitwise OR. For example, EXPECT_ALL_CAPITALS | EXPECT_DARK_TEXT_ON_LIGHT_BACKGROUND gives
	 * 0x0C. Each new flag needs its own unused bit.
	 */
	public static class FindTextExtendedOptionsFlags {
		public static final int TRUST_MODEL_OF_SMALL_DISTORTIONS            = 0x01;
		public static final int USE_MULTIPLE_RECOGNITION                    = 0x02;
		public static final int EXPECT_ALL_CAPITALS                         = 0x04;
		public static final int EXPECT_DARK_TEXT_ON_LIGHT_BACKGROUND        = 0x08;
		public static final int DISABLE_HIGH_RESOLUTION_IMAGES_DOWNSAMPLING = 0x10;
		public static final int ENABLE_IMAGE_PREPROCESSING                  = 0x20;
		public static final int RECOGNITION_FAST_MODE                       = 0x40;
	}

	/**
	 * Recognizes specified image region of bitmap and returns a result layout.
	 *
	 * @param image
	 *            source bitmap
	 * @param imageRegion
	 *            image region to recognize
	 * @param callbackObject
	 *            ({@link RecognitionCallback} object) callback functor for notification on mid-recognition events
	 *
	 * @return result layout.
	 */
	public abstract MocrLayout recognizeTextRegion(Bitmap image, MocrImageRegion imageRegion,
			RecognitionCallback callbackObject, int extendedOptionsFlags)
		throws LicenseException, IllegalStateException, IOException;

	/**
	 * Special method to recognize text fields on business cards
	 */
	public abstract MocrBusinessCard recognizeBusinessCard(Bitmap image, MocrImageRegion imageRegion, RecognitionCallback callbackObject)
		throws LicenseException, IllegalStateException, IOException;

	/**
	 * Recognizes business card fields in the given region of an NV21 image. It can also fail with
	 * ImageLoadingFailedException.
	 */
	public abstract MocrBusinessCard recognizeBusinessCard(NV21Image image, MocrImageRegion imageRegion, RecognitionCallback callbackObject)
			throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException;
	
	/**
	 * Recognizes a barcode in a bitmap.
	 */
	public abstract MocrBarcode recognizeBarcode(Bitmap image, RecognitionCallback callbackObject)
			throws LicenseException, IllegalStateException, IOException;
	
	/**
	 * Returns barcodes found in a bitmap as a layout.
	 */
	public abstract MocrLayout extractBarcodes(Bitmap image, RecognitionCallback callbackObject) 
			throws LicenseException, IllegalStateException, IOException;

	/**
	 * Returns barcodes found in an NV21 image as a layout. It can also fail with
	 * ImageLoadingFailedException.
	 */
	public abstract MocrLayout extractBarcodes(NV21Image image, RecognitionCallback callbackObject)
			throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException;

	/**
	 * Finds text areas on a still bitmap.
	 */
	public abstract MocrTextAreasOnPhoto findTextOnPhoto(Bitmap image, RecognitionCallback callbackObject) 
			throws LicenseException, IllegalStateException, IOException;
	
	/**
	 * Translates text with the dictionary chosen by setDictionary. In RecognitionManagerImpl, the
	 * dictionary name is null until setDictionary is called.
	 */
	public abstract String translate(String toTranslate, InternalTranslationResult translateResult) throws IOException;

	/**
	 * Stores the dictionary name that later translate calls use. It does not translate anything.
	 */
	public abstract void setDictionary(String dictionaryName);
	
	public abstract boolean isSearchSmallTextModeEnabled();

	/**
	 * Image rotation reported through RecognitionCallback.onRotationTypeDetected.
	 */
	public static enum RotationType {
		NO_ROTATION, CLOCKWISE, UPSIDE_DOWN, COUNTERCLOCKWISE
	}

	/**
	 * Warning delivered with each progress report. NoWarning means nothing was flagged.
	 */
	public static enum RecognitionWarning {
		NoWarning,
		SlowRecognition,
		ProbablyBadImage,
		ProbablyWrongLanguages,
		SureWrongLanguages,
		SmallTextSize,
		LargeTextSize
	}

	/**
	 * The interface for mid-recognition events callback. This callback object is passed to the recognize*()-methods.
	 */
	public static interface RecognitionCallback {
		/**
		 * Reports recognition progress.
		 *
		 * @param done
		 *            current progress value
		 * @return true to cancel recognition or false to continue it
		 */
		boolean onRecognitionProgress(int done, RecognitionWarning warning);

		/**
		 * Notifies about the detected image rotation.
		 *
		 * @param rotationType
		 *            detected image rotation
		 */
		void onRotationTypeDetected(RotationType rotationType);

		/**
		 * Delivers prebuilt word layout information during recognition.
		 */
		void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo prebuiltLayoutInfo);
	}

	/**
	 * Passed to translate with the text to translate. Its mapping field is public and has no
	 * accessor.
	 */
	public static class InternalTranslationResult {
		public int[] mapping;
	}

	/**
	 * Finds text areas on a video frame. The createImage flag is passed through unchanged.
	 */
	public abstract MocrTextAreasOnPhoto findTextOnVideo(NV21Image image, boolean createImage, RecognitionCallback callbackObject) 
			throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException;
	
	public abstract void detectColorsInTextAreas(MocrTextAreasOnPhoto textAreas);
	
	/**
	 * Checks a video frame for text and returns a Rect.
	 */
	public abstract Rect hasTextOnVideo(NV21Image image, RecognitionCallback callbackObject) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException;
	
	public abstract Boolean performMotionCorrection(NV21Image currentFrame, NV21Image referenceFrame, MocrTextAreasOnPhoto textAreas, boolean findQuadrangles) throws LicenseException, IllegalStateException, ImageLoadingFailedException;
	
	/**
	 * Motion correction that takes a skip percentage in addition to the arguments of
	 * performMotionCorrection.
	 */
	public abstract Boolean performMotionCorrectionWithContext(NV21Image currentFrame, NV21Image referenceFrame, MocrTextAreasOnPhoto textAreas, boolean findQuadrangles, int skipPercentage) throws LicenseException, IllegalStateException, ImageLoadingFailedException;
	
	public abstract void performMotionCorrectionSetCurrentFrameAsNewReference();

	public abstract void performMotionCorrectionFreeContext();

	public abstract Point performFastMotionEstimation(NV21Image currentFrame, NV21Image referenceFrame) throws LicenseException, IllegalStateException, ImageLoadingFailedException;

	public abstract int estimateFrameQuality(NV21Image image, int skipPercentage, int wordDensity, Rect largeTextRect) throws IllegalStateException, ImageLoadingFailedException;
	
	/**
	 * The input length must be a multiple of 4, otherwise IllegalArgumentException is thrown. The
	 * result is always exactly 4 points.
	 */
	public abstract Point[] calculateFieldQuadrangle(Point[] textQuadrangles);
}
