/*
 * Builds one tutorial page from the position that TutorialPagerAdapter puts in its arguments,
 * choosing the text, image and background colour for positions 0, 1 and 2. When there are no
 * arguments, or the position is missing, only the bold font is applied and the inflated layout is
 * returned as it stands.
 */
package com.raltalin.weecare.activity.showcase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.raltalin.weecare.R
import com.raltalin.weecare.commons.WEFragment
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WETextView

class TutorialFragment : WEFragment() {

    companion object {
        /**
         * Argument key shared with TutorialPagerAdapter, which writes the page index under it.
         */
        var EXTRA_POSITION = "position"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_showcase_page, container, false)
        rootView.findViewById<WETextView>(R.id.text_view).typeface = Fonts.boldFont

        if (arguments != null) {
            // -1 is the default returned when the key is absent, and the next check screens it
            // out.
            val position = requireArguments().getInt(EXTRA_POSITION, -1)
            if (position != -1) {
                var description = -1
                var imageRes = -1
                var backgroundColor = -1
                when (position) {
                    0 -> {
                        description = R.string.showcase_text_1
                        imageRes = R.drawable.tutorial_1
                        // A resolved colour int, not a resource id: it goes straight to
                        // setBackgroundColor.
                        backgroundColor = ContextCompat.getColor(requireContext(), R.color.colorTutorial1)
                    }
                    1 -> {
                        description = R.string.showcase_text_2
                        imageRes = R.drawable.tutorial_2
                        backgroundColor = ContextCompat.getColor(requireContext(), R.color.colorTutorial2)
                    }
                    2 -> {
                        description = R.string.showcase_text_3
                        imageRes = R.drawable.tutorial_4
                        backgroundColor = ContextCompat.getColor(requireContext(), R.color.colorTutorial3)
                    }
                }
                rootView.findViewById<WETextView>(com.raltalin.beacon.R.id.text_view).text = context?.resources?.getString(description)
                rootView.findViewById<ImageView>(R.id.image_view).setImageDrawable(context?.resources?.getDrawable(imageRes))
                // The colour goes on the root view so that the whole page takes the colour and not
                // only the text area.
                rootView.findViewById<View>(R.id.root_view).setBackgroundColor(backgroundColor)
            }
        }
        return rootView
    }
}
