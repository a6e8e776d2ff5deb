/*
 * Commands can arrive before the view has been drawn. They wait in a queue until onDraw builds a
 * BoundaryDrawer on the first canvas, and after that they go straight to the drawer. The drawer is
 * dropped on every size change and rebuilt on the next draw. Nothing is drawn until settings are
 * set, and each draw asks for the next frame, so the drawer is redrawn continuously.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * The camera screen's overlay of the document boundary and the corner guides, drawn by
 * [BoundaryDrawer] in a layer of its own over the preview.
 */
class BoundaryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var drawer: BoundaryDrawer? = null
    private var settings: BoundaryViewSettings? = null
    /**
     * Actions waiting for the drawer; they run once, in order, when it is created.
     */
    private val pending = mutableListOf<(BoundaryDrawer) -> Unit>()

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun setSettings(settings: BoundaryViewSettings) {
        this.settings = settings
        drawer?.updateSettings(settings)
    }

    private fun withDrawer(action: (BoundaryDrawer) -> Unit) {
        drawer?.let(action) ?: pending.add(action)
        postInvalidateOnAnimation()
    }

    fun showBoundary(boundaryData: BoundaryData) = withDrawer { it.setShowBoundary(boundaryData) }

    fun showCornersTip() = withDrawer { it.setShowCornersTip() }

    fun hideAll() = withDrawer { it.setHideAll() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The next onDraw makes a new drawer for the new size.
        drawer = null
    }

    override fun onDraw(canvas: Canvas) {
        val settings = settings ?: return
        val drawer = drawer ?: BoundaryDrawer(context, canvas, settings).also { created ->
            drawer = created
            pending.forEach { it(created) }
            pending.clear()
        }
        drawer.draw(canvas)
        postInvalidateOnAnimation()
    }
}
