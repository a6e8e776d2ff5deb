/*
 * Ties the scenario's lifetime to the camera's. Setting up the view registers the screen
 * navigator, the back listener and the UI settings in a named service-locator scope, and builds
 * the legacy camera on the preview texture. Resume opens the camera, whose ready callback hands
 * the scenario its dependencies; pause stops the scenario and releases the camera. Destroying the
 * view destroys the camera and closes the scope, and back presses reach the most recently set
 * handler before the child back stack.
 */
package com.mitavik.mobile.uicomponents

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.di.serviceLocator
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompat
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatCallbacks
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraController
import com.mitavik.mobile.uicomponents.internal.ui.camera.legacy.CameraLegacy
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTextureView
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackHandler
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackListener
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.internal.utils.Logger

/**
 * The view that shows a capture scenario: an app puts it on screen and hands it the scenario. It
 * owns the camera preview, the overlay for the camera screen's controls and the container of the
 * scenario's other screens; the scenario gets them once the camera is ready and is told when the
 * camera stops. The app's activity passes the back key to [onBackPressed].
 */
class CaptureFragment : Fragment() {

    private companion object {
        const val TAG = "CaptureFragment"
        const val SCOPE = "capture view scope"
        /**
         * The error code the camera reports when taking a picture fails; only this code reaches
         * the controller.
         */
        const val PICTURE_FAILED = -100
        val PREVIEW_SIZE = Size(640, 480)
        val PICTURE_SIZE = Size(1280, 960)
    }

    private var scenario: BaseCaptureScenario? = null
    private var camera: CameraCompat? = null
    private var cameraController: CameraController? = null
    private var screenNavigator: ScreenNavigator? = null
    private var uiSettings: UISettings? = null
    private var isScenarioShown = false
    /**
     * Ordered oldest first, so the last entry gets the back key first.
     */
    private val backHandlers = mutableListOf<BackHandler>()

    private val backListener = object : BackListener {
        override fun set(handler: BackHandler) {
            // Removing first moves a handler that is set again to the end instead of listing it
            // twice.
            backHandlers.remove(handler)
            backHandlers.add(handler)
        }

        override fun remove(handler: BackHandler) {
            backHandlers.remove(handler)
        }
    }

    private val cameraCallbacks = object : CameraCompatCallbacks {
        override fun onBackFacingCameraNotFound() {
            Logger.w(TAG, "The device has no back-facing camera")
        }

        override fun onCameraError(error: Int) {
            Logger.w(TAG, "Camera error $error")
            // Other errors are only logged, and before the scenario has been shown there is no
            // controller, so the error goes nowhere.
            if (error == PICTURE_FAILED) cameraController?.onPictureFailed?.invoke()
        }

        override fun onCameraReady() {
            // Called on every camera-ready event; showScenario ignores all but the first one while
            // the scenario is shown.
            showScenario()
        }
    }

    /** The scenario to show; set it before the view is on screen. */
    fun setScenario(scenario: BaseCaptureScenario) {
        this.scenario = scenario
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.uic_fragment_capture, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navigator = ScreenNavigator(childFragmentManager, R.id.uic_screen_container)
        val settings = UISettings(XmlUISettings.fromResources(requireContext()), view.rootWindowInsets)
        screenNavigator = navigator
        uiSettings = settings
        // The scope must be open before dependencies are added to it; it is closed in
        // onDestroyView, so these objects are registered only while the view exists.
        serviceLocator.openScope(SCOPE)
        serviceLocator.addDependency(ScreenNavigator::class.java, navigator, SCOPE)
        serviceLocator.addDependency(BackListener::class.java, backListener, SCOPE)
        serviceLocator.addDependency(UISettings::class.java, settings, SCOPE)
        // The preview is the layout's texture view, so the camera can only be built once the view
        // exists.
        camera = CameraLegacy(
            requireContext(), cameraCallbacks, null, view.findViewById<AutoFitTextureView>(R.id.uic_camera_preview),
            false, PREVIEW_SIZE, PICTURE_SIZE
        )
    }

    override fun onResume() {
        super.onResume()
        camera?.open()
    }

    override fun onPause() {
        // The scenario is told to stop before the camera it holds is released.
        hideScenario()
        camera?.release()
        super.onPause()
    }

    override fun onDestroyView() {
        camera?.destroy()
        camera = null
        screenNavigator?.release()
        screenNavigator = null
        serviceLocator.closeScope(SCOPE)
        super.onDestroyView()
    }

    /** The scenario gets the view's parts the first time the camera is ready while the view is shown. */
    private fun showScenario() {
        val scenario = scenario ?: return
        if (isScenarioShown) return
        // The flag is set before the view check, so a missing view still counts as shown until the
        // next pause.
        isScenarioShown = true
        val view = view ?: return
        scenario.setCameraReady(
            BaseCaptureScenario.Dependencies(
                uiSettings!!, screenNavigator!!, CameraController(camera!!).also { cameraController = it }, view.findViewById(R.id.uic_camera_overlay)
            )
        )
    }

    private fun hideScenario() {
        if (isScenarioShown) {
            isScenarioShown = false
            // Clearing the flag lets the next camera-ready event after a resume show the scenario
            // again.
            scenario?.setCameraStop()
        }
    }

    /**
     * The back key: the scenario's screen handles it first, then the screens' back stack.
     *
     * @return false when the capture view has nothing left to go back to
     */
    fun onBackPressed(): Boolean {
        // Only the most recently set handler is asked; if it declines, the child back stack is
        // popped instead.
        if (backHandlers.lastOrNull()?.backHandled() == true) return true
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }
        return false
    }
}
