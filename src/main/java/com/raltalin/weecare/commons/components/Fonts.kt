package com.raltalin.weecare.commons.components

import android.content.res.Resources
import android.graphics.Typeface

/*************************
 * Central repository for all the app's fonts
 ************************/
object Fonts {
    //Shared fonts are declared here so they are instantiated once and re-used by the custom components

    private var fontsInstance: Fonts? = null

    //FONTS
    var boldFont: Typeface? = null
        /**
         * These stay null until init runs. Components built before that get a null typeface.
         */
        private set
    var lightFont: Typeface? = null
        private set
    var mediumFont: Typeface? = null
        private set
    var regularFont: Typeface? = null
        private set

    //FONT PATHS
    var pathDefaultFont: String? = null
        private set
    var pathBoldFont: String? = null
        private set

    /**
     * Initializes the fonts needed for the app
     *
     * @param res A usable reference to the res subfolder
     */
    fun init(res: Resources) {
        // Only the first call loads anything. Later calls are ignored, even with different
        // Resources, so the typefaces are created once per process.
        if (fontsInstance == null) {
            fontsInstance = this
            boldFont = Typeface.createFromAsset(res.assets, "fonts/DINPro-Bold.otf")
            lightFont = Typeface.createFromAsset(res.assets, "fonts/DINPro-Light.otf")
            mediumFont = Typeface.createFromAsset(res.assets, "fonts/DINPro-Medium.otf")
            regularFont = Typeface.createFromAsset(res.assets, "fonts/DINPro-Regular.otf")

            // These paths must match the asset names loaded above.
            pathDefaultFont = "fonts/DINPro-Regular.otf"
            pathBoldFont = "fonts/DINPro-Bold.otf"
        }
    }
}
