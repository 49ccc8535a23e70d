/*
 * Supplies the first registration step, with name and surname fields and a welcome text, and sets
 * their labels in bold.
 */
package com.raltalin.weecare.activity.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raltalin.weecare.R
import com.raltalin.weecare.commons.WEFragment
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WETextView

class Register1Fragment : WEFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated unattached, since the fragment manager adds the view.
        val view = inflater.inflate(R.layout.fragment_register_1, container, false)
        view.findViewById<WETextView>(R.id.name_title).typeface = Fonts.boldFont
        view.findViewById<WETextView>(R.id.surname_title).typeface = Fonts.boldFont
        // The welcome text is bolded along with the two field titles; other text keeps the default
        // font.
        view.findViewById<WETextView>(R.id.welcome).typeface = Fonts.boldFont

        return view
    }

}
