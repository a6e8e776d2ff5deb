/*
 * A Fragment that shows captured pages in a swipeable pager and hands clicks, popup menu choices
 * and page changes to a PageViewerPresenter. The presenter calls back through the PageViewerView
 * methods to set labels, page number, button states, progress and confirmation dialogs. onCreate
 * reads the start page id and any saved page index and builds the presenter. onViewCreated binds
 * the views before calling presenter.onStart, so the views exist before the presenter pushes
 * state. The current index lives in selectedPageIndex and is written to saved state. onDestroyView
 * stops the presenter and drops view references, and onDestroy dismisses every dialog this
 * fragment showed.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView

import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureMode
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.ui.setEnabledState
import com.mitavik.mobile.uicomponents.internal.ui.setVisible

class PageViewerFragment : Fragment(), View.OnClickListener, PageViewerView, PopupMenu.OnMenuItemClickListener {

    companion object {

        /**
         * Keys for the arguments bundle and the saved instance state bundle.
         */
        private const val START_PAGE_ID_KEY = "START_PAGE_ID_KEY"
        private const val SELECTED_INDEX_KEY = "SELECTED_INDEX_KEY"

        /**
         * Creates PageViewerFragment with given start page.
         */
        fun newInstance(startPageId: String?): Fragment {
            // A null startPageId is stored as given. onCreate reads it back and passes it to the
            // presenter unchanged.
            val fragment = PageViewerFragment()
            val args = Bundle().apply {
                putString(START_PAGE_ID_KEY, startPageId)
            }
            fragment.arguments = args
            return fragment
        }
    }

    // Pages adapter
    private val pagesAdapter = PagesAdapter()

    // Pages preview
    private var pagesViewPager: MultiPageViewPager? = null

    /**
     * Assigned in onCreate. initPagesPreview and onViewCreated both use it, so it must be set
     * before the view is created.
     */
    private lateinit var presenter: PageViewerPresenter

    /**
     * NO_INDEX means no page index was restored from saved state.
     */
    private var selectedPageIndex = PageViewerPresenter.NO_INDEX

    /**
     * View references are nullable because onDestroyView clears them. Presenter callbacks that
     * arrive after that do nothing, thanks to the safe calls.
     */
    private var addPageBtn: Button? = null
    private var doneBtn: Button? = null

    private var deletePageBtn: ImageButton? = null
    private var rotatePageBtn: ImageButton? = null
    private var cropPageBtn: ImageButton? = null

    private var actionsPopupMenuBtn: ImageButton? = null

    private var pageNumberText: TextView? = null
    private var progressView: ProgressBar? = null

    /**
     * Holds every confirmation dialog shown so onDestroy can dismiss it. Entries stay here for the
     * life of the fragment.
     */
    private val dialogList = mutableListOf<Dialog>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val startPageId = arguments?.getString(START_PAGE_ID_KEY)
        // Removing the id means a recreated fragment hands the presenter a null start page id. The
        // restored index below then decides the page instead.
        arguments?.remove(START_PAGE_ID_KEY)
        // Falls back to NO_INDEX both on first creation and when the saved bundle lacks the key.
        selectedPageIndex = savedInstanceState?.getInt(SELECTED_INDEX_KEY, PageViewerPresenter.NO_INDEX)
            ?: PageViewerPresenter.NO_INDEX
        // The presenter gets both the one-time start page id and the restored index, which is
        // NO_INDEX on first creation.
        presenter = PageViewerPresenter(this, startPageId, selectedPageIndex)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.uic_scenario_multi_page_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are looked up and listeners wired before presenter.onStart, because onStart may
        // immediately call back into the view methods.
        setupViews(view)
        presenter.onStart()
    }

    private fun setupViews(view: View) {
        initPagesPreview(view)
        doneBtn = view.findViewById(R.id.uic_multipage_image_capture_done_btn)
        doneBtn?.setOnClickListener(this)

        // The add button gets no click listener here. showMode attaches it, so the button does not
        // respond until the presenter has called showMode.
        addPageBtn = view.findViewById(R.id.uic_multipage_image_capture_add_page_btn)
        deletePageBtn = view.findViewById(R.id.uic_multipage_image_capture_delete_page_btn)
        deletePageBtn?.setOnClickListener(this)
        rotatePageBtn = view.findViewById(R.id.uic_multipage_image_capture_rotate_page_btn)
        rotatePageBtn?.setOnClickListener(this)
        cropPageBtn = view.findViewById(R.id.uic_multipage_image_capture_crop_page_btn)
        cropPageBtn?.setOnClickListener(this)
        actionsPopupMenuBtn = view.findViewById(R.id.uic_multipage_image_capture_actions_popup_menu_btn)
        actionsPopupMenuBtn?.setOnClickListener(this)

        pageNumberText = view.findViewById(R.id.uic_page_text)
        progressView = view.findViewById(R.id.uic_multipage_viewer_progress_bar)
    }

    /**
     * In ordered capture mode the add button is labelled as going to the next document; otherwise
     * it is labelled as adding a page.
     */
    override fun showMode(xmlUISettings: XmlUISettings, mode: CaptureMode) {
        addPageBtn?.apply {
            setOnClickListener(this@PageViewerFragment)
            text = if (mode.ordered) {
                xmlUISettings.multiPageImage.editorNextDocumentButton
            } else {
                xmlUISettings.multiPageImage.editorAddPageButton
            }
        }
    }

    private fun initPagesPreview(view: View) {
        // init pages viewer
        pagesViewPager = view.findViewById(R.id.uic_multipage_image_capture_pages)
        pagesViewPager?.addOnPageChangeListener(PageChangeListener(this))
        pagesViewPager?.adapter = pagesAdapter

        // Page clicks go straight to the presenter, which onCreate has already created by this
        // point.
        pagesAdapter.setOnPageClicked(PageClickHandler(presenter))
    }

    /** The page the pager turned to: the presenter shows its number and actions. */
    fun onPageSelected(index: Int) {
        // Kept so onSaveInstanceState can persist the page the user last turned to.
        selectedPageIndex = index
        presenter.onPageSelected(index)
    }

    override fun onDestroyView() {
        // The presenter is stopped first, while the view references it may still touch are intact.
        presenter.onStop()
        addPageBtn = null
        doneBtn = null
        deletePageBtn = null
        rotatePageBtn = null
        cropPageBtn = null
        actionsPopupMenuBtn = null
        pagesViewPager = null
        pageNumberText = null
        progressView = null
        super.onDestroyView()
    }

    /**
     * Only the buttons registered in setupViews and showMode reach here. Any other id throws, so a
     * new clickable view needs its own branch.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.uic_multipage_image_capture_add_page_btn -> presenter.onAddClick()
            R.id.uic_multipage_image_capture_done_btn -> presenter.onDoneClick()
            R.id.uic_multipage_image_capture_delete_page_btn -> presenter.onDeletePageClick()
            R.id.uic_multipage_image_capture_rotate_page_btn -> presenter.onRotateClick()
            R.id.uic_multipage_image_capture_crop_page_btn -> presenter.onCropClick()
            R.id.uic_multipage_image_capture_actions_popup_menu_btn -> presenter.onActionsPopupMenuClick()
            else -> throw IllegalStateException("Unknown button click")
        }
    }

    override fun showPageNumber(xmlUISettings: XmlUISettings, number: Int, count: Int) {
        // The number is zero-based. For number 0 and count 3, the resource is formatted with 1 and
        // 3. A count of 0 or a negative number leaves the text empty.
        this.pageNumberText?.text = if (count > 0 && number >= 0) {
            resources.getString(xmlUISettings.multiPageImage.editorCurrentDocumentIndexRes, number + 1, count)
        } else {
            ""
        }
    }

    override fun updateCaptureButtons(addPageButtonEnabled: Boolean, doneButtonEnabled: Boolean) {
        addPageBtn?.setEnabledState(addPageButtonEnabled)
        doneBtn?.setEnabledState(doneButtonEnabled)
    }

    /**
     * The single-page delete button and the popup menu button are shown alternately. When all-page
     * actions are visible, delete moves into the popup.
     */
    override fun updateActions(isPerPageActionEnabled: Boolean, isAllPagesActionVisible: Boolean) {
        cropPageBtn?.setEnabledState(isPerPageActionEnabled)
        rotatePageBtn?.setEnabledState(isPerPageActionEnabled)
        deletePageBtn?.setEnabledState(isPerPageActionEnabled)
        deletePageBtn?.setVisible(!isAllPagesActionVisible)
        actionsPopupMenuBtn?.setVisible(isAllPagesActionVisible)
    }

    override fun initPagerAdapter(imageLoader: ImageLoader) {
        pagesAdapter.setImageLoader(imageLoader)
    }

    override fun showProgressView(isProgressShown: Boolean) {
        // While progress shows, all action buttons and paging are disabled. The hide branch only
        // re-enables paging, so buttons stay disabled until the presenter calls
        // updateCaptureButtons or updateActions again.
        if (isProgressShown) {
            progressView?.setVisible(true)
            cropPageBtn?.setEnabledState(false)
            rotatePageBtn?.setEnabledState(false)
            deletePageBtn?.setEnabledState(false)
            addPageBtn?.setEnabledState(false)
            doneBtn?.setEnabledState(false)
            pagesViewPager?.setPagingEnabled(false)
        } else {
            progressView?.setVisible(false)
            pagesViewPager?.setPagingEnabled(true)
        }
    }

    override fun showPages(pageViewModels: Array<PageViewModel>, currentPageIndex: Int, xmlUISettings: XmlUISettings) {
        // The adapter gets the new pages before the pager moves, so currentPageIndex refers to the
        // new array.
        pagesAdapter.setPageViewModels(pageViewModels, xmlUISettings)
        pagesViewPager?.setCurrentItem(currentPageIndex)
    }

    override fun applyStringsFromXmlSettings(settings: XmlUISettings) {
        doneBtn?.text = settings.multiPageImage.editorDoneButton
    }

    /**
     * The positive button forwards to the presenter. The negative button has an empty handler, so
     * the dialog simply closes.
     */
    override fun showDeleteAllConfirmationDialog(xmlUISettings: XmlUISettings) {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(xmlUISettings.multiPageImage.editorDeleteAllWarningTitle)
            .setMessage(xmlUISettings.multiPageImage.editorDeleteAllWarningMessage)
            .setPositiveButton(xmlUISettings.multiPageImage.editorDeleteAllWarningPositiveButton) { _, _ ->
                presenter.onDeleteAllConfirmed()
            }
            .setNegativeButton(xmlUISettings.multiPageImage.editorDeleteAllWarningNegativeButton) { _, _ -> }
            .show()
        dialogList.add(dialog)
    }

    override fun showDeletePageConfirmationDialog(xmlUISettings: XmlUISettings) {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(xmlUISettings.multiPageImage.editorDeletePageWarningTitle)
            .setMessage(xmlUISettings.multiPageImage.editorDeletePageWarningMessage)
            .setPositiveButton(xmlUISettings.multiPageImage.editorDeletePageWarningPositiveButton) { _, _ ->
                presenter.onDeletePageConfirmed()
            }
            .setNegativeButton(xmlUISettings.multiPageImage.editorDeletePageWarningNegativeButton) { _, _ -> }
            .show()
        dialogList.add(dialog)
    }

    override fun applyWindowInsets(insets: WindowInsets) {
        view?.onApplyWindowInsets(insets)
    }

    override fun close() {
        // Leaves the editor by popping the fragment manager back stack. requireFragmentManager
        // throws if the fragment is not attached.
        requireFragmentManager().popBackStack()
    }

    override fun showActionsPopupMenu(
        isPerPageActionsEnabled: Boolean,
        isAllPagesActionsEnabled: Boolean,
        xmlUISettings: XmlUISettings,
    ) {
        // The themed context styles the popup, which is anchored to the actions menu button.
        val contextWrapper = ContextThemeWrapper(context, R.style.MultiPageEditorPopupMenuTheme)
        val popupMenu = PopupMenu(contextWrapper, actionsPopupMenuBtn).apply {
            inflate(R.menu.uic_multipage_page_viewer_popup_menu)
        }
        // Titles are set before highlighting, because highlightDeleteAllPopupItem reads the title
        // it then recolours.
        setPopupMenuItemsEnabled(popupMenu.menu, isPerPageActionsEnabled, isAllPagesActionsEnabled)
        setPopupMenuTitles(popupMenu.menu, xmlUISettings)
        highlightDeleteAllPopupItem(popupMenu.menu, isAllPagesActionsEnabled)
        popupMenu.setOnMenuItemClickListener(this)
        popupMenu.show()
    }

    private fun setPopupMenuItemsEnabled(
        menu: Menu,
        isPerPageActionsEnabled: Boolean,
        isAllPagesActionsEnabled: Boolean,
    ) {
        // Items are only ever disabled here. Otherwise they keep the enabled state the menu
        // resource gives them.
        if (!isPerPageActionsEnabled) {
            menu.findItem(R.id.uic_multipage_image_capture_retake_page_btn).isEnabled = false
            menu.findItem(R.id.uic_multipage_image_capture_delete_page_btn).isEnabled = false
        }
        if (!isAllPagesActionsEnabled) {
            menu.findItem(R.id.uic_multipage_image_capture_delete_all_pages_btn).isEnabled = false
        }
    }

    private fun setPopupMenuTitles(menu: Menu, xmlUISettings: XmlUISettings) {
        menu.findItem(R.id.uic_multipage_image_capture_retake_page_btn).title = xmlUISettings.multiPageImage.editorRetake
        menu.findItem(R.id.uic_multipage_image_capture_delete_page_btn).title = xmlUISettings.multiPageImage.editorDeletePage
        menu.findItem(R.id.uic_multipage_image_capture_delete_all_pages_btn).title = xmlUISettings.multiPageImage.editorDeleteAll
    }

    private fun highlightDeleteAllPopupItem(menu: Menu, isAllPagesActionsEnabled: Boolean) {
        // Only an enabled delete-all item is tinted. The span covers the whole title, from 0 to
        // its length.
        if (isAllPagesActionsEnabled) {
            val deleteAllItem = menu.findItem(R.id.uic_multipage_image_capture_delete_all_pages_btn)
            val text = deleteAllItem.title
            val spannableText = SpannableString(text)
            val color = ContextCompat.getColor(requireContext(), R.color.uic_editor_delete_all_color)
            spannableText.setSpan(ForegroundColorSpan(color), 0, text.length, 0)
            deleteAllItem.title = spannableText
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            // Deleting from the popup calls the same presenter method as the delete button, so
            // both paths lead to the same confirmation.
            R.id.uic_multipage_image_capture_delete_page_btn -> presenter.onDeletePageClick()
            R.id.uic_multipage_image_capture_retake_page_btn -> presenter.onRetakeClick()
            R.id.uic_multipage_image_capture_delete_all_pages_btn -> presenter.onDeleteAllClick()
            else -> throw IllegalStateException("Unknown menu item click")
        }
        // Returning true tells PopupMenu the click was handled.
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // If no page was ever selected and none was restored, NO_INDEX is saved, and onCreate
        // reads it back the same way.
        outState.putInt(SELECTED_INDEX_KEY, selectedPageIndex)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Dismisses every dialog shown during the fragment's life, including ones already closed
        // by the user.
        dialogList.forEach { dialog -> dialog.dismiss() }
        super.onDestroy()
    }
}
