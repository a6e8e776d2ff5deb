/*
 * Two matrices map between image and view coordinates: the image is fitted whole and centred.
 * Corners are stored on the image and mapped to the view only to draw them and to hit-test
 * touches. A drag starts only on a touch near a corner and moves that corner on every move,
 * clamped inside the image. The new corners are reported to the listener once, when the finger
 * lifts.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.Size
import android.view.MotionEvent
import android.view.View
import com.mitavik.mobile.uicomponents.R
import kotlin.math.hypot
import kotlin.math.min

/**
 * An image with a four-corner boundary on it whose corners the user drags. The corners are kept
 * in image coordinates, clockwise from the top left one.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Called with image coordinates, once per finished drag.
     */
    interface OnCropEdgesChangeListener {
        fun onCropEdgesChanged(points: List<Point>)
    }

    /** The boundary's corners on the image. */
    class CropEdges(val points: List<Point>)

    private companion object {
        const val HANDLE_RADIUS_DP = 12f
        const val TOUCH_RADIUS_DP = 32f
    }

    private var bitmap: Bitmap? = null
    private var listener: OnCropEdgesChangeListener? = null
    private var isDragEnabled = true
    /**
     * Index of the corner being dragged, or -1 when none is.
     */
    private var dragged = -1
    private val density = context.resources.displayMetrics.density
    private val imageToView = Matrix()
    /**
     * Always the inverse of imageToView; updateMatrix rebuilds both together.
     */
    private val viewToImage = Matrix()

    var cropEdges: CropEdges? = null
        private set

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.uic_crop_color)
        style = Paint.Style.STROKE
        strokeWidth = 3 * density
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.uic_crop_color) }

    fun setOnCropEdgesChangeListener(listener: OnCropEdgesChangeListener?) {
        this.listener = listener
    }

    fun setImageBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        updateMatrix()
        invalidate()
    }

    /** Sets the boundary, given on an image of imageSize, on the shown image. */
    fun setEdges(imageSize: Size, points: Array<Point>) {
        val image = bitmap
        // Scales from the size the points were given for to the bitmap's size: a 4000-wide
        // original shown as a 1000-wide bitmap gives sx 0.25. Without a bitmap the points are kept
        // unscaled, so the bitmap must be set first.
        val sx = if (image != null) image.width.toFloat() / imageSize.width else 1f
        val sy = if (image != null) image.height.toFloat() / imageSize.height else 1f
        cropEdges = CropEdges(points.map { Point((it.x * sx).toInt(), (it.y * sy).toInt()) })
        invalidate()
    }

    fun setDragEnabled(enabled: Boolean) {
        isDragEnabled = enabled
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    /** The image fits the view, centred. */
    private fun updateMatrix() {
        val image = bitmap ?: return
        // Before layout there is no size to fit to; onSizeChanged calls this again.
        if (width == 0 || height == 0) return
        // The smaller ratio fits the whole image. A 2000x3000 image in a 1080x1920 view gives
        // min(0.54, 0.64) = 0.54, so it is drawn 1080x1620 and 150 px down.
        val scale = min(width.toFloat() / image.width, height.toFloat() / image.height)
        imageToView.setScale(scale, scale)
        imageToView.postTranslate((width - image.width * scale) / 2, (height - image.height * scale) / 2)
        imageToView.invert(viewToImage)
    }

    private fun toView(point: Point): FloatArray = floatArrayOf(point.x.toFloat(), point.y.toFloat()).also { imageToView.mapPoints(it) }

    override fun onDraw(canvas: Canvas) {
        val image = bitmap ?: return
        canvas.drawBitmap(image, imageToView, null)
        // With no boundary, only the image is drawn.
        val corners = cropEdges?.points?.map(::toView) ?: return
        val path = Path()
        corners.forEachIndexed { i, p -> if (i == 0) path.moveTo(p[0], p[1]) else path.lineTo(p[0], p[1]) }
        path.close()
        canvas.drawPath(path, linePaint)
        corners.forEach { canvas.drawCircle(it[0], it[1], HANDLE_RADIUS_DP * density, handlePaint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without both a boundary and an image there is nothing to drag, and the touch goes to the
        // parent.
        val edges = cropEdges ?: return false
        val image = bitmap ?: return false
        if (!isDragEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Distances are measured in view pixels, so the touch radius is the same on screen
                // whatever the image scale.
                val distances = edges.points.map { val p = toView(it); hypot(p[0] - event.x, p[1] - event.y) }
                val nearest = distances.indices.minByOrNull { distances[it] } ?: return false
                // At density 3 a touch must land within 96 px of a corner. Returning false on a
                // miss means the rest of the gesture is not delivered to this view.
                dragged = if (distances[nearest] <= TOUCH_RADIUS_DP * density) nearest else -1
                return dragged >= 0
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                if (dragged < 0) return false
                val p = floatArrayOf(event.x, event.y).also { viewToImage.mapPoints(it) }
                // Clamped so that a corner dragged off the image stays on its edge pixels.
                val moved = Point(p[0].toInt().coerceIn(0, image.width - 1), p[1].toInt().coerceIn(0, image.height - 1))
                cropEdges = CropEdges(edges.points.mapIndexed { i, point -> if (i == dragged) moved else point })
                invalidate()
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    dragged = -1
                    listener?.onCropEdgesChanged(cropEdges!!.points)
                }
                return true
            }
            // A cancelled gesture leaves the corner where the last move put it.
            MotionEvent.ACTION_CANCEL -> dragged = -1
        }
        return false
    }
}
