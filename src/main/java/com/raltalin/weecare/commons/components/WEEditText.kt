/*
 * EditText that swaps its background for the shared edit-text drawable and sets the regular font
 * from Fonts, whichever constructor builds it.
 */
package com.raltalin.weecare.commons.components

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.raltalin.weecare.R

/*************************
 * Custom EditText used in the whole app
 ************************/
class WEEditText : AppCompatEditText {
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
        // init runs after the super constructor has applied the XML attributes, so this replaces
        // any background set in the layout.
        background = ContextCompat.getDrawable(context, R.drawable.background_weedit_text)
        typeface = Fonts.regularFont
    }
}
