package com.mw2.recomp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** Draws the disc art behind the main screen, scaled to cover the view and centred; nothing without art. */
class BackdropView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var art: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val matrix = Matrix()

    fun setArt(bitmap: Bitmap?) {
        art = bitmap
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = art ?: return
        if (width == 0 || height == 0 || bitmap.width == 0 || bitmap.height == 0) return
        val scale = maxOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        matrix.setScale(scale, scale)
        matrix.postTranslate((width - bitmap.width * scale) / 2f, (height - bitmap.height * scale) / 2f)
        canvas.drawBitmap(bitmap, matrix, paint)
    }
}
