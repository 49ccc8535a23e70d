/*
 * Button that applies the shared regular font from Fonts on every constructor path. It also offers
 * paired methods to disable or enable it, dimming it to half opacity while disabled.
 */
package com.raltalin.weecare.commons.components

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/*************************
 * Custom Button used in the whole app
 ************************/
open class WEButton : AppCompatButton {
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
     * Fonts.regularFont stays null until Fonts.init has run, so Fonts.init must run before these
     * buttons are inflated.
     */
    private fun init() {
        typeface = Fonts.regularFont
    }

    /**
     * Clickability changes together with isEnabled and alpha; enableButton reverses all three.
     */
    fun disableButton() {
        isEnabled = false
        isClickable = false
        alpha = 0.5f
    }

    fun enableButton() {
        isEnabled = true
        isClickable = true
        alpha = 1f
    }
}
