/*
 * Shows an image in a crop view with draggable edges and passes edge changes and button clicks to
 * a presenter, which calls back through the view interface methods to show the image, boundary,
 * progress and strings, or to close. The image, boundary and page info are held in a separate
 * storage fragment added to the fragment manager under a fixed tag, so a recreated instance can
 * look it up again. onCreate resolves that storage before building the presenter. The presenter is
 * started only once onViewCreated has bound all views, and onDestroy removes the storage only when
 * the screen is truly going away.
 */
package com.mitavik.mobile.uicomponents.internal.ui.crop.preview

import android.graphics.Bitmap
import android.graphics.Point
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView

import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.toPointArray
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CapturePageInfo
import com.mitavik.mobile.uicomponents.internal.ui.setEnabledState
import com.mitavik.mobile.uicomponents.internal.ui.setVisible
import com.mitavik.mobile.uicomponents.internal.ui.cropview.CropImageView
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.toSize

class PreviewImageCropFragment : Fragment(), PreviewImageCropView, View.OnClickListener {

    private lateinit var presenter: PreviewImageCropPresenter

    private lateinit var cropImageView: CropImageView
    private lateinit var autoCropButton: View
    private lateinit var fullCropButton: View
    private lateinit var progressBar: View
    private lateinit var cancelButton: TextView
    private lateinit var acceptButton: TextView
    private lateinit var titleTextView: TextView

    /**
     * Non-null only on the instance built by newInstanceForImage; after the system recreates this
     * fragment it starts as null and is filled by the tag lookup in
     * setupPreviewCropStorageFragment.
     */
    private var previewCropStorageFragment: PreviewCropStorageFragment? = null

    companion object {
        private const val IMAGE_STORAGE_FRAGMENT_TAG = "IMAGE_STORAGE_FRAGMENT_TAG"

        fun newInstanceForImage(
            image: Bitmap,
            boundary: List<ImmutablePoint>?,
            capturePageInfo: CapturePageInfo
        ): Fragment = PreviewImageCropFragment().also {
            it.arguments = Bundle()
            // The storage is kept in a field, not in the arguments bundle, so only this exact
            // instance carries it into onCreate.
            it.previewCropStorageFragment = PreviewCropStorageFragment().apply {
                setImage(image)
                setOriginalBoundary(boundary)
                setCapturePageInfo(capturePageInfo)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before createPresenter, which throws if the storage field is still null.
        setupPreviewCropStorageFragment()
        super.onCreate(savedInstanceState)
        presenter = createPresenter()
    }

    private fun createPresenter(): PreviewImageCropPresenter {
        return PreviewImageCropPresenter(
            this,
            previewCropStorageFragment
                ?: throw IllegalStateException("In memory crop storage isn't set")
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.uic_fragment_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cropImageView = view.findViewById(R.id.uic_crop_image_view)
        cropImageView.setOnCropEdgesChangeListener(object : CropImageView.OnCropEdgesChangeListener {
            override fun onCropEdgesChanged(points: List<Point>) {
                presenter.onBoundaryChange(points)
            }
        })
        autoCropButton = view.findViewById(R.id.uic_auto_crop)
        autoCropButton.setOnClickListener(this)
        fullCropButton = view.findViewById(R.id.uic_crop_full)
        fullCropButton.setOnClickListener(this)
        cancelButton = view.findViewById(R.id.uic_crop_cancel)
        cancelButton.setOnClickListener(this)
        acceptButton = view.findViewById(R.id.uic_crop_accept)
        acceptButton.setOnClickListener(this)
        progressBar = view.findViewById(R.id.uic_crop_progress_bar)
        titleTextView = view.findViewById(R.id.uic_crop_title)
        // Called last because presenter callbacks such as showImage and setCropButtonsEnabled
        // write to the lateinit views bound above.
        presenter.onStart()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.uic_crop_cancel -> presenter.onCancelClick()
            // cropEdges may be null, and in that case the presenter receives null instead of a
            // point list.
            R.id.uic_crop_accept -> presenter.onAcceptClick(cropImageView.cropEdges?.points)
            R.id.uic_auto_crop -> presenter.onAutoCropClick()
            R.id.uic_crop_full -> presenter.onFullCropClick()
            else -> error("Unknown button click")
        }
    }

    private fun setupPreviewCropStorageFragment() {
        // A non-null field means first creation, so the storage is added; a null field means
        // recreation, so the existing one is found by tag, and the cast throws if no fragment has
        // that tag.
        if (previewCropStorageFragment != null) {
            requireFragmentManager().beginTransaction()
                .add(previewCropStorageFragment!!, IMAGE_STORAGE_FRAGMENT_TAG)
                .commit()
        } else {
            previewCropStorageFragment = requireFragmentManager()
                .findFragmentByTag(IMAGE_STORAGE_FRAGMENT_TAG) as PreviewCropStorageFragment
        }
    }

    override fun onDestroy() {
        // Storage is dropped when the activity is finishing, kept when state has been saved for
        // later restore, and otherwise dropped only if this fragment or any ancestor is being
        // removed. For example, with a parent being popped, parent.isRemoving is true and the
        // storage is removed.
        val shouldClearStorage = when {
            (activity?.isFinishing == true) -> {
                true
            }
            isStateSaved -> {
                false
            }
            else -> {
                var parentIsRemoved = false
                var parent = parentFragment
                // Walks up the parent chain and stops at the first ancestor that is being removed
                // or at the top.
                while (!parentIsRemoved && (parent != null)) {
                    parentIsRemoved = parent.isRemoving
                    parent = parent.parentFragment
                }
                (isRemoving || parentIsRemoved)
            }
        }
        if (shouldClearStorage) {
            clearStorage()
        }
        // The presenter is stopped whether or not the storage was cleared.
        presenter.onStop()
        super.onDestroy()
    }

    private fun clearStorage() {
        previewCropStorageFragment?.let {
            requireFragmentManager()
                .beginTransaction()
                .remove(it)
                .commit()
        }
    }

    override fun applyStringsFromXmlSettings(settings: XmlUISettings) {
        acceptButton.text = settings.multiPageImage.cropAcceptButton
        cancelButton.text = settings.multiPageImage.cropCancelButton
        titleTextView.text = settings.multiPageImage.previewTitle
    }

    override fun applyWindowInsets(insets: WindowInsets) {
        // Does nothing when the view has not been created or is already gone.
        view?.onApplyWindowInsets(insets)
    }

    override fun showImage(image: Bitmap) {
        cropImageView.setImageBitmap(image)
    }

    override fun showBoundary(documentBoundaryData: DocumentBoundaryData) {
        // The boundary points are passed together with the size carried in the same data object.
        cropImageView.setEdges(
            documentBoundaryData.size.toSize(),
            documentBoundaryData.documentBoundary.toPointArray()
        )
    }

    override fun setCropButtonsEnabled(isFullEnabled: Boolean, isAutoEnabled: Boolean) {
        fullCropButton.setEnabledState(isFullEnabled)
        autoCropButton.setEnabledState(isAutoEnabled)
    }

    override fun showProgress(shouldShow: Boolean) {
        progressBar.setVisible(shouldShow)
        // While progress is shown, dragging and auto crop are disabled and accept and cancel lose
        // their listeners, so taps on them do nothing; the full crop button is left unchanged.
        cropImageView.setDragEnabled(!shouldShow)
        autoCropButton.setEnabledState(!shouldShow)
        if (shouldShow) {
            acceptButton.setOnClickListener(null)
            cancelButton.setOnClickListener(null)
        } else {
            acceptButton.setOnClickListener(this)
            cancelButton.setOnClickListener(this)
        }
    }

    override fun close() {
        // After state is saved the back stack is not popped, so close has no effect in that case.
        if (!requireFragmentManager().isStateSaved) {
            requireFragmentManager().popBackStack()
        }
    }
}
