package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.TextView
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureMode
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.ui.setVisible

/** What the page viewer's Close (back) and Done do in the scenario. */
class PageViewerActions(val onCloseCallback: () -> Unit, val onDoneCallback: () -> Unit)

interface PageViewerView {
    fun showMode(xmlUISettings: XmlUISettings, mode: CaptureMode)
    fun showPageNumber(xmlUISettings: XmlUISettings, number: Int, count: Int)
    fun updateCaptureButtons(addPageButtonEnabled: Boolean, doneButtonEnabled: Boolean)
    fun updateActions(isPerPageActionEnabled: Boolean, isAllPagesActionVisible: Boolean)
    fun initPagerAdapter(imageLoader: ImageLoader)
    fun showProgressView(isProgressShown: Boolean)
    fun showPages(pageViewModels: Array<PageViewModel>, currentPageIndex: Int, xmlUISettings: XmlUISettings)
    fun applyStringsFromXmlSettings(settings: XmlUISettings)
    fun showDeleteAllConfirmationDialog(xmlUISettings: XmlUISettings)
    fun showDeletePageConfirmationDialog(xmlUISettings: XmlUISettings)
    fun applyWindowInsets(insets: WindowInsets)
    fun close()
    fun showActionsPopupMenu(isPerPageActionsEnabled: Boolean, isAllPagesActionsEnabled: Boolean, xmlUISettings: XmlUISettings)
}

/** A place in the page viewer: a captured page, an ordered place still to capture, or the tile that adds pages. */
sealed class PageViewModel {
    data class Captured(val pageId: String, val title: String?) : PageViewModel()
    data class NotCaptured(val tip: String) : PageViewModel()
    data class AddPages(val text: String) : PageViewModel()
}

/** Passes the page the viewer turns to on to the fragment. */
class PageChangeListener(private val fragment: PageViewerFragment) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        fragment.onPageSelected(position)
    }
}

/** A tap on a place still to capture, or on the tile that adds pages, goes back to the camera for it. */
class PageClickHandler(private val presenter: PageViewerPresenter) {
    fun onPageClicked(pageViewModel: PageViewModel) {
        if (pageViewModel !is PageViewModel.Captured) {
            presenter.onPagePlaceholderClick()
        }
    }
}

/** A view pager whose paging can be switched off while the pages change. */
class MultiPageViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private var isPagingEnabled = true

    fun setPagingEnabled(enabled: Boolean) {
        isPagingEnabled = enabled
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = isPagingEnabled && super.onInterceptTouchEvent(event)

    override fun onTouchEvent(event: MotionEvent): Boolean = isPagingEnabled && super.onTouchEvent(event)
}

class PagesAdapter : PagerAdapter() {
    private var pageViewModels = emptyArray<PageViewModel>()
    private var imageLoader: ImageLoader? = null
    private var clickHandler: PageClickHandler? = null

    fun setOnPageClicked(clickHandler: PageClickHandler) {
        this.clickHandler = clickHandler
    }

    fun setImageLoader(imageLoader: ImageLoader) {
        this.imageLoader = imageLoader
    }

    fun setPageViewModels(pageViewModels: Array<PageViewModel>, xmlUISettings: XmlUISettings) {
        this.pageViewModels = pageViewModels
        notifyDataSetChanged()
    }

    override fun getCount(): Int = pageViewModels.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    // pages are drawn anew after every change, a turned page too
    override fun getItemPosition(item: Any): Int = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val model = pageViewModels[position]
        val view = LayoutInflater.from(container.context).inflate(R.layout.uic_page_item, container, false)
        val image = view.findViewById<ImageView>(R.id.uic_page_image)
        val title = view.findViewById<TextView>(R.id.uic_page_title)
        when (model) {
            is PageViewModel.Captured -> {
                title.text = model.title ?: ""
                image.tag = model.pageId
                imageLoader?.load(model.pageId) { bitmap -> if (image.tag == model.pageId) image.setImageBitmap(bitmap) }
            }
            is PageViewModel.NotCaptured -> title.text = model.tip
            is PageViewModel.AddPages -> title.text = model.text
        }
        title.setVisible(title.text.isNotEmpty())
        view.setOnClickListener { clickHandler?.onPageClicked(model) }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
