/*
 * Lists the data-capture document profiles, each tying a string id and a display name to a
 * FrameMerger document type. The two static lookups scan the values linearly and return the first
 * profile whose id or type matches, or null.
 */
package com.mitavik.mobile.rtr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mitavik.mobile.ocr4.FrameMerger;

enum DataCaptureProfile {
	BUSINESS_CARDS("BusinessCards", "Business Cards", FrameMerger.DataCaptureDocumentType.BCR),
	INDEXES("INDEXES", "Indexes", FrameMerger.DataCaptureDocumentType.FieldsByIndex),
	PASSPORT_RU("Passport_RU", "Паспорт гражданина РФ", FrameMerger.DataCaptureDocumentType.Passport_RU),
	PASSPORT_RU_TOP("Passport_RU_Top", "Паспорт гражданина РФ: страница 2", FrameMerger.DataCaptureDocumentType.Passport_RU_Top),
	PASSPORT_RU_BOTTOM("Passport_RU_Bottom", "Паспорт гражданина РФ: страница 3", FrameMerger.DataCaptureDocumentType.Passport_RU_Bottom),
	IBAN("IBAN", "IBAN", FrameMerger.DataCaptureDocumentType.IBAN),
	MRZ("MRZ", "MRZ of passport", FrameMerger.DataCaptureDocumentType.MRZ),
	/**
	 * This profile maps to the newer driver-license document type.
	 */
	DRIVER_LICENSE_RU("DriverLicense_RU", "Водительское удостоверение РФ", FrameMerger.DataCaptureDocumentType.DriverLicense_RU_New),
	CUSTOM("CUSTOM", "Custom", FrameMerger.DataCaptureDocumentType.Custom);

	private final String id;
	@NonNull
	private final String name;
	@NonNull
	private final FrameMerger.DataCaptureDocumentType type;

	DataCaptureProfile(String id, @NonNull String name, @NonNull FrameMerger.DataCaptureDocumentType type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	@NonNull
	public String getId() {
		return id;
	}

	@NonNull
	public String getName() {
		return name;
	}

	@NonNull
	public FrameMerger.DataCaptureDocumentType getType() {
		return type;
	}

	@Nullable
	public static DataCaptureProfile getProfileForId(@Nullable String id) {
		for (DataCaptureProfile item : values()) {
			// A null id never matches because equals is called on the stored id, so null is
			// returned.
			if (item.id.equals(id)) return item;
		}
		return null;
	}

	@Nullable
	public static DataCaptureProfile getProfileForType(@Nullable FrameMerger.DataCaptureDocumentType type) {
		for (DataCaptureProfile item : values()) {
			// If several profiles shared a type, the first in declaration order would win.
			if (item.type.equals(type)) return item;
		}
		return null;
	}

}
