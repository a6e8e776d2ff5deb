/*
 * Stand-in for the native part of com.mitavik.mobile.ocr4.RecognitionContext, the OCR engine. It
 * keeps the image and settings it is given and answers from them: text through Debian's tesseract,
 * barcodes through zxing, data fields through FieldTable, quality, motion and colours through
 * PixelStats, translation from a plain "word<TAB>translation" dictionary file.
 */
package com.mitavik.stubs;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.mitavik.mobile.ocr4.FrameMerger.DataCaptureDocumentType;
import com.mitavik.mobile.ocr4.FrameMergerResult;
import com.mitavik.mobile.ocr4.NV21Image;
import com.mitavik.mobile.ocr4.RecognitionConfiguration;
import com.mitavik.mobile.ocr4.RecognitionContext;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBcrComponentType;
import com.mitavik.mobile.ocr4.layout.MocrBcrField;
import com.mitavik.mobile.ocr4.layout.MocrBcrFieldType;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(RecognitionContext.class)
public class ShadowRecognitionContext {
    private static final AtomicLong contexts = new AtomicLong();
    private static final int DETECT_PAGE_ORIENTATION = RecognitionConfiguration.ImageProcessingOptions.DETECT_PAGE_ORIENTATION;
    /** The frame that each layout and set of text areas was read from, as the engine keeps it with them. */
    private static final Map<Object, EngineImage> FRAMES = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private RecognitionContext context;

    private EngineImage image;
    private int rowsLoaded;
    private EngineImage reference;
    private int[] imageRegion;
    private int[] findTextRegion;
    private int imageProcessingOptions;
    private int barcodeTypes;
    private Map<String, String> dictionary = Collections.emptyMap();
    private Merger merger;

    // lifecycle

    @Implementation
    protected boolean tryToInstantiateNativeContext() {
        ReflectionHelpers.setField(context, "pointerToNativeContext", contexts.incrementAndGet());
        return true;
    }

    @Implementation
    protected void destroyNativeContextInstance() {
        ReflectionHelpers.setField(context, "pointerToNativeContext", 0L);
    }

    // image input

    @Implementation
    protected boolean initFineImage(int imageWidth, int imageHeight, int imageResolution) {
        image = new EngineImage(imageWidth, imageHeight, new int[imageWidth * imageHeight]);
        rowsLoaded = 0;
        imageRegion = null;
        return true;
    }

    @Implementation
    protected boolean pushFineImageChunk(int numberOfRows, int[] chunkData) {
        if (image == null || rowsLoaded + numberOfRows > image.height)
            return false;
        System.arraycopy(chunkData, 0, image.argb, rowsLoaded * image.width, numberOfRows * image.width);
        rowsLoaded += numberOfRows;
        return true;
    }

    @Implementation
    protected boolean loadVideoFrame(ByteBuffer buffer, int frameOffset, int frameWidth, int frameHeight, int rotation, int imageResolution) {
        image = EngineImage.fromNv21(buffer, frameOffset, frameWidth, frameHeight, rotation);
        imageRegion = null;
        return true;
    }

    @Implementation
    protected boolean loadCurrentVideoFrame(ByteBuffer buffer, int frameOffset, int frameWidth, int frameHeight, int rotation, int imageResolution) {
        return loadVideoFrame(buffer, frameOffset, frameWidth, frameHeight, rotation, imageResolution);
    }

    @Implementation
    protected boolean loadReferenceVideoFrame(ByteBuffer buffer, int frameOffset, int frameWidth, int frameHeight, int rotation, int imageResolution) {
        reference = EngineImage.fromNv21(buffer, frameOffset, frameWidth, frameHeight, rotation);
        return true;
    }

    // settings

    @Implementation
    protected void nativeSetImageProcessingOptions(int options) {
        imageProcessingOptions = options;
    }

    @Implementation
    protected void nativeSetBarcodeTypes(int types, boolean detectOrientation) {
        barcodeTypes = types;
    }

    @Implementation
    protected void nativeSetImageRegion(int[] rects) {
        imageRegion = rects;
    }

    @Implementation
    protected void nativeSetFineFindTextParams(int findMultipleAreasMode, boolean prohibitVerticalText, int verticalEuropeanRotation, int[] rectCoords, int findTextExtendedOptions) {
        findTextRegion = rectCoords;
    }

    @Implementation
    protected boolean nativeSetLanguages(int[] languages) {
        return true;
    }

    @Implementation
    protected boolean nativeSetPatterns(long one, long two, long three, long four, long five) {
        return true;
    }

    @Implementation
    protected boolean nativeSetFindTextPatterns(long findTextPatterns, long secondaryPatterns) {
        return true;
    }

    @Implementation
    protected boolean nativeSetDictionaries(long[] dictionaries) {
        return true;
    }

    @Implementation
    protected boolean nativeSetKeywords(long[] keywords) {
        return true;
    }

    @Implementation
    protected void nativeSetTranslationDictionary(long pointer) {
        dictionary = readDictionary(pointer);
    }

    // recognition

    /** Reports progress; false when the caller asked to stop. */
    private boolean progress(int percent) {
        int goOn = ReflectionHelpers.callInstanceMethod(context, "onRecognitionProgress",
                ClassParameter.from(int.class, percent), ClassParameter.from(int.class, RecognitionManager.RecognitionWarning.NoWarning.ordinal()));
        return goOn != 0;
    }

    /**
     * The words on the image, or inside each rectangle of the region, each rectangle's lines apart;
     * null when stopped. With orientation detection each rectangle is read turned upright, and the
     * angle of the first is reported; the boxes stay in the image's coordinates.
     */
    private List<Tesseract.Word> words(int[] region) {
        if (!progress(0))
            return null;
        boolean detect = (imageProcessingOptions & DETECT_PAGE_ORIENTATION) != 0;
        int[] rects = region == null || region.length == 0 ? new int[]{0, 0, image.width, image.height} : region;
        List<Tesseract.Word> words = new ArrayList<>();
        for (int i = 0; i + 3 < rects.length; i += 4) {
            Rect rect = new Rect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
            EngineImage crop = image.crop(rect);
            int degrees = detect ? Tesseract.orientation(crop) : 0;
            if (detect && i == 0)
                reportRotation(degrees);
            for (Tesseract.Word word : Tesseract.words(crop.turned(degrees), 0, 0)) {
                Rect box = EngineImage.unturned(word.box, degrees, crop.width, crop.height);
                box.offset(Math.max(0, rect.left), Math.max(0, rect.top));
                words.add(new Tesseract.Word(word.text, box, word.confidence, i / 4 + "/" + word.line));
            }
        }
        return progress(100) ? words : null;
    }

    /** Tells the context how far the text was turned clockwise to stand upright. */
    private void reportRotation(int degrees) {
        RecognitionManager.RotationType[] rotations = {RecognitionManager.RotationType.NO_ROTATION, RecognitionManager.RotationType.COUNTERCLOCKWISE,
                RecognitionManager.RotationType.UPSIDE_DOWN, RecognitionManager.RotationType.CLOCKWISE};
        ReflectionHelpers.callInstanceMethod(context, "onRotationTypeDetected", ClassParameter.from(int.class, rotations[degrees / 90].ordinal()));
    }

    private MocrLayout layout(int[] region) {
        List<Tesseract.Word> words = words(region);
        MocrLayout layout = Layouts.layout(words == null ? Collections.<Tesseract.Word>emptyList() : words);
        FRAMES.put(layout, image);
        return layout;
    }

    @Implementation
    protected Object nativeRecognizeTextOnImage() {
        return layout(null);
    }

    @Implementation
    protected Object nativeRecognizeTextOnImageRegion() {
        return layout(imageRegion);
    }

    @Implementation
    protected Object nativeRecognizeTextRegion() {
        return layout(imageRegion);
    }

    @Implementation
    protected Object nativeRecognizeBusinessCardOnImage() {
        List<Tesseract.Word> words = words(imageRegion);
        List<MocrBcrField> fields = new ArrayList<>();
        if (words != null) {
            for (FieldTable.Field field : FieldTable.fields(DataCaptureDocumentType.BCR, Layouts.lines(words))) {
                String type = field.tag.name().substring("BCR_".length());
                fields.add(Layouts.bcrField(MocrBcrFieldType.valueOf(type).ordinal(), field.words, nameComponents(field)));
            }
        }
        return Layouts.businessCard(fields);
    }

    /** A name's words as first, middle and last name: {component type ordinal, words}. */
    private static List<Object[]> nameComponents(FieldTable.Field field) {
        List<Object[]> components = new ArrayList<>();
        if (field.tag != com.mitavik.mobile.ocr4.FrameMerger.DataCaptureFieldTag.BCR_Name || field.words.size() < 2)
            return components;
        int last = field.words.size() - 1;
        for (int i = 0; i <= last; i++) {
            MocrBcrComponentType type = i == 0 ? MocrBcrComponentType.FirstName : i == last ? MocrBcrComponentType.LastName : MocrBcrComponentType.MiddleName;
            components.add(new Object[]{type.ordinal(), Collections.singletonList(field.words.get(i))});
        }
        return components;
    }

    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    private BinaryBitmap barcodeBitmap() {
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.width, image.height, image.argb)));
    }

    /** The engine's flag of a zxing format, or 0 for one it does not know. */
    private static int barcodeType(BarcodeFormat format) {
        String name = format == BarcodeFormat.ITF ? "INTERLEAVED25" : format.name().replace("_", "");
        try {
            return ReflectionHelpers.getStaticField(RecognitionConfiguration.BarcodeType.class, name);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Rect barcodeBox(com.google.zxing.Result result) {
        Rect box = null;
        for (ResultPoint p : result.getResultPoints()) {
            Rect point = new Rect((int) p.getX(), (int) p.getY(), (int) p.getX() + 1, (int) p.getY() + 1);
            if (box == null)
                box = point;
            else
                box.union(point);
        }
        return box == null ? new Rect() : box;
    }

    @Implementation
    protected Object nativeRecognizeBarcodeOnImage() {
        if (!progress(0))
            return null;
        try {
            com.google.zxing.Result result = new MultiFormatReader().decode(barcodeBitmap(), HINTS);
            int type = barcodeType(result.getBarcodeFormat());
            if ((type & barcodeTypes) == 0)
                return null;
            return ReflectionHelpers.callConstructor(MocrBarcode.class, ClassParameter.from(String.class, result.getText()),
                    ClassParameter.from(int.class, type), ClassParameter.from(Rect.class, barcodeBox(result)));
        } catch (NotFoundException e) {
            return null;
        }
    }

    @Implementation
    protected Object nativeExtractBarcodesOnImage() {
        MocrLayout layout = Layouts.create(MocrLayout.class);
        if (!progress(0))
            return layout;
        try {
            for (com.google.zxing.Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(barcodeBitmap(), HINTS)) {
                if ((barcodeType(result.getBarcodeFormat()) & barcodeTypes) == 0)
                    continue;
                MocrTextBlock block = Layouts.create(MocrTextBlock.class);
                Tesseract.Word word = new Tesseract.Word(result.getText(), barcodeBox(result), 100, "barcode");
                Layouts.call(block, "addTextLine", MocrTextLine.class, Layouts.textLine(Collections.singletonList(word)));
                Layouts.call(layout, "addTextBlock", MocrTextBlock.class, block);
            }
        } catch (NotFoundException e) {
            // no barcode: an empty layout
        }
        return layout;
    }

    @Implementation
    protected Object nativeFindTextOnImage(boolean createBitmap) {
        List<MocrTextAreaOnPhoto> areas = new ArrayList<>();
        List<Tesseract.Word> words = words(findTextRegion);
        if (words != null) {
            for (List<Tesseract.Word> line : Layouts.lines(words)) {
                MocrTextAreaOnPhoto area = Layouts.textArea(line, -1);
                if (createBitmap)
                    Layouts.setImage(area, image.crop(Layouts.box(line)));
                areas.add(area);
            }
        }
        MocrTextAreasOnPhoto result = Layouts.textAreas(areas);
        FRAMES.put(result, image);
        return result;
    }

    @Implementation
    protected Object nativeHasTextOnImage() {
        List<Tesseract.Word> words = words(findTextRegion);
        return words == null || words.isEmpty() ? new Rect() : Layouts.box(words);
    }

    @Implementation
    protected void nativeDetectColorsInTextAreas(MocrTextAreasOnPhoto textAreas) {
        for (MocrTextAreaOnPhoto area : textAreas.getTextAreas())
            for (MocrTextLine line : area.getTextLines())
                for (MocrCharacter character : line.getCharacters()) {
                    int[] colors = PixelStats.colors(image, character.getRect());
                    character.setColor(colors[0], colors[1]);
                }
    }

    // video helpers

    private Boolean moveAreas(MocrTextAreasOnPhoto textAreas) {
        if (reference == null)
            return Boolean.FALSE;
        int[] shift = PixelStats.shift(image, reference);
        for (MocrTextAreaOnPhoto area : textAreas.getTextAreas())
            for (int i = 0; i < 4; i++) {
                Point p = area.getQuadrangleVertex(i);
                area.setQuadrangleVertex(i, p.x + shift[0], p.y + shift[1]);
            }
        return Boolean.TRUE;
    }

    @Implementation
    protected Object nativePerformMotionCorrection(MocrTextAreasOnPhoto textAreas, boolean createBitmap) {
        return moveAreas(textAreas);
    }

    @Implementation
    protected Object nativePerformMotionCorrectionWithContext(MocrTextAreasOnPhoto textAreas, boolean createBitmap, int scale) {
        return moveAreas(textAreas);
    }

    @Implementation
    protected void nativePerformMotionCorrectionSetCurrentFrameAsNewReference() {
        reference = image;
    }

    @Implementation
    protected void nativePerformMotionCorrectionFreeContext() {
        reference = null;
    }

    @Implementation
    protected int nativeFastMotionEstimation() {
        int[] shift = reference == null ? new int[2] : PixelStats.shift(image, reference);
        return (shift[0] + 16383) << 16 | (shift[1] + 16383);
    }

    @Implementation
    protected int nativeEstimateFrameQuality(NV21Image frame, int imageResolution, int percentile, int sparse, int[] textRectCoords) {
        EngineImage quality = EngineImage.fromNv21(frame.buffer, frame.buffer.arrayOffset(), frame.width, frame.height, 0);
        return PixelStats.sharpness(quality, new Rect(textRectCoords[0], textRectCoords[1], textRectCoords[2], textRectCoords[3]));
    }

    @Implementation
    protected void nativeScaleTextAreas(MocrTextAreasOnPhoto textAreas, int nominator, int denominator, int dx, int dy) {
        // the areas' quadrangles are scaled by the Java side; the lines and characters are scaled here
        for (MocrTextAreaOnPhoto area : textAreas.getTextAreas())
            for (MocrTextLine line : area.getTextLines()) {
                Layouts.call(line, "setRect", Rect.class, scale(line.getRect(), nominator, denominator, dx, dy));
                for (MocrCharacter character : line.getCharacters())
                    character.setRect(scale(character.getRect(), nominator, denominator, dx, dy));
            }
    }

    private static Rect scale(Rect r, int nominator, int denominator, int dx, int dy) {
        return new Rect(nominator * r.left / denominator + dx, nominator * r.top / denominator + dy,
                nominator * r.right / denominator + dx, nominator * r.bottom / denominator + dy);
    }

    @Implementation
    protected void nativeCalculateFieldQuadrangle(int[] xy, int[] quad) {
        Rect box = new Rect(xy[0], xy[1], xy[0], xy[1]);
        for (int i = 0; i + 1 < xy.length; i += 2)
            box.union(xy[i], xy[i + 1]);
        Point[] corners = Layouts.quadrangle(box);
        for (int i = 0; i < 4; i++) {
            quad[2 * i] = corners[i].x;
            quad[2 * i + 1] = corners[i].y;
        }
    }

    // translation

    private static Map<String, String> readDictionary(long pointer) {
        Map<String, String> words = new HashMap<>();
        byte[] bytes = ShadowDataArray.bytes(pointer);
        if (bytes == null)
            return words;
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            String[] pair = line.split("\t");
            if (pair.length == 2)
                words.put(pair[0].trim().toLowerCase(), pair[1].trim());
        }
        return words;
    }

    /** Each word translated when the dictionary has it; mapping gives, for each output character, the source offset of its word. */
    private static String translate(Map<String, String> dictionary, String source, List<Integer> mapping) {
        StringBuilder out = new StringBuilder();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\p{L}+|[^\\p{L}]").matcher(source);
        while (m.find()) {
            String translation = dictionary.getOrDefault(m.group().toLowerCase(), m.group());
            out.append(translation);
            for (int i = 0; i < translation.length(); i++)
                mapping.add(m.start());
        }
        return out.toString();
    }

    @Implementation
    protected String nativeTranslateText(String source, RecognitionManager.InternalTranslationResult translationResult) {
        List<Integer> mapping = new ArrayList<>();
        String translated = translate(dictionary, source, mapping);
        translationResult.mapping = mapping.stream().mapToInt(Integer::intValue).toArray();
        return translated;
    }

    // frame merger

    /** The merger's settings and the fields of the frames that agreed last. */
    private static final class Merger {
        Rect[] rectsToExtract;
        String customRegExp;
        boolean hasValidator;
        Map<String, String> dictionary;
        DataCaptureDocumentType documentType;
        EngineImage frame;
        List<FieldTable.Field> fields = new ArrayList<>();
        final Agreement agreement = new Agreement();
    }

    @Implementation
    protected void nativeCreateFrameMergerWithParams(Rect areaOfInterest, MocrCharacter[][] characters, Rect[] rects, String customRegExp,
                                                     boolean hasValidator, long dictionary, int documentType) {
        merger = new Merger();
        merger.rectsToExtract = rects;
        merger.customRegExp = customRegExp;
        merger.hasValidator = hasValidator;
        merger.dictionary = readDictionary(dictionary);
        merger.documentType = DataCaptureDocumentType.values()[documentType];
    }

    private Merger merger() {
        if (merger == null)
            nativeCreateFrameMergerWithParams(null, null, null, null, false, 0, DataCaptureDocumentType.None.ordinal());
        return merger;
    }

    @Implementation
    protected void nativeFrameMergerAddTextAreas(MocrTextAreasOnPhoto textAreas, int frameId) {
        List<List<Tesseract.Word>> lines = new ArrayList<>();
        for (MocrTextAreaOnPhoto area : textAreas.getTextAreas())
            for (MocrTextLine line : area.getTextLines())
                lines.add(wordsOf(line));
        addFrame(lines, FRAMES.get(textAreas));
    }

    @Implementation
    protected void nativeFrameMergerAddLayout(MocrLayout layout, int frameId) {
        List<List<Tesseract.Word>> lines = new ArrayList<>();
        for (MocrTextBlock block : layout.getTextBlocks())
            for (MocrTextLine line : block.getTextLines())
                lines.add(wordsOf(line));
        addFrame(lines, FRAMES.get(layout));
    }

    /** The words of a line, split at its spaces, each with the box of its characters. */
    private static List<Tesseract.Word> wordsOf(MocrTextLine line) {
        List<Tesseract.Word> words = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        Rect box = null;
        List<MocrCharacter> characters = new ArrayList<>(line.getCharacters());
        characters.add(new MocrCharacter(' ', 0, new Rect(), new Point[0], 0));
        for (MocrCharacter c : characters) {
            if (c.getUnicode() == ' ') {
                if (text.length() > 0)
                    words.add(new Tesseract.Word(text.toString(), box, 100, "merged"));
                text.setLength(0);
                box = null;
            } else {
                text.append(c.getUnicode());
                if (box == null)
                    box = new Rect(c.getRect());
                else
                    box.union(c.getRect());
            }
        }
        return words;
    }

    private void addFrame(List<List<Tesseract.Word>> lines, EngineImage frame) {
        Merger m = merger();
        m.frame = frame;
        List<FieldTable.Field> fields = new ArrayList<>();
        if (m.documentType == DataCaptureDocumentType.Custom) {
            fields = FieldTable.customFields(m.customRegExp, text -> !m.hasValidator
                    || ReflectionHelpers.<Boolean>callInstanceMethod(context, "onCustomValidate", ClassParameter.from(String.class, text)), lines);
        } else if (FieldTable.hasTable(m.documentType)) {
            fields = FieldTable.fields(m.documentType, lines);
        } else {
            for (List<Tesseract.Word> line : lines)
                if (inRectsToExtract(m, Layouts.box(line)))
                    fields.add(new FieldTable.Field(null, line));
        }
        List<String> signature = new ArrayList<>();
        for (FieldTable.Field field : fields)
            signature.add(field.tag + ":" + FieldTable.text(field.words));
        m.agreement.add(signature);
        m.fields = fields;
    }

    private static boolean inRectsToExtract(Merger m, Rect box) {
        if (m.rectsToExtract == null || m.rectsToExtract.length == 0)
            return true;
        for (Rect rect : m.rectsToExtract)
            if (Rect.intersects(rect, box))
                return true;
        return false;
    }

    @Implementation
    protected Object nativeFrameMergerGetResult() {
        Merger m = merger();
        List<MocrTextAreaOnPhoto> areas = new ArrayList<>();
        for (FieldTable.Field field : m.fields) {
            MocrTextAreaOnPhoto area = Layouts.textArea(field.words, field.tag == null ? -1 : field.tag.ordinal());
            for (Object[] component : nameComponents(field))
                Layouts.addComponent(area, Layouts.textArea(
                        castWords(component[1]), com.mitavik.mobile.ocr4.FrameMerger.DataCaptureFieldTag.valueOf(
                                "BCR_" + MocrBcrComponentType.values()[(Integer) component[0]].name()).ordinal()));
            if (!m.dictionary.isEmpty())
                Layouts.addTranslation(area, translate(m.dictionary, FieldTable.text(field.words), new ArrayList<>()),
                        m.frame == null ? new int[]{0xff000000, 0xffffffff} : PixelStats.colors(m.frame, Layouts.box(field.words)));
            areas.add(area);
        }
        int status = m.agreement.status(FrameMergerResult.MergeConfidenceStatus.values().length);
        return ReflectionHelpers.callConstructor(FrameMergerResult.class, ClassParameter.from(MocrTextAreasOnPhoto.class, Layouts.textAreas(areas)),
                ClassParameter.from(int.class, status), ClassParameter.from(int.class, m.documentType.ordinal()));
    }

    @SuppressWarnings("unchecked")
    private static List<Tesseract.Word> castWords(Object words) {
        return (List<Tesseract.Word>) words;
    }

    @Implementation
    protected Object nativeFrameMergerGetResultAsAreasOnPhoto() {
        return nativeFrameMergerGetResult();
    }
}
