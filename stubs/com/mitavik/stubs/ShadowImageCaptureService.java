/*
 * Stand-in for the native document capture engine of com.mitavik.mobile.rtr.ImageCaptureService.
 * Per frame: the document boundary is the box that differs from the frame's border, the quality is
 * the sharpness inside it; the state goes Idle -> Capture -> ResultReady once the boundary has held
 * still over a few frames, and the result is a copy of that frame.
 */
package com.mitavik.stubs;

import android.content.res.AssetManager;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;

@Implements(className = "com.mitavik.mobile.rtr.ImageCaptureService")
public class ShadowImageCaptureService extends ShadowCaptureService {
    /** Frames in a row whose boundary stays within this share of the frame make a result. */
    private static final int STEADY_FRAMES = 3;
    private static final int STEADY_PERCENT = 2;
    private static final int IDLE = 0, CAPTURE = 1, RESULT_READY = 2;

    @RealObject
    private Object service;

    private Rect areaOfInterest;
    private float documentAspect;
    private EngineImage previous;
    private int[] previousBox;
    private int steadyFrames;
    private byte[] resultFrame;
    private int[] resultBox;

    @Implementation
    protected synchronized void nativeImageCaptureServiceInitialize(AssetManager assets, int orientation, int left, int top, int right, int bottom,
                                                                    boolean useDocumentSize, float documentWidth, float documentHeight) {
        areaOfInterest = left == 0 && top == 0 && right == 0 && bottom == 0 ? null : new Rect(left, top, right, bottom);
        documentAspect = useDocumentSize ? documentWidth / documentHeight : 0;
        previous = null;
        previousBox = null;
        steadyFrames = 0;
    }

    @Implementation
    protected synchronized void nativeImageCaptureServiceClose() {
        previous = null;
        resultFrame = null;
    }

    @Implementation
    protected synchronized Object nativeImageCaptureServiceAddImage(ByteBuffer imageBuffer, int offset, int width, int height) {
        EngineImage frame = EngineImage.fromNv21(imageBuffer, offset, width, height, 0);
        Rect within = areaOfInterest == null ? null : new Rect(Math.max(0, areaOfInterest.left), Math.max(0, areaOfInterest.top),
                Math.min(width, areaOfInterest.right), Math.min(height, areaOfInterest.bottom));
        int[] box = PixelStats.documentBox(frame, within);
        if (box != null && documentAspect > 0) {
            float aspect = (float) (box[2] - box[0]) / (box[5] - box[1]);
            if (Math.abs(aspect - documentAspect) > documentAspect / 4 && Math.abs(1 / aspect - documentAspect) > documentAspect / 4)
                box = null;
        }
        int[] shift = previous == null ? new int[2] : PixelStats.shift(frame, previous);
        steadyFrames = box == null ? 0 : isSteady(box, previousBox, width, height) ? steadyFrames + 1 : 1;
        previous = frame;
        previousBox = box;

        int state = box == null ? IDLE : CAPTURE;
        if (steadyFrames >= STEADY_FRAMES) {
            state = RESULT_READY;
            steadyFrames = 0;
            resultFrame = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
            for (int i = 0; i < resultFrame.length; i++)
                resultFrame[i] = imageBuffer.hasArray() ? imageBuffer.array()[offset + i] : imageBuffer.get(offset + i);
            resultBox = box;
        }
        int quality = box == null ? 0 : PixelStats.sharpness(frame, new Rect(box[0], box[1], box[4], box[5])) / 10;
        return status(state, shift, quality, box, box == null ? null : frame);
    }

    private static boolean isSteady(int[] box, int[] previousBox, int width, int height) {
        if (previousBox == null)
            return false;
        for (int i = 0; i < box.length; i++)
            if (Math.abs(box[i] - previousBox[i]) * 100 > STEADY_PERCENT * (i % 2 == 0 ? width : height))
                return false;
        return true;
    }

    @Implementation
    protected synchronized Object nativeImageCaptureServiceGetResult(ByteBuffer resultBuffer, int offset, int width, int height) {
        if (resultBuffer.hasArray())
            System.arraycopy(resultFrame, 0, resultBuffer.array(), offset, Math.min(resultFrame.length, resultBuffer.array().length - offset));
        else
            ((ByteBuffer) resultBuffer.duplicate().clear()).put(resultFrame, 0, Math.min(resultFrame.length, resultBuffer.capacity()));
        EngineImage frame = EngineImage.fromNv21(resultBuffer, offset, width, height, 0);
        return status(RESULT_READY, new int[2], PixelStats.sharpness(frame, new Rect(resultBox[0], resultBox[1], resultBox[4], resultBox[5])) / 10,
                resultBox, frame);
    }

    /** A Status made as the native engine makes it: the constructor, then AddBlock for each block. */
    private Object status(int state, int[] shift, int quality, int[] box, EngineImage frame) {
        int[] q = box == null ? new int[8] : box;
        int[] blocks = frame == null ? new int[0] : PixelStats.qualityBlocks(frame, new Rect(q[0], q[1], q[4], q[5]), 4);
        int count = blocks.length / 6;
        ClassParameter<?>[] parameters = new ClassParameter<?>[14];
        int[] values = {state, shift[0], shift[1], quality};
        for (int i = 0; i < 4; i++)
            parameters[i] = ClassParameter.from(int.class, values[i]);
        parameters[4] = ClassParameter.from(float.class, quality > 40 ? 1f : 0f);
        for (int i = 0; i < 8; i++)
            parameters[5 + i] = ClassParameter.from(int.class, q[i]);
        parameters[13] = ClassParameter.from(int.class, count);
        Object status = ReflectionHelpers.callConstructor(statusClass(), parameters);
        for (int i = 0; i < count; i++) {
            // the engine's block types: 0 and 1 are text, others are not
            int type = blocks[6 * i] == 0 ? 0 : 2;
            ReflectionHelpers.callInstanceMethod(status, "AddBlock", ClassParameter.from(int.class, i), ClassParameter.from(int.class, type),
                    ClassParameter.from(int.class, blocks[6 * i + 1]), ClassParameter.from(int.class, blocks[6 * i + 2]),
                    ClassParameter.from(int.class, blocks[6 * i + 3]), ClassParameter.from(int.class, blocks[6 * i + 4]),
                    ClassParameter.from(int.class, blocks[6 * i + 5]));
        }
        return status;
    }

    private Class<?> statusClass() {
        try {
            return Class.forName("com.mitavik.mobile.rtr.ImageCaptureService$Status", true, service.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
