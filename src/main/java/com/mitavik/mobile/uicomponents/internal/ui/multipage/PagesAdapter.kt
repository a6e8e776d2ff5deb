/*
 * Supplies one inflated tile per PageViewModel to the pager. setPageViewModels swaps the whole
 * array and notifies, and because every item reports POSITION_NONE, the pager then destroys and
 * rebuilds each live page. The image loader and click handler are optional and are read when a
 * tile is built.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.ui.setVisible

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

    /**
     * instantiateItem returns the page view itself as the item, so an identity comparison is
     * enough.
     */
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
                // The tag records which page this image view awaits, and the load callback sets
                // the bitmap only while the tag still matches.
                image.tag = model.pageId
                // With no image loader set, a captured page shows no image.
                imageLoader?.load(model.pageId) { bitmap -> if (image.tag == model.pageId) image.setImageBitmap(bitmap) }
            }
            is PageViewModel.NotCaptured -> title.text = model.tip
            is PageViewModel.AddPages -> title.text = model.text
        }
        // A captured page with a null title gets empty text, so the label's visibility depends
        // only on whether any text was set.
        title.setVisible(title.text.isNotEmpty())
        // The listener keeps this tile's model, so a tap reports the model that the tile was built
        // from.
        view.setOnClickListener { clickHandler?.onPageClicked(model) }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
