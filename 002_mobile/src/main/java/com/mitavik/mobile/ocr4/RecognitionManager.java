package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;

import java.io.IOException;
import java.io.InputStream;

/**
 * Recognition entry points on a context held through RecognitionContextHolder. Per the method
 * docs, calls can fail with the holder's exceptions, and some throw IllegalStateException once the
 * context has been released.
 */
public interface RecognitionManager extends RecognitionContextHolder {

    /**
     * Callback contract. The Bitmap and InputStream overloads of extractBarcodes, findTextOnVideo
     * and hasTextOnVideo document that a null callback is allowed; the other callback-taking
     * methods require one. Progress is reported per percent, so at least 100 calls are made per
     * run. Any work done in onRecognitionProgress is repeated that many times, and returning false
     * cancels the run.
     */
    public interface RecognitionCallback {

		/**
		 * Called whenever engine is ready to return progress information. It's called for every percent of progress, which means at least 100 times for each recognition.
		 *
		 * @param progressPercents - percentage of progress.
		 * @param warning - warning.
		 * @return Once this method is implemented, recognition continues in case true is returned. Otherwise, recognition is cancelled.
		 */
		boolean onRecognitionProgress(int progressPercents, RecognitionWarning warning);

        /**
         * Receives one of the four RotationType values. NO_ROTATION is one of them, so being
         * called does not by itself mean the image was turned.
         */
        void onRotationTypeDetected(RotationType rotationType);

        /** Gets pre-initialized layout of words if there is a way to get it without running full recognition cycle. */
        void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo info);
    }

    /** Sets number of threads for recognition.
     *
     * @param nrThreads - Number of threads to use in each layout block.
     */
    public void setRecognizerThreadsCount(int nrThreads) throws IllegalStateException;

    /**
     * The configuration every recognition call of this manager is run with.
     */
    public RecognitionConfiguration getRecognitionConfiguration();

    /**
     * Recognizes as much text as possible on the given image.
     *
     * @param image - a Bitmap with one of the following configurations: ARGB_8888 and RGB_565. The only working <code>config</code> for text recognition is ARGB_8888
     * @param callbackObject - set of functional callbacks - be aware, it can not be null.
     *
     * @return A class comprising the structure and contents of the text on the given image. Each block of text is represented a separate {@link MocrLayout} object. All blocks of texts are presented in the one object, which is {@link MocrLayout.SpecialZone}.
     *
     * @throws Exception exceptions raised by {@link RecognitionContextHolder#getContext()}
     */
    public MocrLayout recognizeText(Bitmap image, RecognitionCallback callbackObject) throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException;

    /**
     * Recognizes as much text as possible on the given image.
     *
     * @param image - NV21 image.
     * @param callbackObject - set of functional callbacks - be aware, it can not be null.
     *
     * @return A class comprising the structure and contents of the text on the given image. Each block of text is represented a separate {@link MocrLayout} object. All blocks of texts are presented in the one object, which is {@link MocrLayout.SpecialZone}.
     *
     * @throws Exception exceptions raised by {@link RecognitionContextHolder#getContext()}
     */
    public MocrLayout recognizeText(NV21Image image, RecognitionCallback callbackObject) throws RecognitionFailedException, BadLicenseException, IllegalStateException,
            IOException, ImageLoadingFailedException;

    /**
     * Recognizes as much text as possible in a region of image specified by <code>imageRegion</code> parameter. 
     *
     * The difference between this method and recognizeTextRegion() method: 
       
	<ul>
		<li> The <code>recognizeText(...,imageRegion,...)</code> uses the segmentation information returned by findTextOnPhoto(...) method as would the recognizeText(Bitmap image, CallbackObject callbackObject) method. This way the number of paragraphs and other attributes of layout may vary.
		
		<li> The recognizeTextRegion(image, imageRegion, callbackObject, blockAttributes) assumes that layout imageRegion is a synonym for a paragraph. That is number of paragraphs we get is 1.
	</ul>
 
     * @param image - a Bitmap with one of the following configurations: ARGB_8888 and RGB_565. The only working <code>config</code> for text recognition is ARGB_8888
     * @param imageRegion - value that represents a rectangle region to be recognized on a given image and text properties to search.
     * For example, to run recognition on the whole image width, you can increase the height of the returned imageRegion on 1.3 times.
     * @param callbackObject - set of functional callbacks - be aware, it can not be null.
     *
     * @return A class has the same structure as the mentioned above, i.e. comprising all text blocks found in a specified region under one {@link MocrLayout.SpecialZone}. Each block of text is represented a separate {@link MocrLayout} object.
     *
     * @throws Exception exceptions raised by {@link RecognitionContextHolder#getContext()}
     */
    public MocrLayout recognizeText(Bitmap image, MocrImageRegion imageRegion, RecognitionCallback callbackObject) throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException;


	/**
	 * Takes imageRegion as exactly one paragraph, whereas recognizeText(Bitmap, MocrImageRegion,
	 * RecognitionCallback) segments the region itself. blockAttributes is an int with no
	 * documented range.
	 */
	public MocrLayout recognizeTextRegion(Bitmap image, MocrImageRegion imageRegion, RecognitionCallback callbackObject, int blockAttributes) throws RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException;


    /** The same as {@link #recognizeText(Bitmap, RecognitionCallback)} but with image loading options.
     *
     * @param imageLoadingOptions Image loading options.
     *
     * @throws ImageLoadingFailedException if image is incorrect.
     * @throws RecognitionFailedException if recognition is failed.
     */
    public MocrLayout recognizeText(InputStream imageStream, ImageLoadingOptions imageLoadingOptions, RecognitionCallback callback) throws ImageLoadingFailedException,
            RecognitionFailedException, BadLicenseException, IllegalStateException, IOException;

    /**
     * Recognizes business card fields manually on the given image: first name, last name, company, address, phone number, zip code, fax, e-mail.
     *
     * <p>Speed of recognition may be affected by the <code>ImageSizeConstraint</code> parameter set, of the recognition settings, provided to
     * {@link RecognitionManagerConfiguration#setRecognitionSettings(RecognitionSettings)}. If you're not sure tune it up, use
     * {@link com.mitavik.mobile.ocr4.RecognitionSettings.ImageSizeConstraint#NONE_MAX_SPECIFIED_SIZE} value.
     *
     * @param image - a Bitmap with one of the following configurations: ARGB_8888 and RGB_565. The only working <code>config</code> for text recognition is ARGB_8888
     * @param callbackObject - set of functional callbacks - be aware, it can not be null.
     *
     * @return A class comprising the structure and contents of the text on the given image. Each business card field is represented a separate {@link MocrLayout} object. All blocks of texts are presented in the one object, which is {@link MocrLayout.SpecialZone}.
     *
     * @throws Exception exceptions raised by {@link RecognitionContextHolder#getContext()}
     */
    public MocrBusinessCard recognizeBusinessCard(Bitmap image, RecognitionCallback callbackObject) throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException;

    /**
     * Recognizes business card fields manually on the given image: first name, last name, company, address, phone number, zip code, fax, e-mail.
     *
     * <p>Speed of recognition may be affected by the <code>ImageSizeConstraint</code> parameter set, of the recognition settings, provided to
     * {@link RecognitionManagerConfiguration#setRecognitionSettings(RecognitionSettings)}. If you're not sure tune it up, use
     * {@link com.mitavik.mobile.ocr4.RecognitionSettings.ImageSizeConstraint#NONE_MAX_SPECIFIED_SIZE} value.
     *
     * @param image - NV21 image.
     * @param callbackObject - set of functional callbacks - be aware, it can not be null.
     *
     * @return A class comprising the structure and contents of the text on the given image. Each business card field is represented a separate {@link MocrLayout} object. All blocks of texts are presented in the one object, which is {@link MocrLayout.SpecialZone}.
     *
     * @throws Exception exceptions raised by {@link RecognitionContextHolder#getContext()}
     */
    public MocrBusinessCard recognizeBusinessCard(NV21Image image, RecognitionCallback callbackObject) throws RecognitionFailedException, BadLicenseException, IllegalStateException,
            IOException, ImageLoadingFailedException;

    /**
     * The same as {@link #recognizeText(InputStream, ImageLoadingOptions, RecognitionCallback)} but returns business card fields.
     */
    public MocrBusinessCard recognizeBusinessCard(InputStream imageStream, ImageLoadingOptions imageLoadingOptions, RecognitionCallback callback) throws ImageLoadingFailedException,
            RecognitionFailedException, BadLicenseException, IllegalStateException, IOException;

    /**
     * Recognizes the first barcode found on the <code>image</code>.
     * Reading deformed barcodes is not supported.
     * First of all, it's necessary to detect and include Barcode recognition block in {@link MocrLayout.SpecialZone#getBlocks()}
     * of the returned layout.
     *
     * Speed of recognition may be affected by the <code>ImageSizeConstraint</code> parameter set, of the recognition settings, provided to
     * {@link RecognitionManagerConfiguration#setRecognitionSettings(RecognitionSettings)}. If you're not sure tune it up, use
     * {@link com.mitavik.mobile.ocr4.RecognitionSettings.ImageSizeConstraint#NONE_MAX_SPECIFIED_SIZE} value.
     *
     * @param image - a Bitmap with one of the following configurations: ARGB_8888 and RGB_565. The only working <code>config</code> for text recognition is ARGB_8888
     * @param callbackObject - set of functional callbacks - be aware, it can not be null.
     *
     * @return Returns a class comprising the structure and contents of the text on the given image. If barcode is not recognized or found, then blocks of <code>SpecialZone</code> do not
     * have Barcode recognition block.
     *
     * @throws Exception exceptions raised by {@link RecognitionContextHolder#getContext()}
     */
    public MocrBarcode recognizeBarcode(Bitmap image, RecognitionCallback callbackObject) throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException;

    /**
     * The same as {@link #recognizeBarcode(Bitmap, RecognitionCallback)} but with image loading options.
     * @throws ImageLoadingFailedException if image is incorrect.
     * @throws RecognitionFailedException if recognition is failed.
     */
    public MocrBarcode recognizeBarcode(InputStream imageStream, ImageLoadingOptions imageLoadingOptions, RecognitionCallback callbackObject) throws ImageLoadingFailedException,
            RecognitionFailedException, BadLicenseException, IllegalStateException, IOException;

    /**
     * Extracts barcode from the given picture on the <code>image</code>.
     * Block with type of Barcode is included in {@link MocrLayout.SpecialZone#getBlocks()}.
     * If no barcode was found, {@link MocrLayout.SpecialZone#getBlocks()} is empty.
     *
     * <p>It's necessary to include {@link FeatureFlags#enableBarcodeExtraction()} flag
     * in FeatureFlag set provide to {@link #setFeatureFlags(FeatureFlags)} in order to work properly.
     * However in case flag is not add, it's fairly equal to {@link #recognizeBarcode(Bitmap, RecognitionCallback)}.
     * Reading deformed barcodes is not supported.
     *
     * Speed of recognition may be affected by the <code>ImageSizeConstraint</code> parameter set, of the recognition settings, provided to
     * {@link RecognitionManagerConfiguration#setRecognitionSettings(RecognitionSettings)}. If you're not sure tune it up, use
     * {@link com.mitavik.mobile.ocr4.RecognitionSettings.ImageSizeConstraint#NONE_MAX_SPECIFIED_SIZE} value.
     *
     * @param image - a Bitmap with one of the following configurations: ARGB_8888 and RGB_565. The only working <code>config</code> for text recognition is ARGB_8888
     * @param callbackObject - set of functional callbacks, may be null.
     *
     * @return <code>ZoneInfo</code> class comprising the sizes, the region of an original image and barcode block.
     *
     * @throws Exception exceptions raised by {@link RecognitionContextHolder#getContext()}
     */
    public MocrLayout extractBarcodes(Bitmap image, RecognitionCallback callbackObject) throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException;

    /**
     * Extracts barcode from the given picture on the <code>image</code>.
     * Block with type of Barcode is included in {@link MocrLayout.SpecialZone#getBlocks()}.
     *
     * <p>If no barcode was found, {@link MocrLayout.SpecialZone#getBlocks()} is empty.
     * It's necessary to include {@link FeatureFlags#enableBarcodeExtraction()} flag
     * in FeatureFlags set provide to {@link #setFeatureFlags(FeatureFlags)} in order to work properly.
     * However in case flag is not add, it fairly equal to {@link #recognizeBarcode(Bitmap, RecognitionCallback)}.
     * Reading deformed barcodes is not supported.
     *
     * @param image - NV21 image.
     * @param callbackObject - set of functional callbacks - be aware, it can not be null.
     *
     * @return <code>ZoneInfo</code> class comprising the sizes, the region of an original image and barcode block.
     *
     * @throws Exception if recognition failed
     */
    public MocrLayout extractBarcodes(NV21Image image, RecognitionCallback callbackObject) throws RecognitionFailedException, BadLicenseException, IllegalStateException,
            IOException, ImageLoadingFailedException;

    /** The same as {@link #extractBarcodes(Bitmap, RecognitionCallback)} but with image loading options.
     * @throws ImageLoadingFailedException if image is incorrect.
     * @throws RecognitionFailedException if recognition is failed.
     */
    public MocrLayout extractBarcodes(InputStream imageStream, ImageLoadingOptions imageLoadingOptions, RecognitionCallback callbackObject) throws ImageLoadingFailedException,
            RecognitionFailedException, BadLicenseException, IllegalStateException, IOException;

    /** Finds blocks of text, zones having possible-text pattern, photos and graphics on <code>image</code>.
     *
     * <p>Available features of segmentation method include: skew correction invariance; scale invariance and robustness when noise involved. The text is extracted even from such difficult contexts as polygraphic and graphic elements. In addition, it handles both dark-on-light and light-on-dark scenarios and provides reasonable coherence of words grouping into text blocks.
     *
     * <p>Our delimitation of blocks follows the rules:
     * <ul>
     * <li>Each block contains text belonged to the same context.</li>
     * <li>Block of text follow the horizontal orientation.</li>
     * <li>Block cannot overlap any other zone
     * </ul>
     *
     * <p>This function doesn't return the results of zone recognition. It just determines whether the text is on the <code>image</code> or not.

     * @param image - image to be found blocks of text on, zones having possible-text pattern, photos and graphics
     * @param callbackObject - set of functional callbacks - be aware, it can not be null.
     *
     * @return Segmentation information in <code>TextAreasOnPhoto</code> class, which represents two globally available classes: <code>OnePhotoFrameInfo</code> and
     *		<code>OneTextAreaOnPhoto</code>. Class <code>OnePhotoFrameInfo</code> provides information about text on <code>image</code>, namely: <code>imSizeX</code>,
     *		<code>imSizeY</code>; the region of an original image that is defined by <code>ImageRect</code> class. The core of segmentation algorithm is class
     *		<code>OneTextAreaOnPhoto</code>, which is the structure that defines characteristics of every zone described above.
     *
     * @throws Exception exceptions raised by {@link RecognitionContextHolder#getContext()}
     */
    public MocrTextAreasOnPhoto findTextOnPhoto(Bitmap image, RecognitionCallback callbackObject) throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException;

	/** Gets SearchSmallTextMode set in {@link RecognitionSettings}.
	 * @return <code>True</code> if SearchSmallTextMode set to <code>true</code> otherwise <code>False</code>.
	 * @throws IllegalStateException if context was released
	 */
	public boolean isSearchSmallTextModeEnabled();


	/**
	 * Runs segmentation on given frame and returns the confidence measures of textness for each rectangular zone. 
     *
     * Suffers from narrow depth of segmentation restored. It can be tuned a little with <code>ImageRect</code> of <code>callbackObject</code>, which specifies the region which 
     * the frame will be be cropped with by the center.
     *
     * Not thread-sage.
     *
	 * @param image - NV21 image.
	 * @param createBitmap - whether a bitmap is created.
	 * @param callbackObject - interface with the progress callback. Can be null.
     *
	 * @return Segmentation information in <code>TextAreasOnPhoto</code> class, which represents two globally available classes: <code>OnePhotoFrameInfo</code> and
     * <code>OneTextAreaOnPhoto</code>. Class <code>OnePhotoFrameInfo</code> provides information about text on <code>image</code>, namely: <code>imSizeX</code>,
     * <code>imSizeY</code>; the region of an original image that is defined by <code>ImageRect</code> class. The core of segmentation algorithm is class
     * <code>OneTextAreaOnPhoto</code>, which is the structure that defines characteristics of every zone described above.
	 *
	 * @throws RecognitionFailedException if recognition is failed.
	 */
	public MocrTextAreasOnPhoto findTextOnVideo(NV21Image image, boolean createBitmap, RecognitionCallback callbackObject) throws RecognitionFailedException, BadLicenseException,
            IllegalStateException, IOException, ImageLoadingFailedException;


	/** For the textAreas found on the last image in the video stream, the function detects colors and returns the corresponding color table. The color detection algorithm is tuned for
	recognition frames with dark text on very light background. The detection is made by small chunks 5x5 and then aggregated in larger chunks, which are returned as the result.
     *
	 * @param textAreas - textareas for which one has to detect colors in the last frame.
    */
	public void detectColorsInTextAreas(MocrTextAreasOnPhoto textAreas);

	/** The details of an image that the function just manipulated can be retrieved here.
    *
    * <p> Floodsgare the library with tasks, keeping the UI responsive and using whatever resource scheduler you like.
    * Not true responsive, because waiting, sometimes up to a second, is still possible. Some execution time is reserved for preprocessing
    * (so it anyway could be inconveniently big for your favorite scheduler). For functional-only ends, it will do. Feel free to use it.
    *
    * <p>However, we recommend calling this function via scheduler to force the best, minimizing the time the UI gets stuck on. In addition, you might want to follow the processing quality/UI responsiveness tradeoff,
    * depending on how much staggering you can manage and how many OCR results will be lost in each case. From all of the above, respectively, pass or discard the result
    * and call with the next (every second, every tenth, every hundredth) frame.
    *
    * <p>The function changes the current frame in place: after call all data previously contained
    * in <code>image</code> are discarded.
    *
    * @param image - negative NV21 image.
    * @param callbackObject - interface with the progress callback. Can be null.
	 *
	 * @return the rectangle returned by the recognition context.

	 * @throws RecognitionFailedException if recognition is failed.
	 */
	public Rect hasTextOnVideo(NV21Image image, RecognitionCallback callbackObject) throws RecognitionFailedException, BadLicenseException, IllegalStateException,
            IOException, ImageLoadingFailedException;

    /**
    * Estimates the shift between the reference and current frame for the given textAreas.
    * This function is supposed to be called with the same textAreas over and over until they move away and we have to call the THWhere next.
    *
    * The "Reference frame" is a brand new concept introduced to follow many frames limb in limb. It is set to the very first frame and stays the same until you change it.
    * The first parameter passed in hosts the current frame while the second argument has to be the reference frame.
    *
    * You have to update the reference frame periodically according to the comparison quality you need versus computational speed. Refer to function performMotionCorrectionSetCurrentFrameAsNewReference
    * for more details.
    *
    * <p>Floodsgare the library with tasks, keeping the UI responsive and using whatever resource scheduler you like.
    * Not true responsive, because waiting, sometimes up to a second, is still possible. Some execution time is reserved for preprocessing
    * (so it anyway could be inconveniently big for your favorite scheduler). For functional-only ends, it will do. Feel free to use it.
    *
    * <p>However, we recommend calling this function via scheduler to force the best, minimizing the time the UI gets stuck on. In addition, you might want to follow the processing quality/UI responsiveness tradeoff,
    * depending on how much staggering you can manage and how many OCR results will be lost in each case. From all of the above, respectively, pass or discard the result
    * and call with the next (every second, every tenth, every hundredth) frame.
    *
    * @param currentFrame - the latest frame to be checked against the reference frame.
    * @param referenceFrame - the reference frame for tracking. It does not change through a series of tracking steps.
    * @param textAreas - list of blocks of text, zones having possible-text pattern, photos and graphics on the image where one needs to tract the shift. The very first call for a new set of areas will initiate your tracking.
    * @param createBitmap - whether a bitmap is created.
     *
    * @return the motion correction result.
    *
	* @throws RecognitionFailedException if recognition is failed.
    */
    public Boolean performMotionCorrection(NV21Image currentFrame, NV21Image referenceFrame, MocrTextAreasOnPhoto textAreas, boolean createBitmap) throws RecognitionFailedException, BadLicenseException,
            IllegalStateException, ImageLoadingFailedException;

    /**
     * The same as {@link #performMotionCorrection(NV21Image, NV21Image, MocrTextAreasOnPhoto, boolean)},
     * but based on evaluate <code>scale</code> that can be set once.
     */
    public Boolean performMotionCorrectionWithContext(NV21Image currentFrame, NV21Image referenceFrame, MocrTextAreasOnPhoto textAreas, boolean createBitmap, int scale) throws RecognitionFailedException,
            BadLicenseException, IllegalStateException, ImageLoadingFailedException;

	/** Makes the current frame the new reference frame for motion correction. */
	public void performMotionCorrectionSetCurrentFrameAsNewReference();

	/** Use this function to release the memory allocated for a tracking context that you are done with. */
	public void performMotionCorrectionFreeContext();

/** Estimates frame quality: blur and the distance to the text areas (relative, between 0 and 1000 magnitude, and absolute, in pixels).

     *
     * @param image - a frame to estimate.
     * @param percentile - [0 .. 100] blur estimate on image gradients.
     * @param sparse - Enter 0, 1, or 2. Affects how many rectangles in the segm-n map are included in statistics: 0: all, 1: a fraction, 2: a small fraction.
     * @param textRect - The blur is calculated only in this rectangle. null - everywhere.
	 *
     * @return The frame blurriness in [0, 1000] scale.
	 *
	 * @throws RecognitionFailedException if recognition is failed.
	 */
	public int estimateFrameQuality(NV21Image image, int percentile, int sparse, Rect textRect) throws RecognitionFailedException,IllegalStateException, ImageLoadingFailedException;



    /** Image data rotation.
     */
    public enum RotationType
    {
        /** No rotation. */
        NO_ROTATION,
        /** Clockwise */
        CLOCKWISE,
        /** Upside Down */
        UPSIDE_DOWN,
        /** Counterclockwise */
        COUNTERCLOCKWISE
    }

	/**
	Possible warnings on recognition processing.
	1. NoWarning — no warnings
	2. SlowRecognition — recognition process takes too much time, most likely due to a picture being too complex
	or the characters being of unknown types, e.g. not belonging to a one particular alphabet,
	or the language and the characters don't match, etc.
	3. ProbablyBadImage — it's likely the image was blurry (e.g. a focusing issue) or the resolution was too small.
	Unfortunately, there are no precise metrics so, it looks more like an educated guess.
	4. ProbablyWrongLanguages — it's likely that the text contains characters from languages that not declared in the current set.
	5. SureWrongLanguages — it's clear, that the text contains characters from languages that not declared in the current set.
	6. SmallTextSize - it's likely that there is a text that is too small for recognition. Especially italic fonts can be almost illegible even to the human eye if they're too small. This warning may appear
	if unrecognized characters are found in the recognized text.
	7. LargeTextSize - it's likely that there is a text that is too large for recognition. This warning may appear if finger prints are found at top left or top right corner of the block bounding rectangle.
	warning won't appear until the recognition process stops.
	*/
	public enum RecognitionWarning
	{
		/**
		 * Declaration order follows the numbered list above. Reordering or inserting constants
		 * changes ordinal() and the order of values().
		 */
		NoWarning,
		SlowRecognition,
		ProbablyBadImage,
		ProbablyWrongLanguages,
		SureWrongLanguages,
		SmallTextSize,
		LargeTextSize
	}
}
