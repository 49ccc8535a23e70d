package com.raltalin.weecare.utility

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/*************************
 * Span that draws its text in the given typeface
 ************************/
class CustomTypefaceSpan(family: String, private val newType: Typeface?) : TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        applyTypeface(ds)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint)
    }

    /**
     * A null typeface (fonts not loaded yet) leaves the paint as it is. A bold or italic style the
     * new typeface lacks is kept by faking it.
     */
    private fun applyTypeface(paint: Paint) {
        if (newType == null) return
        val missing = (paint.typeface?.style ?: 0) and newType.style.inv()
        if (missing and Typeface.BOLD != 0) paint.isFakeBoldText = true
        if (missing and Typeface.ITALIC != 0) paint.textSkewX = -0.25f
        paint.typeface = newType
    }
}
