/*
 * Derives public field ids and display names from the engine's tag names by stripping a
 * document-type prefix and splitting camel case. getFieldTags and getDataFieldIdName decide which
 * tags belong to a document type, and the BCR helpers do the same for business card fields and
 * their components.
 */
package com.mitavik.mobile.rtr;

import com.mitavik.mobile.ocr4.FrameMerger.DataCaptureDocumentType;
import com.mitavik.mobile.ocr4.FrameMerger.DataCaptureFieldTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Public ids and names of the engine's field tags. A tag "Passport_RU_DateOfBirth" of the
 * document type Passport_RU has the id "DateOfBirth" and the name "Date Of Birth".
 */
final class DataCaptureUtils {
    private DataCaptureUtils() {
    }

    static final class NamedId {
        final String Id;
        final String Name;

        NamedId(String id, String name) {
            Id = id;
            Name = name;
        }
    }

    /**
     * The BCR helpers cut this many characters from the tag name without checking the prefix, so
     * they must be given BCR tags only.
     */
    private static final String BCR_PREFIX = DataCaptureDocumentType.BCR.name() + "_";

    /** Business card fields that hold components; the others are their components. */
    static final DataCaptureFieldTag[] BCR_FIELDS = {
            DataCaptureFieldTag.BCR_Phone, DataCaptureFieldTag.BCR_Fax, DataCaptureFieldTag.BCR_Mobile,
            DataCaptureFieldTag.BCR_Email, DataCaptureFieldTag.BCR_Web, DataCaptureFieldTag.BCR_Address,
            DataCaptureFieldTag.BCR_Name, DataCaptureFieldTag.BCR_Company, DataCaptureFieldTag.BCR_Job,
            DataCaptureFieldTag.BCR_Text};

    static NamedId getBcrDataFieldIdName(DataCaptureFieldTag tag) {
        return namedId(tag.name().substring(BCR_PREFIX.length()));
    }

    static NamedId getBcrComponentIdName(DataCaptureFieldTag tag) {
        // Underscores left after the prefix are dropped, so a tag BCR_Phone_X gives the id PhoneX
        // and the name Phone X.
        return namedId(tag.name().substring(BCR_PREFIX.length()).replace("_", ""));
    }

    /**
     * @return null when the tag is not a field of the document type
     */
    static NamedId getDataFieldIdName(DataCaptureDocumentType documentType, DataCaptureFieldTag tag) {
        String prefix = documentType.name() + "_";
        if (tag == null)
            return null;
        // A tag named exactly like the type is that type's own field; for example, a tag IBAN for
        // the type IBAN would give the id IBAN.
        if (tag.name().equals(documentType.name()))
            return namedId(tag.name());
        if (!tag.name().startsWith(prefix))
            return null;
        return namedId(tag.name().substring(prefix.length()));
    }

    /**
     * The tags of the fields of a document type, in the engine's order.
     */
    static List<DataCaptureFieldTag> getFieldTags(DataCaptureDocumentType documentType) {
        List<DataCaptureFieldTag> tags = new ArrayList<>();
        // Scans every tag, so the list follows the enum's declaration order and is empty when no
        // tag matches.
        for (DataCaptureFieldTag tag : DataCaptureFieldTag.values())
            if (getDataFieldIdName(documentType, tag) != null)
                tags.add(tag);
        return tags;
    }

    private static NamedId namedId(String id) {
        // Inserts a space at each lowercase-to-uppercase boundary: DateOfBirth becomes Date Of
        // Birth, while IBAN and boundaries at digits stay unsplit.
        return new NamedId(id, id.replaceAll("(?<=[a-z])(?=[A-Z])", " "));
    }
}
