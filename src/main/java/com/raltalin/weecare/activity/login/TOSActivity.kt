package com.raltalin.weecare.activity.login

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebView

import com.google.firebase.analytics.FirebaseAnalytics
import com.raltalin.weecare.R
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.commons.WEActivity

import android.widget.TextView
import com.raltalin.weecare.commons.components.WEButton

import java.util.Locale

/**
 * TOS screen shown to new users.
 * Total of four pages, each to be accepted in a logical order.
 */
class TOSActivity: WEActivity() {
    private var isRegistering = false
    private var isLogin = false
    private lateinit var acceptanceStrings: Array<String>
    private var acceptPage = 0
    private lateinit var dotViews: Array<TosDotView>
    private var tosString: String? = null
    private val agree_button get() = findViewById<View>(R.id.agree_button)
    private val disagree_button get() = findViewById<WEButton>(R.id.disagree_button)
    private val acceptance_text_view get() = findViewById<TextView>(R.id.acceptance_text_view)
    private val acceptance_scroll_view get() = findViewById<View>(R.id.acceptance_scroll_view)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActivity(R.layout.activity_tos, R.string.activity_title_tos, true)
        if (intent.hasExtra(LoginOrRegisterActivity.IS_LOGIN)) {
            isLogin = intent.getBooleanExtra(LoginOrRegisterActivity.IS_LOGIN, false)
        }
        // Array order matches page order, so acceptPage indexes the dot for the current page.
        dotViews = arrayOf(findViewById(R.id.tos_dot_1),
            findViewById(R.id.tos_dot_2),
            findViewById(R.id.tos_dot_3),
            findViewById(R.id.tos_dot_4))
        // Disagree stays disabled until the fourth page. The state is set from acceptPage before
        // it increments, so it applies to the next page shown.
        disagree_button.disableButton()
        acceptPage = 0
        acceptanceStrings = resources.getStringArray(R.array.tos_acceptance)
        acceptance_text_view.setText(acceptanceStrings[acceptPage])
        agree_button.setOnClickListener(this)
        disagree_button.setOnClickListener(this)
        val webView = findViewById<WebView>(R.id.web_view)
        val language = Locale.getDefault().language
        // Every language other than Italian gets the English file.
        if(language != "it") {
            webView.loadUrl("file:///android_asset/file_eng.html")
        }
        else{
            webView.loadUrl("file:///android_asset/file_ita.html")
        }
        // Starts empty because += on a null String? would prepend "null".
        tosString = ""
    }

    /**
     * Selects the next step in the TOS.
     * Records the answer as 1/0 in the TOS string, marks the current dot and shows the next acceptance text.
     * After the last page it sets analytics collection and opens the register or login activity.
     *
     * @param accepted boolean based on whether the user agrees or not.
     */
    private fun acceptanceProgress(accepted: Boolean) {
        // One character per page, so a finished run is "1110" or "1111".
        tosString += if (accepted) "1" else "0"
        val selectedDot = dotViews[acceptPage]
        selectedDot.setAcceptanceState(if (accepted) TosDotView.AcceptanceState.AGREED else TosDotView.AcceptanceState.DISAGREED)
        if (acceptPage < 2) {
            disagree_button.disableButton()
        } else {
            disagree_button.enableButton()
        }
        // acceptPage stops at 3, so each further answer would re-enter the final branch.
        if (acceptPage < 3) {
            acceptance_text_view.setText(acceptanceStrings[acceptPage + 1])
            acceptance_scroll_view.scrollTo(0, 0)
            acceptPage += 1
        } else {
            // The answer on the last page alone turns analytics collection on or off.
            FirebaseAnalytics.getInstance(WEContext.get()).setAnalyticsCollectionEnabled(accepted)
            // Stops further clicks from adding characters and starting the next activity again.
            agree_button.isClickable = false
            disagree_button.isClickable = false
            // The last dot's state stays visible for 200 ms before the next activity opens.
            Handler().postDelayed({
                var intent = Intent(this, RegisterActivity::class.java)
                if (isLogin) {
                    intent = Intent(this, LoginActivity::class.java)
                }
                startActivity(intent)
            }, 200)
        }
    }

    /**
     * Handles agree or disagree button click.
     *
     * @param view button clicked by user.
     */
    override fun onClick(view: View?) {
        super.onClick(view)
        when (view!!.id) {
            R.id.agree_button ->  {
                acceptanceProgress(true)
            }
            R.id.disagree_button -> {
                acceptanceProgress(false)
            }
        }
    }

    /**
     * Ignores the back button while registering.
     */
    override fun onBackPressed() {
        if (!isRegistering) {
            super.onBackPressed()
        }
    }
}
