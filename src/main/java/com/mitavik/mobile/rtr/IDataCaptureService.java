/*
 * Extends the live recognition service with a data capture profile and a per-frame callback. The
 * callback reports the matched scheme and its fields, each with its text, its corner points and
 * its nested component fields.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Point;

/**
 * Live data capture: the fields of a profile's schemes found in the camera frames.
 */
public interface IDataCaptureService extends IRecognitionService {
    IDataCaptureProfileBuilder configureDataCaptureProfile();

    interface Callback extends IRecognitionService.Callback {
        void onFrameProcessed(DataCapture.DataScheme scheme, DataField[] fields, ResultStabilityStatus resultStatus, Warning warning);
    }

    final class DataField {
        public final String Id;
        public final String Name;
        public final String Text;
        public final Point[] Quadrangle;
        public final DataField[] Components;

        /**
         * Package-private, so only this package creates fields; the arrays are stored as given.
         */
        DataField(String id, String name, String text, Point[] quadrangle, DataField[] components) {
            Id = id;
            Name = name;
            Text = text;
            Quadrangle = quadrangle;
            Components = components;
        }
    }
}
