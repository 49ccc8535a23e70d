/*
 * Material TextInputEditText given the same background and font as WEEditText. It also gets fixed
 * padding, converted from density-independent units to pixels.
 */
package com.raltalin.weecare.commons.components

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.raltalin.weecare.R

/*************************
 * Custom EditText used in the whole app
 ************************/
class WETextInputEditText : TextInputEditText {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    private fun init() {
        // 10dp becomes pixels for the current screen. At density 2.0, paddX is 20 px and paddY is
        // (20 * 1.25).toInt() = 25 px, so the vertical padding is a quarter larger than the
        // horizontal.
        val paddX = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10f,
            resources.displayMetrics
        ).toInt()
        val paddY = (paddX * 1.25f).toInt()
        setPadding(paddX, paddY, paddX, paddY)
        background = ContextCompat.getDrawable(context, R.drawable.background_weedit_text)
        typeface = Fonts.regularFont
    }
}
