/*
 * Drives the multipage page viewer by turning the repository's page list into pager view models,
 * which are captured pages plus placeholders, then tracking the selected page and enabling or
 * disabling the capture and page actions. onStart registers with the service locator, and onStop
 * unregisters. onDependenciesAvailable wires the collaborators, resets the session limit and
 * subscribes to page updates; onDependenciesMustBeReleased undoes this. Each onPagesUpdated
 * rebuilds the view models, resolves the selection and the capture-limit flag, then refreshes the
 * view. Actions that return to capture rewrite the session limit on the shared CaptureModeHolder
 * and close the view, while edits go to the repository and show progress until the next update.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.view.WindowInsets
import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.di.DependencyInstances
import com.mitavik.mobile.uicomponents.internal.di.LifecycleServiceLocator
import com.mitavik.mobile.uicomponents.internal.di.serviceLocator
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureLimit
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureMode
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureModeHolder
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.Page
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageRepository
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageSettingsHolder
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.SessionLimit
import com.mitavik.mobile.uicomponents.internal.ui.crop.page.PageCropFragment
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackHandler
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackListener
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario

/**
 * Presenter for the multipage image editor's page viewer.
 */
class PageViewerPresenter(
    private val view: PageViewerView,
    private var startPageId: String?,
    private var selectedPageIndex: Int
) : LifecycleServiceLocator.Listener, PageRepository.UpdateListener, BackHandler {

    /**
     * Dependency fields are null until onDependenciesAvailable and again after
     * onDependenciesMustBeReleased, so every use goes through ?. or an early return.
     */
    private var uiSettings: UISettings? = null
    private var pageRepository: PageRepository? = null
    private var pageSettingsHolder: PageSettingsHolder? = null
    private var actions: PageViewerActions? = null
    private var modeHolder: CaptureModeHolder? = null
    private var screenNavigator: ScreenNavigator? = null
    /**
     * Rebuilt on each onPagesUpdated and holds placeholders as well as captured pages;
     * selectedPageIndex indexes into this array.
     */
    private var pageViewModels = emptyArray<PageViewModel>()
    private var backListener: BackListener? = null
    /**
     * Recomputed on every page update; it is true only under a Fixed capture limit once the
     * captured count reaches pageCount.
     */
    private var isCaptureLimitReached: Boolean = false

    fun onStart() {
        // The listed types are the ones onDependenciesAvailable later reads from
        // DependencyInstances.
        serviceLocator.registerListener(
            this,
            setOf(PageRepository::class.java,
                ScreenNavigator::class.java, ImageLoader::class.java, CaptureModeHolder::class.java,
                PageViewerActions::class.java, PageSettingsHolder::class.java,
                BackListener::class.java, UISettings::class.java))
    }

    fun onStop() {
        serviceLocator.unregisterListener(this)
    }

    fun onPageSelected(index: Int) {
        // Stores the pager's position before refreshing, because showPageNumber and the per-page
        // action checks both read selectedPageIndex.
        selectedPageIndex = index
        showPageNumber()
        updateActionState()
    }

    private fun updateActionState() {
        val captureLimit = modeHolder?.mode?.captureLimit ?: return
        // With a Fixed limit the two capture buttons get opposite flags: for pageCount 3, two
        // captured pages give (true, false) and three give (false, true). Other limits enable
        // both.
        if (captureLimit is CaptureLimit.Fixed) {
            view.updateCaptureButtons(!isCaptureLimitReached, isCaptureLimitReached)
        } else {
            view.updateCaptureButtons(true, true)
        }

        // Counts every view model, placeholders included, so an ordered session with one captured
        // page and two placeholders still enables all-page actions.
        val isAllPageActionsEnabled = pageViewModels.size > 1
        view.updateActions(isPerPageActionsEnabled(), isAllPageActionsEnabled)
    }

    private fun isPerPageActionsEnabled(): Boolean {
        // Per-page actions apply only to a real captured page; an out-of-range index or a
        // placeholder gives false.
        if (pageViewModels.indices.contains(selectedPageIndex)) {
            return pageViewModels[selectedPageIndex] is PageViewModel.Captured
        }

        return false
    }

    private fun getIndexOfPageIdInPageViewModels(pageId: String): Int {
        val index = pageViewModels.indexOfFirst { viewModel ->
            viewModel is PageViewModel.Captured && viewModel.pageId == pageId
        }
        // indexOfFirst yields -1 when no captured page has this id, so a missing id selects page 0
        // instead of leaving the index invalid.
        return if (index !in pageViewModels.indices) 0 else index
    }

    private fun isAllPageActionsEnabled(): Boolean {
        return pageViewModels.any { viewModel ->
            viewModel is PageViewModel.Captured
        }
    }

    private fun showPageNumber() {
        val captureLimit = modeHolder?.mode?.captureLimit ?: return
        val xmlUISettings = uiSettings?.xmlUISettings ?: return

        // Shows the fixed target as the total, for example 2 of 5, even while some slots are still
        // placeholders; otherwise the total is the number of view models.
        val numberOfPages = if (captureLimit is CaptureLimit.Fixed) {
            captureLimit.pageCount
        } else {
            pageViewModels.size
        }

        view.showPageNumber(xmlUISettings, selectedPageIndex, numberOfPages)
    }

    fun onAddClick() {
        // When modeHolder is null, nothing happens and the view stays open.
        modeHolder?.apply {
            // Reset the session limit to free capture
            mode = mode.copy(sessionLimit = SessionLimit.Free)
            view.close()
        }
    }

    fun onDoneClick() {
        actions?.onDoneCallback?.invoke()
    }

    fun onActionsPopupMenuClick() {
        val xmlUISettings = uiSettings?.xmlUISettings ?: return
        view.showActionsPopupMenu(
            isPerPageActionsEnabled(),
            isAllPageActionsEnabled(),
            xmlUISettings)
    }

    fun onDeletePageClick() {
        val xmlUISettings = uiSettings?.xmlUISettings ?: return
        view.showDeletePageConfirmationDialog(xmlUISettings)
    }

    fun onDeletePageConfirmed() {
        checkSelectedPage { pageId ->
            pageRepository?.deletePage(pageId)
            // The spinner stays visible until onPagesUpdated hides it after the repository reports
            // the change.
            view.showProgressView(isProgressShown = true)
        }
    }

    fun onDeleteAllClick() {
        val xmlUISettings = uiSettings?.xmlUISettings ?: return
        view.showDeleteAllConfirmationDialog(xmlUISettings)
    }

    fun onDeleteAllConfirmed() {
        // Resets to Free before clearing, so the capture screen is back in free mode if the editor
        // closes on the resulting empty list.
        modeHolder?.apply {
            // Reset the session limit to free capture
            mode = mode.copy(sessionLimit = SessionLimit.Free)
            pageRepository?.clear()
            view.showProgressView(isProgressShown = true)
        }
    }

    fun onRetakeClick() {
        if (pageViewModels.indices.contains(selectedPageIndex)) {
            // Retake only makes sense for a captured page; placeholders and AddPages entries
            // return without changing the mode.
            val pageId = (pageViewModels[selectedPageIndex] as? PageViewModel.Captured)?.pageId ?: return
            modeHolder?.apply {
                mode = mode.copy(sessionLimit = createSessionLimitForRetake(pageId, mode))
                // Records which page is being retaken, alongside the retake session limit, before
                // the view closes.
                startAsEditorPageId = pageId
                view.close()
            }
        }
    }

    private fun createSessionLimitForRetake(pageId: String, mode: CaptureMode): SessionLimit {
        // Ordered mode also keeps the slot index, so the retaken image can go back into the same
        // position.
        return if (mode.ordered) {
            SessionLimit.RetakeOrdered(pageId, selectedPageIndex)
        } else {
            SessionLimit.RetakeUnordered(pageId)
        }
    }

    fun onPagePlaceholderClick() {
        modeHolder?.apply {
            mode = mode.copy(sessionLimit = createSessionLimitForPlaceholderClick(mode))
            // Cleared because a placeholder click starts a new capture rather than editing an
            // existing page.
            startAsEditorPageId = null
            view.close()
        }
    }

    private fun createSessionLimitForPlaceholderClick(mode: CaptureMode): SessionLimit {
        // In ordered mode the new capture is bound to the clicked slot, for example TakeOrdered(1)
        // for the second placeholder; unordered capture stays free.
        return if (mode.ordered) {
            SessionLimit.TakeOrdered(selectedPageIndex)
        } else {
            SessionLimit.Free
        }
    }

    fun onRotateClick() {
        checkSelectedPage { pageId ->
            pageRepository?.rotatePageClockwise(pageId)
            view.showProgressView(isProgressShown = true)
        }
    }

    fun onCropClick() {
        checkSelectedPage { pageId ->
            openCropScreen(pageId)
        }
    }

    private fun openCropScreen(pageId: String) {
        // Does nothing if the navigator has not been delivered yet or has been released.
        screenNavigator?.apply {
            // addToBackStack lets back navigation return from the crop screen to this viewer.
            fragmentManager
                .beginTransaction()
                .replace(containerId, PageCropFragment.newInstance(pageId))
                .addToBackStack(null)
                .commit()
        }
    }

    private fun checkSelectedPage(action: (String) -> Unit) {
        // Shared guard for delete, rotate and crop: the action runs only with the id of a captured
        // page at a valid index.
        if (selectedPageIndex !in pageViewModels.indices) return
        val pageViewModel = pageViewModels[selectedPageIndex]
        if (pageViewModel is PageViewModel.Captured) {
            action(pageViewModel.pageId)
        }
    }

    // region LifecycleServiceLocator.Listener
    override fun onDependenciesAvailable(dependencyInstances: DependencyInstances) {
        screenNavigator = dependencyInstances.getInstance(ScreenNavigator::class.java)
        // Every dependency delivery resets the session limit to Free, so a retake or ordered-take
        // limit from an earlier visit does not carry over.
        modeHolder = dependencyInstances.getInstance(CaptureModeHolder::class.java).also { modeHolder ->
            // Reset the session limit to free capture
            modeHolder.mode = modeHolder.mode.copy(sessionLimit = SessionLimit.Free)
        }

        actions = dependencyInstances.getInstance(PageViewerActions::class.java)
        pageSettingsHolder = dependencyInstances.getInstance(PageSettingsHolder::class.java)
        pageRepository = dependencyInstances.getInstance(PageRepository::class.java)

        dependencyInstances.getInstance(ImageLoader::class.java).let(view::initPagerAdapter)

        uiSettings = dependencyInstances.getInstance(UISettings::class.java).also { uiSettings ->
            applyWindowInsets(uiSettings)
            // Relies on modeHolder being assigned above; the !! depends on that order.
            view.showMode(uiSettings.xmlUISettings, modeHolder!!.mode)
        }
        // Subscribes only after modeHolder and uiSettings are set, since onPagesUpdated returns
        // early while either is null.
        pageRepository?.addListener(this)
        view.applyStringsFromXmlSettings(uiSettings!!.xmlUISettings)

        // Registers this presenter as the back handler; onDependenciesMustBeReleased removes it
        // again.
        backListener = dependencyInstances.getInstance(BackListener::class.java).also { backListener ->
            backListener.set(this)
        }
    }

    private fun applyWindowInsets(uiSettings: UISettings) {
        uiSettings.windowInsets?.also(view::applyWindowInsets)
    }

    override fun backHandled(): Boolean {
        // Once the capture limit is reached, back closes the whole flow through the close callback
        // and consumes the event; otherwise false leaves back handling to others.
        return when {
            isCaptureLimitReached -> {
                actions?.onCloseCallback?.invoke()
                true
            }
            else -> false
        }
    }

    override fun onDependenciesMustBeReleased() {
        uiSettings = null
        pageRepository?.removeListener(this)
        pageRepository = null
        pageSettingsHolder = null
        actions = null
        // Resetting to NO_INDEX makes the next onPagesUpdated choose the selection again through
        // the session limit.
        selectedPageIndex = NO_INDEX
        pageViewModels = emptyArray()
        modeHolder = null
        screenNavigator = null
        backListener?.remove(this)
        backListener = null
    }
    // endregion

    // region PageRepository.UpdateListener

    override fun onPagesUpdated(pages: List<Page>) {
        val modeHolder = modeHolder ?: return
        val xmlUISettings = uiSettings?.xmlUISettings ?: return

        val isPageListEmpty = pages.isEmpty()
        // Unordered sessions close the editor when no pages remain, while ordered sessions stay
        // open and can show only placeholders.
        val shouldAutomaticallyCloseEditor = isPageListEmpty && !modeHolder.mode.ordered
        if (shouldAutomaticallyCloseEditor) {
            view.close()
            return
        }

        val mode = modeHolder.mode
        val captureLimit = mode.captureLimit
        val sessionLimit = mode.sessionLimit

        // The view models must be built before findSelectedPage, which looks page ids up in the
        // new array.
        pageViewModels = createViewModels(captureLimit, mode, pages)
        findSelectedPage(sessionLimit)

        val numberOfTakenPages = pageViewModels.count { it is PageViewModel.Captured }
        isCaptureLimitReached = if (captureLimit is CaptureLimit.Fixed) {
            // For example, pageCount 3 with three captured pages sets the flag, and backHandled
            // then closes the flow.
            numberOfTakenPages >= captureLimit.pageCount
        } else {
            false
        }

        view.showProgressView(isProgressShown = false)
        view.showPages(pageViewModels, selectedPageIndex, xmlUISettings)
        showPageNumber()
        updateActionState()
    }

    private fun findSelectedPage(sessionLimit: SessionLimit) {
        // startPageId is honoured only once and then cleared, so later updates keep the user's
        // current selection.
        if (startPageId != null) {
            selectedPageIndex = getIndexOfPageIdInPageViewModels(startPageId!!)
            startPageId = null
        }

        if (selectedPageIndex == NO_INDEX) {
            // The session limit picks the page, for example RetakeOrdered with index 2 selects
            // slot 2. Free yields NO_INDEX, which falls back to page 0.
            selectedPageIndex = findPage(sessionLimit, pageViewModels)
            if (selectedPageIndex == NO_INDEX) {
                selectedPageIndex = 0
            }
        }
    }

    private fun createViewModels(
        captureLimit: CaptureLimit,
        mode: CaptureMode,
        pages: List<Page>
    ): Array<PageViewModel> {
        return if (captureLimit is CaptureLimit.Fixed) {
            if (mode.ordered) {
                // With pageCount 3 and pages at indices 0 and 2, this gives [Captured,
                // NotCaptured(tip for 1), Captured].
                fillInPlaceholders(pages, captureLimit.pageCount)
            } else {
                addPagesPlaceholder(pages, captureLimit.pageCount)
            }
        } else {
            pages.map(::toViewModel).toTypedArray()
        }
    }

    private fun fillInPlaceholders(pages: List<Page>, requiredPageCount: Int): Array<PageViewModel> {
        val pagePlaceholders = arrayOfNulls<PageViewModel>(requiredPageCount)

        // Each page.index must lie in 0 until requiredPageCount, or the array write throws.
        pages.forEach { page ->
            pagePlaceholders[page.index] = toViewModel(page)
        }

        val settings = pageSettingsHolder?.uiSettings

        for (i in pagePlaceholders.indices) {
            // Empty slots become NotCaptured entries with a per-slot tip, and a missing tip string
            // becomes empty text.
            if (pagePlaceholders[i] == null && settings != null) {
                val tip = settings.getString(MultiPageImageCaptureScenario.ResourceType.ADD_PAGE_TIP, i) ?: ""
                pagePlaceholders[i] = PageViewModel.NotCaptured(tip)
            }
        }

        // Every slot must be filled at this point, because requireNoNulls throws if any stays
        // null.
        return pagePlaceholders.requireNoNulls()
    }

    /**
     * Add a special "add more pages" view model if N < required count of pages
     */
    private fun addPagesPlaceholder(pages: List<Page>, pageCount: Int): Array<PageViewModel> {
        val xmlUISettings = uiSettings?.xmlUISettings ?:
            throw IllegalStateException("UISettings not set")
        // With pageCount 3 and two pages, the result is [Captured, Captured, AddPages]; at three
        // or more pages no AddPages entry is added.
        return if (pages.size < pageCount) {
            val extendedList = ArrayList<PageViewModel>().apply {
                addAll(pages.map(::toViewModel))
                add(PageViewModel.AddPages(xmlUISettings.multiPageImage.editorAddMorePages))
            }
            extendedList.toTypedArray()
        } else {
            pages.map(::toViewModel).toTypedArray()
        }
    }

    private fun toViewModel(page: Page): PageViewModel.Captured {
        // The title is null when the settings holder, its uiSettings or the title string is
        // missing.
        val title = pageSettingsHolder
            ?.uiSettings
            ?.getString(MultiPageImageCaptureScenario.ResourceType.PAGE_TITLE, page.index)
        return PageViewModel.Captured(page.pageId, title)
    }

    private fun findPage(sessionLimit: SessionLimit, imagePages: Array<PageViewModel>): Int {
        return when (sessionLimit) {
            SessionLimit.Free -> NO_INDEX
            is SessionLimit.RetakeUnordered -> getIndexOfPageIdInPageViewModels(sessionLimit.pageId)
            is SessionLimit.RetakeOrdered -> sessionLimit.index
            is SessionLimit.TakeOrdered -> sessionLimit.index
        }
    }

    // endregion

    companion object {
        /**
         * Sentinel meaning no page is selected yet, handled by findSelectedPage.
         */
        const val NO_INDEX = -1
    }
}
