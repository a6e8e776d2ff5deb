/*
 * The page id comes in the fragment arguments. Once UISettings and PageRepository are available,
 * the page's original image and boundary are loaded into the CropImageView, starting from the
 * whole image when the page has no boundary. Accept passes the corners, in original-image
 * coordinates, to PageRepository.cropPage. Both buttons then leave by popping the back stack.
 */
package com.mitavik.mobile.uicomponents.internal.ui.crop.page

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.di.DependencyInstances
import com.mitavik.mobile.uicomponents.internal.di.LifecycleServiceLocator
import com.mitavik.mobile.uicomponents.internal.di.serviceLocator
import com.mitavik.mobile.uicomponents.internal.scenario.common.fullBoundary
import com.mitavik.mobile.uicomponents.internal.scenario.common.toPointArray
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageRepository
import com.mitavik.mobile.uicomponents.internal.ui.cropview.CropImageView
import com.mitavik.mobile.uicomponents.internal.ui.setVisible
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint

/**
 * Crops a stored page anew: its original image with its boundary, whose corners the user moves;
 * Accept stores the new crop, Cancel leaves the page as it was.
 */
class PageCropFragment : Fragment(), LifecycleServiceLocator.Listener {

    companion object {
        private const val PAGE_ID_KEY = "PAGE_ID_KEY"

        /**
         * Create the fragment through this factory; onCreate refuses to run without the page id it
         * stores.
         */
        fun newInstance(pageId: String): Fragment = PageCropFragment().apply {
            arguments = Bundle().apply { putString(PAGE_ID_KEY, pageId) }
        }
    }

    private lateinit var pageId: String
    private var cropImageView: CropImageView? = null
    private var pageRepository: PageRepository? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments throw IllegalArgumentException at creation instead of failing later.
        pageId = requireNotNull(arguments?.getString(PAGE_ID_KEY)) { "No page to crop" }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.uic_fragment_page_crop, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cropImageView = view.findViewById(R.id.uic_page_crop_image_view)
        view.findViewById<View>(R.id.uic_page_crop_cancel).setOnClickListener { close() }
        view.findViewById<View>(R.id.uic_page_crop_accept).setOnClickListener { accept() }
        // onDependenciesAvailable runs once both are available; the registration lasts as long as
        // the view.
        serviceLocator.registerListener(this, setOf(UISettings::class.java, PageRepository::class.java))
    }

    override fun onDestroyView() {
        serviceLocator.unregisterListener(this)
        // Dropping the view reference means a load result that arrives late finds no view and does
        // nothing.
        cropImageView = null
        super.onDestroyView()
    }

    override fun onDependenciesAvailable(dependencyInstances: DependencyInstances) {
        val uiSettings = dependencyInstances.getInstance(UISettings::class.java)
        view?.findViewById<TextView>(R.id.uic_page_crop_accept)?.text = uiSettings.xmlUISettings.multiPageImage.cropAcceptButton
        view?.findViewById<TextView>(R.id.uic_page_crop_cancel)?.text = uiSettings.xmlUISettings.multiPageImage.cropCancelButton
        uiSettings.windowInsets?.let { view?.onApplyWindowInsets(it) }
        // The page is loaded again each time dependencies become available. The result may come
        // later, after the view is gone, and show guards against that.
        pageRepository = dependencyInstances.getInstance(PageRepository::class.java).also { repository ->
            repository.loadPageForCrop(pageId) { original, boundary -> show(original, boundary) }
        }
    }

    override fun onDependenciesMustBeReleased() {
        // After release, Accept can no longer store the crop, but it still closes the screen.
        pageRepository = null
    }

    private fun show(original: Bitmap?, boundary: List<ImmutablePoint>?) {
        val cropView = cropImageView ?: return
        // The progress bar is hidden even when the load gave no image, which leaves the screen
        // without one.
        view?.findViewById<View>(R.id.uic_page_crop_progress_bar)?.setVisible(false)
        original ?: return
        cropView.setImageBitmap(original)
        val edges = boundary ?: fullBoundary(original.width, original.height)
        // The size given is the bitmap's own, so setEdges scales by 1 and the points stay as
        // loaded.
        cropView.setEdges(Size(original.width, original.height), edges.toPointArray())
    }

    private fun accept() {
        // Nothing has been shown yet, so there is nothing to accept and the screen stays.
        val points = cropImageView?.cropEdges?.points ?: return
        pageRepository?.cropPage(pageId, points.map { ImmutablePoint(it.x, it.y) })
        close()
    }

    private fun close() {
        // FragmentManager throws if the back stack is popped after state is saved, so in that case
        // the screen stays as it is.
        if (!requireFragmentManager().isStateSaved) {
            requireFragmentManager().popBackStack()
        }
    }
}
