/*
 * Stand-in for the native part of com.mitavik.mobile.rtr.ImagingCoreAPI (the imaging engine): the
 * document boundary and the quality for OCR from plain pixel statistics.
 */
package com.mitavik.stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.mitavik.mobile.rtr.ImagingCoreAPI")
public class ShadowImagingCoreAPI {
    private static EngineImage imageOf(Bitmap bitmap) {
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new EngineImage(bitmap.getWidth(), bitmap.getHeight(), argb);
    }

    @Implementation
    protected static int[] nativeDetectDocumentBoundary(Bitmap image, int[] areaOfInterest) {
        return PixelStats.documentBox(imageOf(image), areaOfInterest == null ? null
                : new Rect(areaOfInterest[0], areaOfInterest[1], areaOfInterest[2], areaOfInterest[3]));
    }

    @Implementation
    protected static int[] nativeAssessQualityForOcr(Bitmap image, int[] documentBoundary) {
        Rect area = new Rect(0, 0, image.getWidth(), image.getHeight());
        if (documentBoundary != null) {
            area = new Rect(documentBoundary[0], documentBoundary[1], documentBoundary[0], documentBoundary[1]);
            for (int i = 0; i + 1 < documentBoundary.length; i += 2)
                area.union(documentBoundary[i], documentBoundary[i + 1]);
        }
        return PixelStats.qualityBlocks(imageOf(image), area, 4);
    }
}
