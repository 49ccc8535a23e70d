/*
 * Shows a full-screen, three-page tutorial in a ViewPager, with the TabLayout acting as page dots,
 * and sends the user to the login-or-register screen from either the skip or start button.
 * onPageSelected uses lastSelectedPage to cross-fade skip out and start in when moving from page 1
 * to page 2, and the reverse when going back. Leaving stores that first access is over and clears
 * the task.
 */
package com.raltalin.weecare.activity.showcase

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.raltalin.weecare.R
import com.raltalin.weecare.activity.login.LoginOrRegisterActivity
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.components.WeButtonTransparent
import com.raltalin.weecare.preferences.PrefsHandler

class ShowcaseActivity : WEActivity(), View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Page that was selected before the newest one; onPageSelected compares it with the new
     * position to pick a fade.
     */
    private var lastSelectedPage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requested before setupActivity is given the layout, because Android accepts window
        // features only before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setupActivity(R.layout.activity_showcase, null, false)

        supportActionBar?.hide()

        findViewById<WeButtonTransparent>(R.id.skip_button).setOnClickListener(this)
        findViewById<WeButtonTransparent>(R.id.start_button).setOnClickListener(this)
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(this)

        val adapter = TutorialPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.view_pager).adapter = adapter
        // Passing true makes the tabs refresh whenever the adapter's data changes.
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager), true)

        // -1 stands for no page seen yet, so the first selection of page 0 matches neither fade
        // branch.
        lastSelectedPage = -1
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.skip_button, R.id.start_button -> startLoginActivity()
        }
    }

    private fun startLoginActivity() {
        PrefsHandler.setBoolPref(PrefsHandler.BoolPref.IS_FIRST_ACCESS, false)
        val intent = Intent(this, LoginOrRegisterActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops this activity from the stack, so back from login does not
        // return to the tutorial.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) {

        val duration = resources.getInteger(R.integer.duration_loading_fade).toLong()
        // Only the adjacent moves 1→2 and 2→1 animate; for example, a selection going from 0 to 1
        // changes no button.
        if (lastSelectedPage == 1 && position == 2) {
            // Made visible first, because a view that is GONE would not show its fade-in.
            findViewById<WeButtonTransparent>(R.id.start_button).visibility = View.VISIBLE
            findViewById<WeButtonTransparent>(R.id.skip_button).animate().alpha(0F).setDuration(duration).start()
            findViewById<WeButtonTransparent>(R.id.start_button).animate().alpha(1F)
                    .setDuration(duration).setListener(null).start()
        } else if (lastSelectedPage == 2 && position == 1) {
            findViewById<WeButtonTransparent>(R.id.skip_button).animate().alpha(1F).setDuration(duration).start()
            findViewById<WeButtonTransparent>(R.id.start_button).animate().alpha(0F).setDuration(duration).setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // Hidden only once the fade ends, so the button stops taking clicks and space
                    // after it has faded.
                    findViewById<WeButtonTransparent>(R.id.start_button).visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            }).start()
        }
        lastSelectedPage = position
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
