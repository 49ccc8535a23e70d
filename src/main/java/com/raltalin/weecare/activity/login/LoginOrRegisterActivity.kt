/*
 * Start screen that offers login or registration; both buttons open TOSActivity and pass a boolean
 * that records which path was chosen.
 */
package com.raltalin.weecare.activity.login

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.raltalin.weecare.R
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WETextView

class LoginOrRegisterActivity : WEActivity() {

    companion object {
        /**
         * Intent extra key: true means the login path and false means registration; TOSActivity
         * reads it.
         */
        const val IS_LOGIN = "IS_LOGIN"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupActivity(R.layout.activity_login_or_register, null, false)
        // Safe call, so an activity without a support action bar skips the hide.
        supportActionBar?.hide()

        findViewById<WETextView>(R.id.login_title).typeface = Fonts.boldFont
        findViewById<WETextView>(R.id.register_title).typeface = Fonts.boldFont
    }

    fun registerButtonClicked(view: View) {
        val intent = Intent(this, TOSActivity::class.java)
        // false marks the registration path.
        intent.putExtra(IS_LOGIN, false)
        startActivity(intent)
    }

    fun loginButtonClicked(view: View) {
        val intent = Intent(this, TOSActivity::class.java)
        intent.putExtra(IS_LOGIN, true)
        startActivity(intent)
    }

}
