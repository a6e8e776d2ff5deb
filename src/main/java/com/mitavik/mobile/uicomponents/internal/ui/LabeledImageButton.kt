/*
 * Draws the content description as centred text on top of the button's own drawing. The paint is
 * set up once per view, and a button with no description shows only the button.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.ImageButton
import com.mitavik.mobile.uicomponents.R

/**
 * An image button that shows its content description as its word, in place of an icon.
 */
class LabeledImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageButton(context, attrs) {

    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        // Multiplying 14 by the screen density makes the text 14 dp on any screen.
        textSize = 14 * resources.displayMetrics.density
        color = ContextCompat.getColor(context, R.color.uic_button_text)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = contentDescription?.toString() ?: return
        // The ascent is negative, so (height - ascent - descent) / 2 puts the middle of the text
        // on the middle of the view; centre alignment does the same across the width.
        canvas.drawText(text, width / 2f, (height - label.ascent() - label.descent()) / 2, label)
    }
}
