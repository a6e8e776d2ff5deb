/*
 * Carries one frame's outcome in a single object: the matched scheme, its fields, the stability of
 * the merged result and any warning. These match the arguments of
 * IDataCaptureService.Callback.onFrameProcessed.
 */
package com.mitavik.mobile.rtr.idcapture;

import com.mitavik.mobile.rtr.DataCapture;
import com.mitavik.mobile.rtr.IDataCaptureService;
import com.mitavik.mobile.rtr.IRecognitionService;

/**
 * What the ID capture engine found on a frame, built by the native code.
 */
final class DataCaptureResults {
    DataCapture.DataScheme scheme;
    IDataCaptureService.DataField[] fields;
    IRecognitionService.ResultStabilityStatus stability;
    IRecognitionService.Warning warning;

    DataCaptureResults(DataCapture.DataScheme scheme, IDataCaptureService.DataField[] fields,
                       IRecognitionService.ResultStabilityStatus stability, IRecognitionService.Warning warning) {
        this.scheme = scheme;
        this.fields = fields;
        this.stability = stability;
        this.warning = warning;
    }
}
