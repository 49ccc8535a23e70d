package com.raltalin.weecare.commons.components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

/*************************
 * Custom Button with a transparent background used in the whole app
 ************************/
class WeButtonTransparent : WEButton {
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

    /**
     * Like WEEditText, this runs after the XML attributes, so it replaces any XML background.
     */
    private fun init() {
        setBackgroundColor(Color.TRANSPARENT)
    }
}
