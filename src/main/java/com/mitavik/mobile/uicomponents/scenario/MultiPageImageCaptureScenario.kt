package com.mitavik.mobile.uicomponents.scenario

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.support.annotation.MainThread
import android.support.annotation.WorkerThread
import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.uicomponents.internal.di.serviceLocator
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.scenario.common.ImageEditor
import com.mitavik.mobile.uicomponents.internal.scenario.common.toDocumentBoundary
import com.mitavik.mobile.uicomponents.internal.scenario.common.toPointArray
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureLimit
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureMode
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureModeHolder
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CapturePageInfo
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.DefaultPageStorage
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.MultiPageImageCaptureTipSettings
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.MultiPageViewPresenter
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.OnPageSavedLogic
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.Page
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageRepository
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageSettingsHolder
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.SessionLimit
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.TypedPageStorage
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.createCapturePageInfo
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.isCaptureLimitReached
import com.mitavik.mobile.uicomponents.internal.ui.crop.preview.PreviewImageCropFragment
import com.mitavik.mobile.uicomponents.internal.ui.multipage.PageViewerActions
import com.mitavik.mobile.uicomponents.internal.ui.multipage.PageViewerFragment
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.internal.utils.KotlinDependencyAssert
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import java.lang.ref.WeakReference

/**
 * Allows auto or manual camera-based capturing of multiple pages of a document.
 *
 * Captured pages are kept in a [PageStorage] and can be read through [Result].
 */
class MultiPageImageCaptureScenario private constructor(
    engine: Engine,
    requiredPageCount: Int,
    uiSettings: UISettings?,
    captureSettings: CaptureSettings?,
    pageStorage: PageStorage,
    startAsEditorPageId: String?,
    showPreview: Boolean
) : BaseCaptureScenario() {

    /**
     * NONE means capture is neither requested nor ready. CAPTURE_REQUESTED means it is requested
     * and waits for pages to load. READY_TO_START means it is ready but not requested. IN_PROGRESS
     * means image capture is running. Only onReadyToStart moves from the waiting states into the
     * ready ones.
     */
    private enum class State {
        NONE, CAPTURE_REQUESTED, READY_TO_START, IN_PROGRESS
    }

    /**
     * String resources that can be overridden by [UISettings].
     */
    enum class ResourceType {
        LOOKING_FOR_PAGE_TIP,
        MANUAL_CAPTURE_TIP,
        PAGE_TITLE,
        ADD_PAGE_TIP
    }

    companion object {

        /**
         * Name of the service-locator scope opened in openScope and closed in closeScope.
         */
        private const val SCENARIO_SCOPE = "multi page scope"

        private const val LOG_TAG = "MultiPageImageCaptureScenario"

        /**
         * Runs once when the class is loaded, before any scenario is created.
         */
        init {
            KotlinDependencyAssert.assertKotlinDependency()
        }
    }

    /**
     * Responsible for low-level storage operations used in multi-page scenario.
     * Allows creating / deleting page ID and storing / loading bytes data results by key.
     */
    interface PageStorage {

        /**
         * Returns IDs of all pages stored in the storage.
         */
        @WorkerThread
        fun getPages(): List<String>

        /**
         * Creates a new page and returns its ID to store / load data.
         */
        @WorkerThread
        fun create(): String

        /**
         * Deletes all data belonged to [pageId] from all sections.
         */
        @WorkerThread
        fun delete(pageId: String)

        /**
         * Stores provided page [data] from page with [pageId] under a section with [key].
         */
        @WorkerThread
        fun store(pageId: String, key: String, data: ByteArray?)

        /**
         * Loads stored data from page with [pageId] section with [key].
         */
        @WorkerThread
        fun load(pageId: String, key: String): ByteArray?

        /**
         * Deletes all data stored in the storage.
         */
        @WorkerThread
        fun clear()
    }

    /**
     * Gives access to pages captured within the scenario.
     *
     * Data is read from the page storage on each call.
     */
    class Result(
        private val pageStorage: TypedPageStorage,
        private val scenarioRef: WeakReference<MultiPageImageCaptureScenario>,
        private val orderedByIndex: Boolean
    ) {

        /**
         * Returns IDs of the captured pages, sorted by page index when the capture is ordered,
         * otherwise by capture order.
         *
         * Each ID can be passed to [loadImage] and the other loading methods.
         *
         * This operation loads the index or order of every page from the storage.
         */
        @WorkerThread
        fun getPages(): List<String> {
            // Loads one index or order value per page, so the cost grows with the page count. For
            // example, order values 2, 0 and 1 for pages a, b and c return b, c, a.
            val pagesOrderPairs = pageStorage.list().map { pageId ->
                val pageOrder = if (orderedByIndex) {
                    pageStorage.loadIndex(pageId)
                } else {
                    pageStorage.loadOrder(pageId)
                }
                pageId to pageOrder
            }
            return pagesOrderPairs.sortedBy { it.second }.map { it.first }
        }

        /**
         * Returns cropped page image associated with the page ID.
         *
         * It's an expensive operation. Be careful when you are loading many images.
         *
         * @param pageId is one of the IDs returned by [getPages].
         *
         * @return cropped [Bitmap] associated with the [pageId] or null
         */
        @WorkerThread
        fun loadImage(pageId: String): Bitmap? = pageStorage.loadImage(pageId)


        /**
         * Returns the document boundary stored for the original image associated with the [pageId].
         */
        @WorkerThread
        fun loadBoundary(pageId: String): Array<Point>? {
            return pageStorage.loadBoundary(pageId)?.toPointArray()
        }

        /**
         * Returns the document size stored for the page.
         */
        @WorkerThread
        fun loadDocumentSize(pageId: String): ImageCaptureScenario.DocumentSize {
            return pageStorage.loadDocumentSize(pageId)
        }

        /**
         * Returns the rotated original image associated with the [pageId].
         */
        @WorkerThread
        fun loadOriginalImage(pageId: String): Bitmap? {
            return pageStorage.loadRotatedOriginalImage(pageId)
        }

        /**
         * Removes the page with provided ID from the storage.
         *
         * The page is also removed from [PageRepository] if the scenario is still alive.
         */
        @WorkerThread
        fun delete(pageId: String) {
            // The storage is updated first. The in-memory repository is updated only while the
            // scenario is still referenced.
            pageStorage.delete(pageId)
            scenarioRef.get()?.pageRepository?.deletePageOnBackground(pageId)
        }

        /**
         * Deletes all page data stored in the storage.
         */
        @WorkerThread
        fun clear() {
            pageStorage.clear()
            scenarioRef.get()?.pageRepository?.resetOnBackground()
        }
    }

    /**
     * pageIndex is the capture index of the page being captured.
     */
    interface UISettings {
        @MainThread
        fun getString(type: ResourceType, pageIndex: Int): String?
    }

    /**
     * Called with the inner scenario as settings, before each capture start.
     */
    interface CaptureSettings {
        @MainThread
        fun onConfigureImageCaptureSettings(settings: ImageCaptureSettings, pageIndex: Int)
    }

    /**
     * Receives signals about scenario steps.
     *
     * All callbacks are called on the main thread.
     */
    interface Callback {

        /**
         * Called when the user finishes the capture.
         */
        @MainThread
        fun onFinished(result: Result)

        /**
         * Called when the scenario view is closed.
         */
        @MainThread
        fun onClose(result: Result)

        /**
         * Called when an error occurred.
         */
        @MainThread
        fun onError(exception: Exception, result: Result)
    }

    /**
     * Collects options. A required page count of 0 means no limit, and preview is disabled by
     * default.
     */
    @MainThread
    class Builder constructor(
        private val engine: Engine,
        private val pageStorage: PageStorage
    ) {

        /**
         * Uses DefaultPageStorage built from the context.
         */
        @MainThread
        constructor(engine: Engine, context: Context) : this(
            engine,
            DefaultPageStorage(context)
        )

        /**
         * Uses DefaultPageStorage at the given path.
         */
        @MainThread
        constructor(engine: Engine, path: String) : this(engine, DefaultPageStorage(path))

        private var requiredPageCount: Int = 0

        private var uiSettings: UISettings? = null

        private var captureSettings: CaptureSettings? = null

        private var startAsEditorPageId: String? = null

        private var showPreview: Boolean = false

        /**
         * Specifies how many pages should be captured.
         *
         * @param requiredPageCount is limits the scenario capture pages.
         *        if [requiredPageCount] is zero than there is no limit.
         */
        @MainThread
        fun setRequiredPageCount(requiredPageCount: Int): Builder {
            // Negative counts are rejected. Zero means no limit.
            if (requiredPageCount < 0) {
                throw IllegalArgumentException("Page limit can't be negative")
            }
            this.requiredPageCount = requiredPageCount
            return this
        }

        /**
         * Optional string resources for user interface.
         */
        @MainThread
        fun setUISettings(uiSettings: UISettings?): Builder {
            this.uiSettings = uiSettings
            return this
        }

        /**
         * Optional [ImageCaptureScenario] advanced configuration
         */
        @MainThread
        fun setCaptureSettings(captureSettings: CaptureSettings?): Builder {
            this.captureSettings = captureSettings
            return this
        }

        /**
         * Specify page ID to open page viewer on scenario start.
         */
        @MainThread
        fun setStartAsEditorAtPage(pageId: String?): Builder {
            this.startAsEditorPageId = pageId
            return this
        }

        /**
         * Enable page crop fragment view
         */
        @MainThread
        fun setShowPreviewEnabled(enabled: Boolean): Builder {
            this.showPreview = enabled
            return this
        }

        @MainThread
        fun build(): MultiPageImageCaptureScenario {
            return MultiPageImageCaptureScenario(
                engine,
                requiredPageCount,
                uiSettings,
                captureSettings,
                pageStorage,
                startAsEditorPageId,
                showPreview
            )
        }

    }

    /**
     * Starts as CAPTURE_REQUESTED, so capture begins on the first page update without an explicit
     * start() call.
     */
    private var state = State.CAPTURE_REQUESTED

    private val imageEditor: ImageEditor = ImageEditor(engine)

    /**
     * The inner scenario starts stopped, with crop and manual capture disabled. Capture is
     * switched on only in startImageCapture.
     */
    private val imageCaptureScenario: ImageCaptureScenario = ImageCaptureScenario(engine).apply {
        setCropEnabled(false)
        stop()
        setManualCaptureEnabled(false)
    }

    /**
     * Typed access to the [PageStorage].
     */
    private val typedPageStorage: TypedPageStorage = TypedPageStorage(pageStorage, imageEditor)

    private val imageLoader = ImageLoader(typedPageStorage)

    /**
     * Controls all captured pages.
     */
    private val pageRepository: PageRepository

    /**
     * Client callback for scenario events.
     */
    private var scenarioCallback: Callback? = null

    /**
     * Holds configurable scenario settings
     */
    private val pageSettingsHolder: PageSettingsHolder

    /**
     * Holds the capture mode and the page ID to start the page viewer at.
     */
    private val captureModeHolder: CaptureModeHolder

    /**
     * Controls all actions over page view.
     * Works as a presenter in the mvp-architecture and holds state of the page view.
     */
    private val viewPresenter: MultiPageViewPresenter

    /**
     * Drives reaction for actions whatever happens on the page view.
     */
    private val pageViewerActions: PageViewerActions

    /**
     * Receives page list updates from [pageRepository].
     */
    private val pagesListener: PageRepository.UpdateListener

    /**
     * Observes screen visibility to handle start/stop actions.
     */
    private val screenVisibilityListener: ScreenNavigator.ContainerVisibilityListener

    /**
     * The page viewer on start is handled only once.
     */
    private var isPageViewerOnStartHandled = false

    /**
     * Callback that is called after page is saved.
     * Updates UI according to the saved state
     */
    private val pageSavedCallback: PageRepository.SaveCallback

    /**
     * Info about the page to be captured next.
     */
    private var capturePageInfo = CapturePageInfo(null, 0)

    /**
     * Callback for [imageCaptureScenario] events.
     */
    private val imageCaptureScenarioCallback: ImageCaptureScenario.Callback

    private val onPageSavedLogic: OnPageSavedLogic

    private var isAutoCaptureEnabled: Boolean = true

    private var isShowPreviewEnabled = showPreview

    /**
     * Returns current [Result] of This scenario so far and it uses when
     * - scenario had stopped
     * - scenario is in process
     *
     * It's not necessary to stop scenario to get [Result].
     */
    val result: Result
        /**
         * Builds a new Result on each read. It holds the scenario weakly, so a kept Result does
         * not keep the scenario alive.
         */
        @MainThread
        get() = Result(typedPageStorage, WeakReference(this), captureModeHolder.mode.ordered)

    /**
     * Starts continuous scanning session.
     * If it's already started than does nothing.
     *
     * If the scenario isn't ready yet, image capture starts once it is.
     */
    @MainThread
    fun start() {
        // Calling start before the scenario is ready only records the request. onReadyToStart then
        // begins the capture.
        state = when (state) {
            State.NONE -> {
                State.CAPTURE_REQUESTED
            }
            State.READY_TO_START -> {
                startImageCapture()
                State.IN_PROGRESS
            }
            State.CAPTURE_REQUESTED, State.IN_PROGRESS -> {
                state
            }
        }
    }

    /**
     * Stops the scanning process if it is in process.
     * Does nothing otherwise.
     */
    @MainThread
    fun stop() {
        // Stopping a pending request cancels it without touching the inner scenario.
        state = when (state) {
            State.CAPTURE_REQUESTED -> {
                State.NONE
            }
            State.IN_PROGRESS -> {
                stopImageCapture()
                State.READY_TO_START
            }
            State.NONE, State.READY_TO_START -> {
                state
            }
        }
    }

    @MainThread
    fun closeView() {
        // Like stop, but it also reports onClose. Nothing is reported when the state is NONE or
        // READY_TO_START.
        state = when (state) {
            State.CAPTURE_REQUESTED -> {
                cancelImageCapture()
                State.NONE
            }
            State.IN_PROGRESS -> {
                cancelImageCapture()
                State.READY_TO_START
            }
            State.NONE, State.READY_TO_START -> {
                state
            }
        }
    }

    /**
     * Toggle capture mode.
     * - manual: takes shot only when the user clicks on camera button.
     * - auto (enabled by default): takes shots without user action
     */
    @MainThread
    fun setAutoCaptureEnabled(enabled: Boolean) {
        // The new value is stored now and takes effect immediately only while capturing. Otherwise
        // it applies at the next startImageCapture.
        isAutoCaptureEnabled = enabled
        viewPresenter.onAutoCaptureEnabled(enabled)
        if (state == State.IN_PROGRESS) {
            applyAutoCaptureEnabled()
        }
    }

    @MainThread
    fun setShowPreviewEnabled(enabled: Boolean) {
        // Read on each captured image, so the change applies to the next shot.
        isShowPreviewEnabled = enabled
    }

    @MainThread
    fun setCallback(callback: Callback?) {
        scenarioCallback = callback
    }

    /**
     * Settings are applied before the callback and the capture mode are switched on, so the first
     * shot already uses this page's settings.
     */
    private fun startImageCapture() {
        configureImageCaptureScenario()
        imageCaptureScenario.setCallback(imageCaptureScenarioCallback)
        applyAutoCaptureEnabled()
        imageCaptureScenario.setManualCaptureEnabled(true)
    }

    /**
     * The client callback receives the inner scenario itself as the settings object. The document
     * size is read only afterwards, so a size set in the callback goes into capturePageInfo.
     */
    private fun configureImageCaptureScenario() {
        val currentPageIndex = capturePageInfo.captureIndex
        pageSettingsHolder.captureSettings?.onConfigureImageCaptureSettings(
            imageCaptureScenario, currentPageIndex
        )

        capturePageInfo.setDocumentSize(imageCaptureScenario.documentSize)
        val uiSettings = pageSettingsHolder.uiSettings
        if (uiSettings != null) {
            val tipSettings = MultiPageImageCaptureTipSettings(
                currentPageIndex,
                uiSettings,
                dependencies.uiSettings.xmlUISettings
            )
            imageCaptureScenario.setTipSettings(tipSettings)
        } else {
            imageCaptureScenario.setTipSettings(null)
        }
    }

    /**
     * The callback is cleared first, so no capture result reaches this scenario once stopping
     * begins.
     */
    private fun stopImageCapture() {
        imageCaptureScenario.setCallback(null)
        imageCaptureScenario.stop()
        imageCaptureScenario.setManualCaptureEnabled(false)
    }

    /**
     * Reports the current result through onClose after capture has stopped.
     */
    private fun cancelImageCapture() {
        stopImageCapture()
        scenarioCallback?.onClose(result)
    }

    /**
     * In manual mode the inner auto capture is stopped, and the presenter is told the page index
     * so it can show the manual tip.
     */
    private fun applyAutoCaptureEnabled() {
        if (isAutoCaptureEnabled) {
            imageCaptureScenario.start()
        } else {
            imageCaptureScenario.stop()
            val uiSettings = pageSettingsHolder.uiSettings
            val pageIndex = capturePageInfo.captureIndex
            viewPresenter.onManualCaptureEnabled(uiSettings, pageIndex)
        }
    }

    /**
     * Propagate state to [ImageCaptureScenario].
     */
    override fun setCameraReady(dependencies: BaseCaptureScenario.Dependencies) {
        imageCaptureScenario.setCameraReady(dependencies)
        super.setCameraReady(dependencies)
    }

    override fun setCameraStop() {
        super.setCameraStop()
        imageCaptureScenario.setCameraStop()
    }

    /**
     * The presenter is initialized and the scope is opened before the visibility listener is set.
     * Visibility handlers and fragments can then rely on both.
     */
    override fun onCameraReady() {
        viewPresenter.initialize(dependencies)
        openScope()
        dependencies.screenNavigator.setListener(screenVisibilityListener)
    }

    /**
     * The pages listener is attached on every visible transition, which triggers a fresh
     * onPagesUpdated.
     */
    private fun onCameraScreenVisible() {
        viewPresenter.onScreenVisible()
        dependencies.camera.resume()
        pageRepository.addListener(pagesListener)
    }

    private fun onCameraScreenOverlapped() {
        changeStateOnCameraOverlapped()
        pageRepository.removeListener(pagesListener)
        dependencies.camera.pause()
        viewPresenter.onScreenOverlapped()
    }

    override fun onCameraStop() {
        dependencies.screenNavigator.setListener(null)
        closeScope()
        viewPresenter.release()
    }

    /**
     * Each object is initialized before it is registered in the scope, so nothing resolved from
     * the scope is uninitialized.
     */
    private fun openScope() {
        serviceLocator.openScope(SCENARIO_SCOPE)

        imageLoader.initialize()
        serviceLocator.addDependency(ImageLoader::class.java, imageLoader, SCENARIO_SCOPE)

        pageRepository.initialize()
        serviceLocator.addDependency(PageRepository::class.java, pageRepository, SCENARIO_SCOPE)
        serviceLocator.addDependency(CaptureModeHolder::class.java, captureModeHolder, SCENARIO_SCOPE)
        serviceLocator.addDependency(PageViewerActions::class.java, pageViewerActions, SCENARIO_SCOPE)
        serviceLocator.addDependency(PageSettingsHolder::class.java, pageSettingsHolder, SCENARIO_SCOPE)
    }

    /**
     * The repository is released and unsubscribed before the scope closes.
     */
    private fun closeScope() {
        pageRepository.release()
        pageRepository.removeListener(pagesListener)
        imageLoader.release()
        serviceLocator.closeScope(SCENARIO_SCOPE)
    }

    /**
     * Removes itself first, so each listener registration yields only one update. The next one
     * comes only after the screen becomes visible again.
     */
    private fun onPagesUpdated(pages: List<Page>) {
        pageRepository.removeListener(pagesListener)

        // Only the first update may open the page viewer on start. In the unknown-page-ID branch
        // the ID is logged and cleared, and capture starts as when no ID is given.
        if (!isPageViewerOnStartHandled) {
            isPageViewerOnStartHandled = true
            val pageId = captureModeHolder.startAsEditorPageId
            when {
                shouldShowPageViewerOnScreenStart(pages.size) -> {
                    openPageViewer(startPageId = null)
                    return
                }
                pageId != null -> {
                    val pageExists = pages.any { it.pageId == pageId }
                    if (pageExists) {
                        openPageViewer(pageId)
                        return
                    } else {
                        Logger.publicInfo(LOG_TAG, "Wrong start as editor page id $pageId")
                        captureModeHolder.startAsEditorPageId = null
                    }
                }
            }
        }
        capturePageInfo = createCapturePageInfo(captureModeHolder.mode, pages)
        onReadyToStart()
        viewPresenter.updatePageViewerState(pages.size)
    }

    private fun openPageViewer(startPageId: String?) {
        dependencies.screenNavigator.run {
            val newFragment = PageViewerFragment.newInstance(startPageId)
            fragmentManager.beginTransaction().replace(containerId, newFragment)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Opens the viewer instead of the camera only when the session is free and the capture limit
     * is already met. For example, a required count of 3 with 3 stored pages.
     */
    private fun shouldShowPageViewerOnScreenStart(pageCount: Int): Boolean {
        val isSessionFree = captureModeHolder.mode.sessionLimit == SessionLimit.Free
        val isCaptureLimitReached =
            captureModeHolder.mode.captureLimit.isCaptureLimitReached(pageCount)
        return isSessionFree && isCaptureLimitReached
    }

    /**
     * A second readiness signal in a ready or running state is only logged.
     */
    private fun onReadyToStart() {
        state = when (state) {
            State.NONE -> {
                State.READY_TO_START
            }
            State.CAPTURE_REQUESTED -> {
                startImageCapture()
                State.IN_PROGRESS
            }
            State.READY_TO_START, State.IN_PROGRESS -> {
                Logger.w(LOG_TAG, "onReadyToStart call when state is ${this.state}")
                state
            }
        }
    }

    /**
     * Leaving the camera screen resets readiness. IN_PROGRESS becomes CAPTURE_REQUESTED, so
     * capture resumes on the next page update after the screen is visible again. READY_TO_START
     * drops to NONE, so a stopped scenario stays stopped but must become ready again.
     */
    private fun changeStateOnCameraOverlapped() {
        state = when (state) {
            State.IN_PROGRESS -> {
                stopImageCapture()
                State.CAPTURE_REQUESTED
            }
            State.CAPTURE_REQUESTED -> {
                State.CAPTURE_REQUESTED
            }
            State.NONE, State.READY_TO_START -> {
                State.NONE
            }
        }
    }

    private fun onScenarioUserClose() {
        closeView()
    }

    /**
     * Stops capture and frees the session limit before reporting, so onFinished sees the final
     * state.
     */
    private fun onScenarioUserDone() {
        stop()
        resetMode()
        scenarioCallback?.onFinished(result)
    }

    /**
     * A count of 0 means no limit. Ordering by page index needs both a fixed limit and uiSettings.
     * For example, count 3 with uiSettings is ordered, count 3 without uiSettings is not, and
     * count 0 is never ordered.
     */
    private fun createInitCaptureMode(
        requiredPageCount: Int,
        uiSettings: UISettings?
    ): CaptureMode {
        val captureLimit = if (requiredPageCount != 0) {
            CaptureLimit.Fixed(requiredPageCount)
        } else {
            CaptureLimit.NoLimit
        }
        val isFixedCaptureLimit = captureLimit is CaptureLimit.Fixed
        val isOrdered = uiSettings != null && isFixedCaptureLimit

        return CaptureMode(captureLimit, SessionLimit.Free, isOrdered)
    }

    private fun resetMode() {
        captureModeHolder.mode = captureModeHolder.mode.copy(sessionLimit = SessionLimit.Free)
    }

    /**
     * Results that arrive when the state is not IN_PROGRESS are dropped. This includes shots
     * delivered after stop or while a save is running.
     */
    fun onImageCaptured(result: ImageCaptureScenario.Result) {
        if (state != State.IN_PROGRESS) {
            return
        }

        if (isShowPreviewEnabled) {
            openCropPreviewScreen(result)
        } else {
            savePage(result)
        }
    }

    /**
     * The preview is added on top of the camera fragment rather than replacing it, and it can be
     * popped with back. The page viewer in openPageViewer replaces the container content.
     */
    private fun openCropPreviewScreen(result: ImageCaptureScenario.Result) {
        dependencies.screenNavigator.run {
            val fragment = PreviewImageCropFragment.newInstanceForImage(
                result.bitmap,
                result.documentBoundary?.toDocumentBoundary(),
                capturePageInfo
            )
            fragmentManager.beginTransaction()
                .add(containerId, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Capture is stopped before saving, so no further shot reaches onImageCaptured while this page
     * is being stored. onPageSaved restarts it or opens the viewer.
     */
    private fun savePage(result: ImageCaptureScenario.Result) {
        stopImageCapture()
        viewPresenter.showProgressView(true)
        pageRepository.save(
            capturePageInfo,
            result.bitmap,
            result.documentBoundary?.toDocumentBoundary(),
            WeakReference(pageSavedCallback)
        )
    }

    private fun onImageCroppedBeforeSaved(croppedImage: Bitmap) {
        viewPresenter.showPreviewAnimation(croppedImage)
    }

    /**
     * The saved page becomes startAsEditorPageId. A viewer opened later through the presenter
     * therefore starts at the most recently saved page.
     */
    private fun onPageSaved(pageId: String, pages: List<Page>) {
        viewPresenter.showProgressView(false)
        val pagesSize = pages.size
        viewPresenter.updatePageViewerState(pagesSize)
        captureModeHolder.startAsEditorPageId = pageId

        if (onPageSavedLogic.shouldShowPageViewerAfterSave(pagesSize)) {
            openPageViewer(startPageId = pageId)
        } else {
            capturePageInfo = createCapturePageInfo(captureModeHolder.mode, pages)
            startImageCapture()
        }
    }

    /**
     * This init block runs after all property initializers above it, so typedPageStorage,
     * imageLoader and imageEditor are already built. captureModeHolder must exist before the
     * repository because the repository takes its ordered flag.
     */
    init {
        captureModeHolder = CaptureModeHolder(
            createInitCaptureMode(requiredPageCount, uiSettings),
            startAsEditorPageId
        )
        val orderedByIndex = captureModeHolder.mode.ordered
        pageRepository = PageRepository(typedPageStorage, imageLoader, imageEditor, orderedByIndex)
        onPageSavedLogic = OnPageSavedLogic(captureModeHolder)
        pageSettingsHolder = PageSettingsHolder(uiSettings, captureSettings)
        // The presenter receives the current auto-capture value, which is true at this point.
        // Later changes reach it only through setAutoCaptureEnabled.
        viewPresenter = MultiPageViewPresenter(
            captureModeHolder,
            { openPageViewer(captureModeHolder.startAsEditorPageId) },
            ::closeView,
            isAutoCaptureEnabled,
            ::setAutoCaptureEnabled
        )
        pagesListener = object : PageRepository.UpdateListener {
            override fun onPagesUpdated(pages: List<Page>) {
                this@MultiPageImageCaptureScenario.onPagesUpdated(pages)
            }
        }
        screenVisibilityListener = object :
            ScreenNavigator.ContainerVisibilityListener {
            override fun onContainerVisible() {
                onCameraScreenVisible()
            }

            override fun onContainerOverlapped() {
                onCameraScreenOverlapped()
            }
        }
        pageViewerActions = PageViewerActions(::onScenarioUserClose, ::onScenarioUserDone)
        // Kept in a field because savePage hands it over only as a WeakReference. Without this
        // strong reference the callback could be collected before the save finishes, and
        // onPageSaved would never run.
        pageSavedCallback = object : PageRepository.SaveCallback {
            override fun onImageCropped(image: Bitmap) {
                onImageCroppedBeforeSaved(image)
            }

            override fun onPageSaved(pageId: String, pages: List<Page>) {
                this@MultiPageImageCaptureScenario.onPageSaved(pageId, pages)
            }
        }
        imageCaptureScenarioCallback = object : ImageCaptureScenario.Callback {
            override fun onImageCaptured(result: ImageCaptureScenario.Result) {
                this@MultiPageImageCaptureScenario.onImageCaptured(result)
            }

            override fun onError(exception: Exception) {
                scenarioCallback?.onError(exception, result)
            }
        }
    }
}
