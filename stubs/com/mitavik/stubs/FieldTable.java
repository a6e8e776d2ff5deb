/*
 * Part of the engine stand-in: data fields found in recognized lines by one small table of regular
 * expressions per document type. Each named group is a field tag without its underscores.
 */
package com.mitavik.stubs;

import android.graphics.Rect;

import com.mitavik.mobile.ocr4.FrameMerger.DataCaptureDocumentType;
import com.mitavik.mobile.ocr4.FrameMerger.DataCaptureFieldTag;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FieldTable {
    private FieldTable() {
    }

    private static final String PHONE = "\\+?[\\d(][\\d ()-]{5,}\\d";
    private static final String DATE = "\\d{2}\\.\\d{2}\\.\\d{4}";
    private static final Map<DataCaptureDocumentType, Pattern[]> TABLE = new EnumMap<>(DataCaptureDocumentType.class);

    static {
        TABLE.put(DataCaptureDocumentType.BCR, patterns(
                "(?<BCREmail>[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+)",
                "(?i)(?<BCRWeb>(?:https?://|www\\.)[\\w.-]+\\.[a-z]{2,}\\S*)",
                "(?i)fax\\W*?(?<BCRFax>" + PHONE + ")",
                "(?i)(?:mobile|mob|cell)\\W*?(?<BCRMobile>" + PHONE + ")",
                "(?i)(?:tel|phone|ph)?\\W*?(?<BCRPhone>" + PHONE + ")",
                "(?i)(?<BCRAddress>\\d+\\s+\\w+.*\\b(?:street|st|avenue|ave|road|rd|lane|boulevard|blvd|way)\\b.*)",
                "(?i)(?<BCRCompany>.*\\b(?:inc|ltd|llc|gmbh|corp|corporation|company|group)\\b.*)",
                "(?i)(?<BCRJob>.*\\b(?:manager|director|engineer|developer|officer|president|ceo|cto|designer|consultant)\\b.*)",
                "^(?<BCRName>[A-Z][a-z]+(?: [A-Z][a-z]+){1,2})$"));
        TABLE.put(DataCaptureDocumentType.IBAN, patterns(
                "(?<IBAN>\\b[A-Z]{2}\\d{2}(?: ?[A-Z0-9]{4}){2,7}(?: ?[A-Z0-9]{1,4})?\\b)"));
        TABLE.put(DataCaptureDocumentType.MRZ, patterns(
                "^(?<MRZDocumentType>[A-Z])(?<MRZDocumentSubtype>[A-Z<])(?<MRZIssuingCountry>[A-Z<]{3})"
                        + "(?<MRZLastName>[A-Z]+(?:<[A-Z]+)*)<<(?<MRZGivenName>[A-Z]+(?:<[A-Z]+)*)<*$",
                "^(?<MRZDocumentNumber>[A-Z0-9<]{9})\\d(?<MRZNationality>[A-Z<]{3})(?<MRZBirthDate>\\d{6})\\d"
                        + "(?<MRZSex>[MF<])(?<MRZExpiryDate>\\d{6})\\d(?<MRZPersonalNumber>[A-Z0-9<]{14})\\d{0,2}$"));
        TABLE.put(DataCaptureDocumentType.Passport_RU, patterns(
                "(?<PassportRUSeries>\\b\\d{2} ?\\d{2}) (?<PassportRUNumber>\\d{6}\\b)",
                "(?<PassportRUDepartmentCode>\\b\\d{3}-\\d{3}\\b)",
                "(?<PassportRUDateOfBirth>\\b" + DATE + "\\b)"));
        TABLE.put(DataCaptureDocumentType.DriverLicense_RU_New, patterns(
                "^1\\.\\s*(?<DriverLicenseRUNewLastName>[A-Z]+)$",
                "^2\\.\\s*(?<DriverLicenseRUNewGivenName>[A-Z]+(?: [A-Z]+)*)$",
                "^3\\.\\s*(?<DriverLicenseRUNewBirthDate>" + DATE + ")",
                "^4a\\)\\s*(?<DriverLicenseRUNewIssuingDate>" + DATE + ")",
                "^4b\\)\\s*(?<DriverLicenseRUNewExpiryDate>" + DATE + ")",
                "^5\\.\\s*(?<DriverLicenseRUNewDocumentNumber>\\d{2} ?\\d{2} ?\\d{6})"));
    }

    private static Pattern[] patterns(String... expressions) {
        Pattern[] patterns = new Pattern[expressions.length];
        for (int i = 0; i < expressions.length; i++)
            patterns[i] = Pattern.compile(expressions[i]);
        return patterns;
    }

    private static final Map<String, DataCaptureFieldTag> TAGS = new HashMap<>();

    static {
        for (DataCaptureFieldTag tag : DataCaptureFieldTag.values())
            TAGS.put(tag.name().replace("_", ""), tag);
    }

    private static final Pattern GROUP_NAME = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");

    /** A field: its tag and the parts of the words that hold its text. */
    static final class Field {
        final DataCaptureFieldTag tag;
        final List<Tesseract.Word> words;

        Field(DataCaptureFieldTag tag, List<Tesseract.Word> words) {
            this.tag = tag;
            this.words = words;
        }
    }

    static boolean hasTable(DataCaptureDocumentType documentType) {
        return TABLE.containsKey(documentType);
    }

    /**
     * The fields of a document type on the lines. A business card line gives its first match, or
     * BCR_Text; other lines give every match.
     */
    static List<Field> fields(DataCaptureDocumentType documentType, List<List<Tesseract.Word>> lines) {
        List<Field> fields = new ArrayList<>();
        boolean businessCard = documentType == DataCaptureDocumentType.BCR;
        for (List<Tesseract.Word> line : lines) {
            // a machine readable zone has no spaces
            if (documentType == DataCaptureDocumentType.MRZ)
                line = List.of(new Tesseract.Word(text(line).replace(" ", ""), Layouts.box(line), 100, line.get(0).line));
            boolean found = false;
            for (Pattern pattern : TABLE.get(documentType)) {
                List<Field> matches = matches(pattern, line);
                fields.addAll(matches);
                found |= !matches.isEmpty();
                if (found && businessCard)
                    break;
            }
            if (!found && businessCard)
                fields.add(new Field(DataCaptureFieldTag.BCR_Text, line));
        }
        return fields;
    }

    /** Matches of a caller's expression that its validator accepts, as Custom fields. */
    static List<Field> customFields(String expression, Predicate<String> validator, List<List<Tesseract.Word>> lines) {
        List<Field> fields = new ArrayList<>();
        Pattern pattern = Pattern.compile(expression);
        for (List<Tesseract.Word> line : lines) {
            Matcher m = pattern.matcher(text(line));
            while (m.find())
                if (m.end() > m.start() && validator.test(m.group()))
                    fields.add(new Field(DataCaptureFieldTag.Custom, span(line, m.start(), m.end())));
        }
        return fields;
    }

    private static List<Field> matches(Pattern pattern, List<Tesseract.Word> line) {
        List<Field> fields = new ArrayList<>();
        Matcher m = pattern.matcher(text(line));
        if (!m.find())
            return fields;
        Matcher names = GROUP_NAME.matcher(pattern.pattern());
        while (names.find()) {
            String name = names.group(1);
            if (m.start(name) >= 0 && m.end(name) > m.start(name))
                fields.add(new Field(TAGS.get(name), span(line, m.start(name), m.end(name))));
        }
        return fields;
    }

    static String text(List<Tesseract.Word> line) {
        StringBuilder text = new StringBuilder();
        for (Tesseract.Word word : line)
            text.append(text.length() > 0 ? " " : "").append(word.text);
        return text.toString();
    }

    /** The parts of the words between two offsets of the line's text, each with its share of the word's box. */
    static List<Tesseract.Word> span(List<Tesseract.Word> line, int start, int end) {
        List<Tesseract.Word> words = new ArrayList<>();
        int offset = 0;
        for (Tesseract.Word word : line) {
            int from = Math.max(start, offset) - offset;
            int to = Math.min(end, offset + word.text.length()) - offset;
            if (from < to) {
                int n = word.text.length();
                Rect b = word.box;
                Rect box = new Rect(b.left + b.width() * from / n, b.top, b.left + b.width() * to / n, b.bottom);
                words.add(new Tesseract.Word(word.text.substring(from, to), box, word.confidence, word.line));
            }
            offset += word.text.length() + 1;
        }
        return words;
    }
}
