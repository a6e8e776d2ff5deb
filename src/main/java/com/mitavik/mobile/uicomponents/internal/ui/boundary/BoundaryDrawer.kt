/*
 * Draws a translucent, outlined four-corner shape and four fading corner markers onto a canvas,
 * driven by a three-state machine. Callers switch state with setShowCornersTip, setShowBoundary
 * and setHideAll, and each draw call clears the canvas and renders from the current wall-clock
 * time. A boundary change slides linearly over 150 ms from the last drawn shape to the new scaled
 * target. Marker alpha moves at a fixed rate toward 1 or 0 and advances only inside draw, so draw
 * must be called repeatedly for either animation to progress. The canvas size is fixed at
 * construction and is used both to scale boundaries and to place the rotated markers.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.WorkerThread
import android.support.v4.content.ContextCompat
import android.util.Size
import com.mitavik.mobile.uicomponents.R
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * The constructor canvas is read only for its size; drawing happens on whatever canvas draw
 * receives.
 */
internal class BoundaryDrawer(
        private val context: Context,
        canvas: Canvas,
        private var settings: BoundaryViewSettings
) {
    /**
     * HIDE_ALL adds nothing new but lets a marker fade-out finish, BOUNDARY draws the sliding
     * shape, and CORNERS_TIP fades the markers in.
     */
    private enum class DrawState {
        HIDE_ALL, BOUNDARY, CORNERS_TIP
    }

    companion object {
        private const val TAG = "BoundaryDrawer"
        private const val BOUNDARY_FILL_ALPHA = 0.32f
        /**
         * Calling toMillis on milliseconds returns 150 unchanged, so this is the slide duration.
         */
        private val BOUNDARY_WAY_TIME = TimeUnit.MILLISECONDS.toMillis(150)
        /**
         * The time the marker alpha needs to cross the whole 0..1 range.
         */
        private val CORNERS_TIP_ALPHA_TIME = TimeUnit.MILLISECONDS.toMillis(400)
    }

    private val boundaryPath = Path()

    private val strokePaint = Paint()
    private val fillPaint = Paint()
    private val cornersTipPaint = Paint()

    private val canvasWidth: Int
    private val canvasHeight: Int

    /**
     * Nullable, but init sets HIDE_ALL, so the throwing else branches only guard against null.
     */
    private var drawState: DrawState? = null

    /**
     * Marker alpha as a 0..1 fraction, moved toward 1 or 0 by isAppearing, with the timestamp of
     * the last step.
     */
    private var cornersTipAlpha = 0f
    private var isAppearing = false
    private var cornersTipAlphaChangeLastTime = 0L
    private var cornerTipBitmap: Bitmap
    private val cornerTipMargin: Float

    /**
     * The last interpolated shape actually drawn, which the next slide starts from.
     */
    private var currentShownBoundary: Boundary? = null
    private var wayStartTime = 0L
    private var wayBeginBoundary: Boundary? = null
    private var wayEndBoundary: Boundary? = null

    private val nowTime: Long
        get() = System.currentTimeMillis()

    /**
     * Interpolates each corner separately between the begin and end shapes, and yields null until
     * a boundary has been set.
     */
    private val wayBoundary: Boundary?
        get() {
            val progress = wayProgress
            val beginBoundary = wayBeginBoundary ?: return null
            val endBoundary = wayEndBoundary ?: return null
            return Boundary(
                    getWayPoint(beginBoundary.topLeft, endBoundary.topLeft, progress),
                    getWayPoint(beginBoundary.topRight, endBoundary.topRight, progress),
                    getWayPoint(beginBoundary.bottomLeft, endBoundary.bottomLeft, progress),
                    getWayPoint(beginBoundary.bottomRight, endBoundary.bottomRight, progress)
            )
        }

    /**
     * For example, 75 ms after the start gives 75/150 = 0.5; from 150 ms on it stays at 1, so the
     * shape rests on the end boundary.
     */
    private val wayProgress: Float
        get() = min(1f, (nowTime - wayStartTime).toFloat() / BOUNDARY_WAY_TIME)

    init {

        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 3f

        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL

        cornersTipPaint.isAntiAlias = true

        cornerTipBitmap = loadCornersTipBitmap()
        cornerTipMargin = context.resources.getDimension(R.dimen.uic_corners_tip_margin)

        updatePaintsColor()

        drawState = DrawState.HIDE_ALL

        canvasWidth = canvas.width
        canvasHeight = canvas.height

        currentShownBoundary = null

        wayBeginBoundary = null
        wayEndBoundary = null
    }

    /**
     * The bitmap is reloaded because the tint is baked into its pixels at load time.
     */
    fun updateSettings(settings: BoundaryViewSettings) {
        this.settings = settings
        updatePaintsColor()
        updateCornersTipBitmap()
    }

    private fun updatePaintsColor() {
        val color = ContextCompat.getColor(context, settings.captureColor)
        strokePaint.color = color
        // With a fraction of 0.32, the fill alpha byte is (0.32*255).toInt() = 81, with the same
        // RGB as the stroke.
        val fillColor = getArgbColor(BOUNDARY_FILL_ALPHA, color)
        fillPaint.color = fillColor
    }

    private fun updateCornersTipBitmap() {
        cornerTipBitmap = loadCornersTipBitmap()
    }

    private fun loadCornersTipBitmap(): Bitmap {
        return loadVectorDrawableBitmapWithTint(R.drawable.uic_ic_corners_tip, settings.captureColor)
    }

    @WorkerThread
    fun setShowCornersTip() {
        // Markers that are already shown keep their alpha and direction. Otherwise the timestamp
        // is reset so that time before the switch is not counted toward the fade-in.
        when (drawState) {
            BoundaryDrawer.DrawState.CORNERS_TIP -> drawState = DrawState.CORNERS_TIP
            BoundaryDrawer.DrawState.HIDE_ALL,
            BoundaryDrawer.DrawState.BOUNDARY -> {
                cornersTipAlphaChangeLastTime = nowTime

                // Only the remaining distance is faded. Starting from alpha 0.25, the fade-in
                // takes 300 ms instead of 400.
                isAppearing = true

                drawState = DrawState.CORNERS_TIP
            }
            else -> throw IllegalStateException("Unknown state")
        }
    }

    @WorkerThread
    fun setShowBoundary(boundaryData: BoundaryData) {
        // Scaled to the canvas size captured at construction.
        val boundary = BoundaryScaler.scaleBoundary(boundaryData, Size(canvasWidth, canvasHeight))
        when (drawState) {
            // Begin equals end, so the shape appears at its final position with no slide.
            BoundaryDrawer.DrawState.HIDE_ALL -> {
                wayBeginBoundary = boundary
                wayEndBoundary = boundary

                wayStartTime = nowTime

                drawState = DrawState.BOUNDARY
            }
            BoundaryDrawer.DrawState.BOUNDARY -> {
                // Starting from the last drawn shape lets a retarget in mid-slide continue
                // smoothly; if nothing has been drawn yet, the shape jumps straight to the target.
                wayBeginBoundary = currentShownBoundary ?: boundary

                wayEndBoundary = boundary

                wayStartTime = nowTime

                drawState = DrawState.BOUNDARY
            }
            // The markers fade out while the boundary appears at once.
            BoundaryDrawer.DrawState.CORNERS_TIP -> {
                wayBeginBoundary = boundary
                setCornersTipDisappearing()

                wayEndBoundary = boundary

                wayStartTime = nowTime

                drawState = DrawState.BOUNDARY
            }
            else -> throw IllegalStateException("Unknown state")
        }
    }

    private fun setCornersTipDisappearing() {
        cornersTipAlphaChangeLastTime = nowTime

        // The fade-out runs at the same rate, so alpha 1 takes 400 ms and alpha 0.5 takes 200
        // ms.
        isAppearing = false
    }

    @WorkerThread
    fun setHideAll() {
        when (drawState) {
            // Leaving BOUNDARY stops the shape being drawn on the next frame, and the marker
            // direction is left unchanged.
            BoundaryDrawer.DrawState.HIDE_ALL,
            BoundaryDrawer.DrawState.BOUNDARY -> {
                drawState = DrawState.HIDE_ALL
            }
            BoundaryDrawer.DrawState.CORNERS_TIP -> {
                setCornersTipDisappearing()
                drawState = DrawState.HIDE_ALL
            }
            else -> throw IllegalStateException("Unknown state")
        }
    }

    /**
     * Clearing first drops the last frame's pixels. The markers are drawn every frame, even at
     * alpha 0, so their fade keeps advancing in any state.
     */
    fun draw(canvas: Canvas) {
        clearCanvas(canvas)

        drawCornersTip(canvas)

        if (drawState == DrawState.BOUNDARY) {
            drawBoundaryWay(canvas)
        }
    }

    private fun clearCanvas(canvas: Canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    private fun drawCornersTip(canvas: Canvas) {
        val nowTime = nowTime

        // Before any state change the timestamp is 0, so the first delta is the whole epoch time;
        // because isAppearing starts false, clamping holds alpha at 0.
        val deltaTime = nowTime - cornersTipAlphaChangeLastTime

        cornersTipAlphaChangeLastTime = nowTime

        // The rate stays 1/400 per ms, so a fade from a partial alpha takes only the time left.
        // For example, 100 ms gives a step of 0.25 whatever the starting alpha.
        val deltaAlpha = deltaTime.toFloat() / CORNERS_TIP_ALPHA_TIME

        if (isAppearing) {
            cornersTipAlpha += deltaAlpha
        } else {
            cornersTipAlpha -= deltaAlpha
        }

        // Clamping keeps alpha in 0..1 when the step overshoots, as on a late frame.
        cornersTipAlpha = max(0f, min(1f, cornersTipAlpha))

        // For example, alpha 0.5 gives a paint alpha of 127.
        cornersTipPaint.alpha = (255 * cornersTipAlpha).toInt()

        // Missing insets count as 0.
        val windowTopInset = settings.windowInsets?.systemWindowInsetTop ?: 0

        val windowBottomInset = settings.windowInsets?.systemWindowInsetBottom ?: 0

        val windowLeftInset = settings.windowInsets?.systemWindowInsetLeft ?: 0

        val windowRightInset = settings.windowInsets?.systemWindowInsetRight ?: 0

        // The same bitmap is drawn in every corner by rotating the canvas around it
        canvas.drawBitmap(cornerTipBitmap, cornerTipMargin + windowLeftInset, cornerTipMargin + windowTopInset, cornersTipPaint)

        canvas.save()
        // Rotating 90 degrees and shifting by minus the width puts the origin at the top-right
        // corner. The x argument then runs down from the top using the top inset, and y runs left
        // from the right edge using the right inset.
        canvas.rotate(90f)
        canvas.translate(0f, -canvasWidth.toFloat())
        canvas.drawBitmap(cornerTipBitmap, cornerTipMargin + windowTopInset, cornerTipMargin + windowRightInset, cornersTipPaint)
        canvas.restore()

        canvas.save()
        // Rotating 180 degrees and shifting by minus the width and height puts the origin at the
        // bottom-right corner, with the insets measured from the right and bottom edges.
        canvas.rotate(180f)
        canvas.translate(-canvasWidth.toFloat(), -canvasHeight.toFloat())
        canvas.drawBitmap(cornerTipBitmap, cornerTipMargin + windowRightInset, cornerTipMargin + windowBottomInset, cornersTipPaint)
        canvas.restore()

        canvas.save()
        // Rotating 270 degrees and shifting by minus the height puts the origin at the bottom-left
        // corner. The x argument runs up from the bottom, and y runs right from the left edge;
        // restore keeps each transform out of later drawing.
        canvas.rotate(270f)
        canvas.translate(-canvasHeight.toFloat(), 0f)
        canvas.drawBitmap(cornerTipBitmap, cornerTipMargin + windowBottomInset, cornerTipMargin + windowLeftInset, cornersTipPaint)
        canvas.restore()
    }

    private fun drawBoundaryWay(canvas: Canvas) {
        // Storing the interpolated shape lets a following setShowBoundary start from it.
        currentShownBoundary = wayBoundary

        val currentBoundary = currentShownBoundary

        if (currentBoundary != null) {
            drawCurrentBoundary(currentBoundary, canvas)
        }
    }

    private fun drawCurrentBoundary(currentBoundary: Boundary, canvas: Canvas) {
        // The path is reused, so reset discards the last frame's contour before the corners are
        // joined in the order top-left, top-right, bottom-right, bottom-left.
        boundaryPath.reset()
        boundaryPath.moveTo(currentBoundary.topLeft.x.toFloat(), currentBoundary.topLeft.y.toFloat())
        boundaryPath.lineTo(currentBoundary.topRight.x.toFloat(), currentBoundary.topRight.y.toFloat())
        boundaryPath.lineTo(currentBoundary.bottomRight.x.toFloat(), currentBoundary.bottomRight.y.toFloat())
        boundaryPath.lineTo(currentBoundary.bottomLeft.x.toFloat(), currentBoundary.bottomLeft.y.toFloat())
        boundaryPath.lineTo(currentBoundary.topLeft.x.toFloat(), currentBoundary.topLeft.y.toFloat())
        // The fill is drawn before the stroke so that the outline sits on top.
        canvas.drawPath(boundaryPath, fillPaint)
        canvas.drawPath(boundaryPath, strokePaint)
    }

    private fun getWayPoint(begin: Point, end: Point, progress: Float): Point {
        return Point(getWayCoord(begin.x, end.x, progress), getWayCoord(begin.y, end.y, progress))
    }

    private fun getWayCoord(begin: Int, end: Int, progress: Float): Int {
        // For example, with begin 100, end 200 and progress 0.3, the result is 70 + 60 = 130.
        return Math.round((begin * (1 - progress) + end * progress))
    }

    @ColorInt
    private fun getArgbColor(alpha: Float, @ColorInt color: Int): Int {
        // The alpha fraction becomes a 0..255 byte, and the RGB comes from the given color.
        return Color.argb((alpha * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * Renders the drawable at its intrinsic size into a new ARGB bitmap, baking in the tint, and
     * throws if the drawable cannot be loaded.
     */
    private fun loadVectorDrawableBitmapWithTint(@DrawableRes res: Int, @ColorRes tintColorRes: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, res) ?: throw IllegalStateException("Can't load corners tip")
        val tintColor = ContextCompat.getColor(context, tintColorRes)
        drawable.setTint(tintColor)
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth,
                drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
