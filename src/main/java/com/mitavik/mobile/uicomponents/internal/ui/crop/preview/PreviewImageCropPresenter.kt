/*
 * The presenter follows the fragment's onStart and onStop, registering for its four dependencies
 * and releasing them. Each time they arrive it fills the view from PreviewCropStorageFragment and
 * keeps any boundary the user has edited. Edits come in through onBoundaryChange or the Auto and
 * Full buttons. Accept saves through PageRepository with a weak callback, then either opens
 * PageViewerFragment or closes.
 */
package com.mitavik.mobile.uicomponents.internal.ui.crop.preview

import android.graphics.Bitmap
import android.graphics.Point
import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.di.DependencyInstances
import com.mitavik.mobile.uicomponents.internal.di.LifecycleServiceLocator
import com.mitavik.mobile.uicomponents.internal.di.serviceLocator
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.fullBoundary
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureModeHolder
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.OnPageSavedLogic
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.Page
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageRepository
import com.mitavik.mobile.uicomponents.internal.ui.multipage.PageViewerFragment
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize
import java.lang.ref.WeakReference

/**
 * The preview of a captured page: Auto shows the document's boundary found on it, Full the whole
 * image; Accept saves the page cropped to the boundary shown, Cancel drops it.
 */
class PreviewImageCropPresenter(
    private val view: PreviewImageCropView,
    private val storage: PreviewCropStorageFragment
) : LifecycleServiceLocator.Listener {

    private var pageRepository: PageRepository? = null
    private var modeHolder: CaptureModeHolder? = null
    private var screenNavigator: ScreenNavigator? = null
    /**
     * The boundary last shown or dragged, in image coordinates. It stays null until either happens
     * and is kept when dependencies reload and refill the view.
     */
    private var boundary: List<Point>? = null

    /**
     * Held in a field so that the weak reference handed to save stays reachable for as long as
     * this presenter is.
     */
    private val saveCallback = object : PageRepository.SaveCallback {
        override fun onImageCropped(image: Bitmap) {
        }

        override fun onPageSaved(pageId: String, pages: List<Page>) {
            onSaved(pageId, pages)
        }
    }

    fun onStart() {
        serviceLocator.registerListener(
            this,
            setOf(UISettings::class.java, PageRepository::class.java, CaptureModeHolder::class.java, ScreenNavigator::class.java)
        )
    }

    fun onStop() {
        serviceLocator.unregisterListener(this)
    }

    override fun onDependenciesAvailable(dependencyInstances: DependencyInstances) {
        val uiSettings = dependencyInstances.getInstance(UISettings::class.java)
        pageRepository = dependencyInstances.getInstance(PageRepository::class.java)
        modeHolder = dependencyInstances.getInstance(CaptureModeHolder::class.java)
        screenNavigator = dependencyInstances.getInstance(ScreenNavigator::class.java)
        view.applyStringsFromXmlSettings(uiSettings.xmlUISettings)
        uiSettings.windowInsets?.let(view::applyWindowInsets)
        // Without an image, only the strings and insets are applied.
        val image = storage.image ?: return
        view.showImage(image)
        // The boundary is chosen in this order: the user's boundary, then the one stored with the
        // capture, then the image's full corners.
        val shown = boundary?.map { ImmutablePoint(it.x, it.y) } ?: storage.originalBoundary ?: fullBoundary(image.width, image.height)
        view.showBoundary(DocumentBoundaryData(ImmutableSize(image.width, image.height), shown))
        // Full is always offered; Auto is offered only when a stored boundary exists to return to.
        view.setCropButtonsEnabled(isFullEnabled = true, isAutoEnabled = storage.originalBoundary != null)
    }

    /**
     * While these are released, Accept does nothing and a finished save only hides the progress.
     */
    override fun onDependenciesMustBeReleased() {
        pageRepository = null
        modeHolder = null
        screenNavigator = null
    }

    /**
     * Only records the boundary; no redraw is asked for.
     */
    fun onBoundaryChange(points: List<Point>) {
        boundary = points
    }

    /**
     * Nothing happens before the image is stored.
     */
    private fun show(points: List<ImmutablePoint>) {
        val image = storage.image ?: return
        boundary = points
        view.showBoundary(DocumentBoundaryData(ImmutableSize(image.width, image.height), points))
    }

    /**
     * Does nothing when no boundary was stored.
     */
    fun onAutoCropClick() {
        storage.originalBoundary?.let(::show)
    }

    fun onFullCropClick() {
        storage.image?.let { show(fullBoundary(it.width, it.height)) }
    }

    fun onCancelClick() {
        view.close()
    }

    fun onAcceptClick(points: List<Point>?) {
        // Returns silently when the repository is released or the storage is not yet filled, so
        // the progress is never shown.
        val repository = pageRepository ?: return
        val image = storage.image ?: return
        val info = storage.capturePageInfo ?: return
        view.showProgress(true)
        // The points passed in win, then the last shown or dragged boundary, then the stored one.
        // The result is null when all three are absent.
        val accepted = (points ?: boundary)?.map { ImmutablePoint(it.x, it.y) } ?: storage.originalBoundary
        repository.save(info, image, accepted, WeakReference(saveCallback))
    }

    /** The viewer opens in place of the preview when the scenario wants it after this page, else the camera comes back. */
    private fun onSaved(pageId: String, pages: List<Page>) {
        view.showProgress(false)
        // With dependencies released, the screen stays on the preview.
        val modeHolder = modeHolder ?: return
        val navigator = screenNavigator
        // Without a navigator the viewer cannot open, so the preview closes, just as when the
        // scenario does not ask for the viewer.
        if (navigator != null && OnPageSavedLogic(modeHolder).shouldShowPageViewerAfterSave(pages.size)) {
            modeHolder.startAsEditorPageId = pageId
            // The preview is popped first, so the viewer takes its place and Back from the viewer
            // does not return to the preview.
            navigator.fragmentManager.popBackStack()
            navigator.fragmentManager.beginTransaction()
                .replace(navigator.containerId, PageViewerFragment.newInstance(pageId))
                .addToBackStack(null)
                .commit()
        } else {
            view.close()
        }
    }
}
