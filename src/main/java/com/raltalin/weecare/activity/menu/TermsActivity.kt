/*
 * Shows the terms of service from an app asset in a WebView, loading the Italian file when the
 * default locale's language is "it" and the English file for every other language.
 */
package com.raltalin.weecare.activity.menu

import android.os.Bundle
import android.webkit.WebView

import com.raltalin.weecare.R
import com.raltalin.weecare.commons.WEActivity

import java.util.Locale

class TermsActivity : WEActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActivity(
            R.layout.activity_terms,
            R.string.activity_title_tos,
            true
        )

        when (Locale.getDefault().language) {
            "it" -> findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/file_ita.html")
            else -> findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/file_eng.html")
        }
    }
}
