/*
 * Part of the engine stand-in: builds the project's result objects from recognized words, through
 * their package-private members, as the native engine does through JNI.
 */
package com.mitavik.stubs;

import android.graphics.Point;
import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrBcrComponent;
import com.mitavik.mobile.ocr4.layout.MocrBcrField;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;
import com.mitavik.mobile.ocr4.layout.MocrTranslationSegment;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Layouts {
    /** Characters read with less confidence are marked uncertain. */
    private static final int UNCERTAIN_BELOW = 60;
    private static final int ATTRIBUTE_UNCERTAIN = 0x00010000;

    private Layouts() {
    }

    static <T> T create(Class<T> type) {
        return ReflectionHelpers.callConstructor(type);
    }

    static void call(Object target, String method, Class<?> type, Object argument) {
        ReflectionHelpers.callInstanceMethod(target, method, ClassParameter.from(type, argument));
    }

    /** The words grouped by line, in reading order. */
    static List<List<Tesseract.Word>> lines(List<Tesseract.Word> words) {
        Map<String, List<Tesseract.Word>> lines = new LinkedHashMap<>();
        for (Tesseract.Word word : words)
            lines.computeIfAbsent(word.line, key -> new ArrayList<>()).add(word);
        return new ArrayList<>(lines.values());
    }

    static Rect box(List<Tesseract.Word> words) {
        Rect box = new Rect(words.get(0).box);
        for (Tesseract.Word word : words)
            box.union(word.box);
        return box;
    }

    /** A text line of the words; each word's box is split evenly among its characters, a space between words. */
    static MocrTextLine textLine(List<Tesseract.Word> words) {
        MocrTextLine line = create(MocrTextLine.class);
        Tesseract.Word previous = null;
        for (Tesseract.Word word : words) {
            Rect b = word.box;
            int attributes = word.confidence < UNCERTAIN_BELOW ? ATTRIBUTE_UNCERTAIN : 0;
            if (previous != null)
                addCharacter(line, ' ', new Rect(previous.box.right, b.top, Math.max(previous.box.right, b.left), b.bottom), attributes);
            int n = word.text.length();
            for (int i = 0; i < n; i++)
                addCharacter(line, word.text.charAt(i), new Rect(b.left + b.width() * i / n, b.top, b.left + b.width() * (i + 1) / n, b.bottom), attributes);
            previous = word;
        }
        Rect box = box(words);
        call(line, "setRect", Rect.class, box);
        ReflectionHelpers.callInstanceMethod(line, "setBaseLine", ClassParameter.from(int.class, box.bottom));
        return line;
    }

    private static void addCharacter(MocrTextLine line, char c, Rect rect, int attributes) {
        call(line, "addCharacter", MocrCharacter.class, new MocrCharacter(c, rect.height() / 2, rect, new Point[0], attributes));
    }

    /** A layout with one block of lines per tesseract block. */
    static MocrLayout layout(List<Tesseract.Word> words) {
        MocrLayout layout = create(MocrLayout.class);
        Map<String, MocrTextBlock> blocks = new LinkedHashMap<>();
        for (List<Tesseract.Word> line : lines(words)) {
            String block = line.get(0).line.substring(0, line.get(0).line.indexOf('.'));
            MocrTextBlock textBlock = blocks.get(block);
            if (textBlock == null) {
                textBlock = create(MocrTextBlock.class);
                blocks.put(block, textBlock);
                call(layout, "addTextBlock", MocrTextBlock.class, textBlock);
            }
            call(textBlock, "addTextLine", MocrTextLine.class, textLine(line));
        }
        return layout;
    }

    /** A text area around the words with their line, and the field tag's ordinal (or -1 for none). */
    static MocrTextAreaOnPhoto textArea(List<Tesseract.Word> words, int fieldTag) {
        MocrTextAreaOnPhoto area = create(MocrTextAreaOnPhoto.class);
        setQuadrangle(area, box(words));
        call(area, "addText", MocrTextLine.class, textLine(words));
        if (fieldTag >= 0)
            call(area, "setDataCaptureFieldTag", int.class, fieldTag);
        return area;
    }

    /** The quadrangle of a box from its bottom left corner clockwise, as the engine gives it. */
    static Point[] quadrangle(Rect box) {
        return new Point[]{new Point(box.left, box.bottom), new Point(box.left, box.top), new Point(box.right, box.top), new Point(box.right, box.bottom)};
    }

    static void setQuadrangle(Object target, Rect box) {
        Point[] quadrangle = quadrangle(box);
        for (int i = 0; i < 4; i++)
            ReflectionHelpers.callInstanceMethod(target, "setQuadrangleVertex", ClassParameter.from(int.class, i),
                    ClassParameter.from(int.class, quadrangle[i].x), ClassParameter.from(int.class, quadrangle[i].y));
    }

    static MocrTextAreasOnPhoto textAreas(List<MocrTextAreaOnPhoto> areas) {
        MocrTextAreasOnPhoto result = create(MocrTextAreasOnPhoto.class);
        for (MocrTextAreaOnPhoto area : areas)
            call(result, "addTextArea", MocrTextAreaOnPhoto.class, area);
        return result;
    }

    static void addComponent(MocrTextAreaOnPhoto area, MocrTextAreaOnPhoto component) {
        call(area, "addComponent", MocrTextAreaOnPhoto.class, component);
    }

    static void addTranslation(MocrTextAreaOnPhoto area, String translation, int[] colors) {
        // the engine gives translation colours as BGR
        MocrTranslationSegment segment = ReflectionHelpers.callConstructor(MocrTranslationSegment.class,
                ClassParameter.from(String.class, translation), ClassParameter.from(int.class, bgr(colors[0])),
                ClassParameter.from(int.class, bgr(colors[1])));
        for (int i = 0; i < 4; i++) {
            Point p = area.getQuadrangleVertex(i);
            segment.setQuadrangleVertex(i, p.x, p.y);
        }
        call(area, "addTranslationSegment", MocrTranslationSegment.class, segment);
    }

    private static int bgr(int rgb) {
        return (rgb & 0xff) << 16 | (rgb & 0xff00) | (rgb >> 16 & 0xff);
    }

    static void setImage(MocrTextAreaOnPhoto area, EngineImage image) {
        byte[] gray = new byte[image.width * image.height];
        for (int y = 0; y < image.height; y++)
            for (int x = 0; x < image.width; x++)
                gray[y * image.width + x] = (byte) image.gray(x, y);
        ReflectionHelpers.callInstanceMethod(area, "setImageFromGrayData", ClassParameter.from(int.class, image.width),
                ClassParameter.from(int.class, image.height), ClassParameter.from(byte[].class, gray));
    }

    /** A business card field of the words, with its components as {type ordinal, words}. */
    static MocrBcrField bcrField(int type, List<Tesseract.Word> words, List<Object[]> components) {
        MocrBcrField field = create(MocrBcrField.class);
        call(field, "setType", int.class, type);
        call(field, "addTextLine", MocrTextLine.class, textLine(words));
        call(field, "initBcrComponentsArray", int.class, components.size());
        for (int i = 0; i < components.size(); i++) {
            MocrBcrComponent component = new MocrBcrComponent();
            call(component, "setType", int.class, components.get(i)[0]);
            @SuppressWarnings("unchecked")
            List<Tesseract.Word> componentWords = (List<Tesseract.Word>) components.get(i)[1];
            call(component, "addTextLine", MocrTextLine.class, textLine(componentWords));
            ReflectionHelpers.callInstanceMethod(field, "setBcrComponent", ClassParameter.from(int.class, i),
                    ClassParameter.from(MocrBcrComponent.class, component));
        }
        return field;
    }

    static MocrBusinessCard businessCard(List<MocrBcrField> fields) {
        MocrBusinessCard card = create(MocrBusinessCard.class);
        for (MocrBcrField field : fields)
            call(card, "addBcrField", MocrBcrField.class, field);
        return card;
    }
}
