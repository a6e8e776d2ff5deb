/*
 * Wraps one merge snapshot: the text areas, plus a status and a document type that arrive as plain
 * ints and are turned into enum constants by position.
 */
package com.mitavik.mobile.ocr4;

import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;

/**
 * The text merged from the frames added to a {@link FrameMerger} so far.
 */
public final class FrameMergerResult {
    /**
     * How much the frames agree on the merged text, from no result yet to a result that no longer changes.
     */
    public enum MergeConfidenceStatus {
        /**
         * Constants are looked up by ordinal, so their order must match the numbers passed to the
         * constructor: 0 is MCS_NotReady and 5 is MCS_Stable.
         */
        MCS_NotReady,
        MCS_Tentative,
        MCS_Verified,
        MCS_Available,
        MCS_TentativelyStable,
        MCS_Stable
    }

    MocrTextAreasOnPhoto _areas;
    private final MergeConfidenceStatus _status;
    private final FrameMerger.DataCaptureDocumentType _documentType;

    FrameMergerResult(MocrTextAreasOnPhoto areas, int status, int documentType) {
        _areas = areas;
        // An int outside 0 to 5 throws ArrayIndexOutOfBoundsException; for example, 2 gives
        // MCS_Verified.
        _status = MergeConfidenceStatus.values()[status];
        _documentType = FrameMerger.DataCaptureDocumentType.values()[documentType];
    }

    public MocrTextAreasOnPhoto getAreasOnPhoto() {
        return _areas;
    }

    public MergeConfidenceStatus getStatus() {
        return _status;
    }

    public FrameMerger.DataCaptureDocumentType getDataCaptureDocumentType() {
        return _documentType;
    }
}
