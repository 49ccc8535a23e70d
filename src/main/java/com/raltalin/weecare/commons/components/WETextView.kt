/*
 * Extends AppCompatTextView so that every constructor, whether called from code or from XML
 * inflation, ends by applying the app's regular font through one shared init.
 */
package com.raltalin.weecare.commons.components

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/*************************
 * Custom TextView used in the whole app
 ************************/
class WETextView : AppCompatTextView {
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
        // This runs after the superclass has applied the XML attributes, so it replaces any font
        // set in XML.
        typeface = Fonts.regularFont
    }
}
