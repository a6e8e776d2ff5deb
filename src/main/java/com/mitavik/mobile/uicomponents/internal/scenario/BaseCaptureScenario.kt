/*
 * Base for scenarios that a capture view drives. The view calls setCameraReady with its parts each
 * time the camera becomes ready, and setCameraStop when it stops; subclasses react in
 * onCameraReady and onCameraStop.
 */
package com.mitavik.mobile.uicomponents.internal.scenario

import android.view.ViewGroup
import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraController
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator

/**
 * A scenario shown by a capture view: it is given the view's parts once the camera is ready, and
 * told when the camera stops.
 */
abstract class BaseCaptureScenario {

    /**
     * What the capture view gives a scenario: its texts, its screens' container, the camera, and
     * the overlay over the camera preview where the camera screen's controls go.
     */
    class Dependencies(
        val uiSettings: UISettings,
        val screenNavigator: ScreenNavigator,
        val camera: CameraController,
        val overlay: ViewGroup
    )

    /**
     * Set only by setCameraReady; reading it before the first call throws, so subclasses use it
     * from onCameraReady on.
     */
    protected lateinit var dependencies: Dependencies
        private set

    open fun setCameraReady(dependencies: Dependencies) {
        this.dependencies = dependencies
        onCameraReady()
    }

    open fun setCameraStop() {
        onCameraStop()
    }

    protected abstract fun onCameraReady()

    protected abstract fun onCameraStop()
}
