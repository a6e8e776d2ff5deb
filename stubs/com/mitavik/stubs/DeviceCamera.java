/*
 * Stand-in for the device's camera (android.hardware.Camera) on top of Robolectric's camera shadow:
 * a back camera that looks at a scene, an image set with setScene. While it previews it fills the
 * buffers handed to it with the scene in NV21 and tells the preview's texture view of each frame;
 * a picture is the scene as JPEG; auto focus always succeeds.
 */
package com.mitavik.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    private static final long FRAME_INTERVAL_MS = 50;
    private static volatile Bitmap scene;

    @RealObject
    private Camera camera;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Queue<byte[]> buffers = new ConcurrentLinkedQueue<>();
    private Camera.PreviewCallback previewCallback;
    private boolean previewing;

    /** What the camera looks at. */
    public static void setScene(Bitmap bitmap) {
        scene = bitmap;
    }

    @Resetter
    public static void reset() {
        scene = null;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        // With no camera info added, this stub registers one back camera with orientation 0, so it
        // never reports zero cameras.
        if (ShadowCamera.getNumberOfCameras() == 0) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 0;
            ShadowCamera.addCameraInfo(0, back);
        }
        return ShadowCamera.getNumberOfCameras();
    }

    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("preview-size-values") == null) {
            parameters.set("preview-size-values", "640x480");
            parameters.set("picture-size-values", "1280x960");
            parameters.set("focus-mode-values", Camera.Parameters.FOCUS_MODE_AUTO + "," + Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            parameters.set("flash-mode-values", Camera.Parameters.FLASH_MODE_OFF + "," + Camera.Parameters.FLASH_MODE_TORCH);
        }
        return parameters;
    }

    @Override
    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        previewCallback = callback;
    }

    @Override
    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        buffers.add(buffer);
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (!previewing) {
            previewing = true;
            // Frames come every 50 ms on the main looper, not on the looper of the thread that
            // opened the camera as on a device.
            main.postDelayed(this::frame, FRAME_INTERVAL_MS);
        }
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        previewing = false;
    }

    @Override
    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    /** One preview frame: into a waiting buffer for the preview callback, and onto the texture view. */
    private void frame() {
        if (!previewing)
            return;
        Camera.Size size = getParameters().getPreviewSize();
        Camera.PreviewCallback callback = previewCallback;
        byte[] buffer = callback == null ? null : buffers.poll();
        // With no scene set, no preview callback comes at all, though the texture view is still
        // told of the frame.
        if (buffer != null && scene != null) {
            fillNv21(Bitmap.createScaledBitmap(scene, size.width, size.height, true), buffer);
            callback.onPreviewFrame(buffer, camera);
        }
        TextureView display = DeviceTextureView.display;
        // The view told is the last one whose getSurfaceTexture was called, not the one given to
        // setPreviewTexture as on a real camera.
        if (display != null && display.getSurfaceTextureListener() != null)
            display.getSurfaceTextureListener().onSurfaceTextureUpdated(display.getSurfaceTexture());
        main.postDelayed(this::frame, FRAME_INTERVAL_MS);
    }

    private static void fillNv21(Bitmap frame, byte[] buffer) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
                buffer[y * width + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    buffer[uv] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    buffer[uv + 1] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
    }

    @Override
    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        main.post(() -> callback.onAutoFocus(true, camera));
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        // Preview keeps running after the picture, whereas a real camera stops it once the image
        // is taken.
        main.post(() -> {
            if (shutter != null)
                shutter.onShutter();
            if (raw != null)
                raw.onPictureTaken(null, camera);
            if (postview != null)
                postview.onPictureTaken(null, camera);
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            if (scene != null)
                Bitmap.createScaledBitmap(scene, size.width, size.height, true).compress(Bitmap.CompressFormat.JPEG, 95, picture);
            if (jpeg != null)
                jpeg.onPictureTaken(scene == null ? null : picture.toByteArray(), camera);
        });
    }
}
