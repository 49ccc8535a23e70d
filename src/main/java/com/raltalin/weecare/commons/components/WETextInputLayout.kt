/*
 * TextInputLayout subclass that only forwards the three standard view constructors to its parent
 * and adds no behaviour of its own, giving layouts a type of this app to reference.
 */
package com.raltalin.weecare.commons.components

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

/*************************
 * Custom TextInputLayout used in the whole app
 ************************/
class WETextInputLayout : TextInputLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )
}
