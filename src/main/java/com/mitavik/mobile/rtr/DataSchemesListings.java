/*
 * Builds the single data scheme of each built-in profile from the tag enum. PROFILES and
 * DOCUMENT_TYPES are parallel arrays, so a profile name maps to the document type at the same
 * index and back. Business cards nest components under their fields, Simple1 has no fixed fields,
 * and the other types take every tag that carries their prefix.
 */
package com.mitavik.mobile.rtr;

import com.mitavik.mobile.ocr4.FrameMerger.DataCaptureDocumentType;
import com.mitavik.mobile.ocr4.FrameMerger.DataCaptureFieldTag;

import java.util.ArrayList;
import java.util.List;

/**
 * The data schemes of the built-in data capture profiles.
 */
final class DataSchemesListings {
    private DataSchemesListings() {
    }

    /**
     * Index i here pairs with index i of DOCUMENT_TYPES, for example Simple1 with FieldsByIndex
     * and BusinessCards with BCR; both arrays must keep the same length and order.
     */
    private static final String[] PROFILES = {"Passport_RU", "IBAN", "MRZ", "DriverLicense_RU", "Simple1", "BusinessCards"};
    private static final DataCaptureDocumentType[] DOCUMENT_TYPES = {DataCaptureDocumentType.Passport_RU,
            DataCaptureDocumentType.IBAN, DataCaptureDocumentType.MRZ, DataCaptureDocumentType.DriverLicense_RU_New,
            DataCaptureDocumentType.FieldsByIndex, DataCaptureDocumentType.BCR};

    static DataCapture.DataScheme[] getDataSchemesForProfile(String profile) {
        // Names are matched exactly and case-sensitively; an unknown name throws
        // IllegalArgumentException.
        for (int i = 0; i < PROFILES.length; i++)
            if (PROFILES[i].equals(profile))
                return getDataSchemesForProfile(DOCUMENT_TYPES[i]);
        throw new IllegalArgumentException("Unknown profile: " + profile);
    }

    static DataCapture.DataScheme[] getDataSchemesForProfile(DataCaptureDocumentType documentType) {
        String profile = null;
        // The loop does not stop at a match, so a type listed twice would resolve to its last
        // profile.
        for (int i = 0; i < DOCUMENT_TYPES.length; i++)
            if (DOCUMENT_TYPES[i] == documentType)
                profile = PROFILES[i];
        if (profile == null)
            throw new IllegalArgumentException("No built-in scheme for " + documentType);

        List<DataCapture.DataFieldInfo> fields = new ArrayList<>();
        if (documentType == DataCaptureDocumentType.BCR) {
            // Fields follow the BCR_FIELDS order; each field scans all tags for its components, so
            // components come in the enum's order.
            for (DataCaptureFieldTag field : DataCaptureUtils.BCR_FIELDS) {
                List<DataCapture.DataFieldInfo> components = new ArrayList<>();
                for (DataCaptureFieldTag tag : DataCaptureFieldTag.values())
                    if (isBcrComponentOf(tag, field)) {
                        DataCaptureUtils.NamedId component = DataCaptureUtils.getBcrComponentIdName(tag);
                        components.add(new DataCapture.DataFieldInfo(component.Id, component.Name, null));
                    }
                DataCaptureUtils.NamedId namedId = DataCaptureUtils.getBcrDataFieldIdName(field);
                // A field with no components gets null for Components, not an empty array.
                fields.add(new DataCapture.DataFieldInfo(namedId.Id, namedId.Name,
                        components.isEmpty() ? null : components.toArray(new DataCapture.DataFieldInfo[0])));
            }
        } else if (documentType != DataCaptureDocumentType.FieldsByIndex) {
            // the fields of Simple1 are numbered as they are found
            for (DataCaptureFieldTag tag : DataCaptureUtils.getFieldTags(documentType)) {
                DataCaptureUtils.NamedId namedId = DataCaptureUtils.getDataFieldIdName(documentType, tag);
                fields.add(new DataCapture.DataFieldInfo(namedId.Id, namedId.Name, null));
            }
        }
        // The array always holds one scheme whose id is the profile and whose name has spaces for
        // underscores, so Passport_RU becomes Passport RU; for Simple1 the Fields array is empty.
        return new DataCapture.DataScheme[]{
                new DataCapture.DataScheme(profile, profile.replace('_', ' '), fields.toArray(new DataCapture.DataFieldInfo[0]))};
    }

    private static boolean isBcrComponentOf(DataCaptureFieldTag tag, DataCaptureFieldTag field) {
        // Name, address and job parts are mapped explicitly; any other tag is a component of the
        // field whose name plus an underscore it starts with. So BCR_FirstName belongs to
        // BCR_Name, and BCR_Phone is not its own component because its name lacks the trailing
        // underscore.
        switch (tag) {
            case BCR_FirstName: case BCR_MiddleName: case BCR_LastName: case BCR_ExtraName: case BCR_Title: case BCR_Degree:
                return field == DataCaptureFieldTag.BCR_Name;
            case BCR_ZipCode: case BCR_Country: case BCR_City: case BCR_StreetAddress: case BCR_Region:
                return field == DataCaptureFieldTag.BCR_Address;
            case BCR_JobPosition: case BCR_JobDepartment:
                return field == DataCaptureFieldTag.BCR_Job;
            default:
                return tag.name().startsWith(field.name() + "_");
        }
    }
}
