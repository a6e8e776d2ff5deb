/*
 * Stand-in for the device's display of a texture view (android.view.TextureView): a view that is
 * laid out has its surface, as it has on a device's hardware-accelerated window. The camera
 * stand-in tells the last such view of each preview frame.
 */
package com.mitavik.stubs;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTextureView;

@Implements(TextureView.class)
public class DeviceTextureView extends ShadowTextureView {
    static volatile TextureView display;

    @RealObject
    private TextureView view;

    private SurfaceTexture surface;

    @Resetter
    public static void reset() {
        display = null;
    }

    @Implementation
    protected boolean isAvailable() {
        return view.isAttachedToWindow();
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        // Unlike TextureView, which gives null until its surface is ready, this stub makes a
        // surface on the first call.
        if (surface == null)
            surface = new SurfaceTexture(false);
        display = view;
        return surface;
    }
}
