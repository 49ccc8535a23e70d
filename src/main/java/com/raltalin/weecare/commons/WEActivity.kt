package com.raltalin.weecare.commons

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.raltalin.weecare.WEApplication
import com.raltalin.weecare.R
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WETextView
import com.raltalin.weecare.network.OrganisationHandler
import com.raltalin.weecare.preferences.PrefsHandler

abstract class WEActivity : AppCompatActivity(), WEFragment.FragmentListener, View.OnClickListener {

    var isLoading = false
    var loadingLayout: View? = null
    var handler: Handler? = null

    private var organisationReceiver: BroadcastReceiver? = null

    /**
     * Creates the main-looper handler and registers the organisation broadcast receiver.
     * @param savedInstanceState Saved instance state if it is already created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler(Looper.getMainLooper())
        setupOrganisationBroadcastReceiver()
    }

    override fun onClick(v: View?) {
        // Override this method to implement onClick's
    }

    /**
     * Detects when user has pressed Toolbar's back button.
     * @param item Pressed MenuItem.
     * @return Boolean, result of the superclass handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow acts as back, and the item still goes on to the superclass.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sets up base activity layout, Toolbar's back button, Toolbar's title and disables
     * Toolbar's elevation.
     * @param resId Int, Activity's layout.
     * @param titleId Int?, Activity's title.
     * @param showHomeButton Boolean, Flag indicating if user can go back clicking home icon.
     */
    protected fun setupActivity(resId: Int, titleId: Int?, showHomeButton: Boolean) {
        setContentView(resId)

        // Set up Toolbar back button if defined
        if (showHomeButton) {
            this.supportActionBar?.setDisplayShowHomeEnabled(true)
            this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // Remove Toolbar elevation
        supportActionBar?.elevation = 0F

        // Add Toolbar title
        if (titleId != null) {
            supportActionBar?.title = getString(titleId)
        }
    }

    /**
     * Fades the loading overlay in or out and runs the given action once the fade has ended.
     */
    fun setLoadingLayoutVisibleAndExecute(visible: Boolean, runnable: Runnable?) {
        // All overlay work is posted to the main-looper handler, so callers on any thread are
        // fine. Before onCreate the handler is null and nothing happens.
        handler?.post {
            // Configures loading layout as first time.
            if (loadingLayout == null) {
                // Inflated only on the first call and added to the decor view's root, so it also
                // covers the toolbar. Later calls only animate its alpha.
                loadingLayout = View.inflate(this, R.layout.loading_layout, null)
                val root = window.decorView.rootView as ViewGroup
                val loadingTextView = loadingLayout!!.findViewById<WETextView>(R.id.loading_text_view)
                loadingTextView.typeface = Fonts.boldFont
                root.addView(loadingLayout)
            }
            // On show, isLoading and touch blocking switch on at once. On hide they switch off
            // only after the fade (see below), so taps cannot reach the views beneath a half-faded
            // overlay.
            if (visible) {
                // A hide still fading out is dropped, so its end cannot switch these off again.
                handler?.removeCallbacksAndMessages(loadingLayout)
                isLoading = visible
                loadingLayout?.isClickable = true
                loadingLayout?.isFocusable = true
            }
            val fadeDuration = resources.getInteger(R.integer.duration_loading_fade)
            val alpha = if (visible) 1.0F else 0.0F
            loadingLayout?.animate()?.alpha(alpha)?.setDuration(fadeDuration.toLong())
            if (!visible) {
                // Posted with the overlay as its token, so a later show can drop it.
                handler?.postAtTime({
                    isLoading = visible
                    loadingLayout?.isClickable = false
                    loadingLayout?.isFocusable = false
                }, loadingLayout, SystemClock.uptimeMillis() + fadeDuration)
            }
            if (runnable != null) {
                // Delayed by the fade duration, so the runnable runs on the main thread once the
                // overlay is fully shown or hidden.
                handler?.postDelayed(runnable, fadeDuration.toLong())
            }
        }
    }

    // Fragments
    protected fun replaceFragment(frameLayoutId: Int, fragment: Fragment?) {
        // A null fragment is ignored and no transaction is started.
        fragment?.let {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(frameLayoutId, fragment)
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            transaction.commit()
        }
    }

    protected fun addFragment(frameLayoutId: Int, fragment: Fragment?) {
        fragment?.let {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(frameLayoutId, fragment)
            // Recorded under the fragment's class name, so popFragment brings back the fragment
            // shown before.
            transaction.addToBackStack(fragment.javaClass.name)
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            transaction.commit()
        }
    }

    protected fun slideFragment(frameLayoutId: Int, fragment: Fragment?) {
        // A null fragment is ignored and no transaction is started.
        fragment?.let {
            val transaction = supportFragmentManager.beginTransaction()
            // Animations apply only to operations added after them, so they are set first.
            transaction.setCustomAnimations(
                R.anim.sliding_in_left,
                R.anim.sliding_out_right,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
            transaction.replace(frameLayoutId, fragment)
            transaction.addToBackStack(fragment.javaClass.name)
            transaction.commit()
        }
    }

    open fun popFragment(view: View) {
        supportFragmentManager.popBackStack()
    }

    open fun popFragment() {
        supportFragmentManager.popBackStack()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending fade-end callbacks and delayed runnables so none of them run after the
        // activity is destroyed.
        handler?.removeCallbacksAndMessages(null)
        organisationReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
    }

    private fun setupOrganisationBroadcastReceiver() {
        this.organisationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val message = intent?.getStringExtra("message")
                var entrances: ArrayList<Organisation> = arrayListOf()
                if (intent?.hasExtra("organisations")!!) {
                    // Without "organisations", entrances stays empty and the dialog shows only the
                    // message with an OK button.
                    entrances = intent.getSerializableExtra("organisations") as ArrayList<Organisation>
                }
                // Broadcasts on "action_message" must carry a "message" string extra. A null
                // intent or a missing message throws here.
                showDialog(message!!, entrances)
            }
        }
        // Registered in onCreate and unregistered in onDestroy, so it listens for the activity's
        // whole lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(organisationReceiver!!, IntentFilter(WEApplication.ACTION_MESSAGE))
    }

    private fun showDialog(message: String, entrances: ArrayList<Organisation>) {
        val entranceNames: Array<CharSequence> = Array(entrances.size) { entrances[it].name }
        val builder = AlertDialog.Builder(this)
            .setTitle(message)
        if (entrances.size > 0) {
            // Choosing an entry marks the user as inside an organisation, broadcasts its id on
            // "action_user_organisation", then stores that organisation's rules and entrance id.
            builder.setItems(entranceNames) { _, which ->
                OrganisationHandler.isInsideOrganisation = true

                val intent = Intent(WEApplication.ACTION_USER_ORGANISATION)
                intent.putExtra("organisation_id", entrances[which].id)
                LocalBroadcastManager.getInstance(com.raltalin.weecare.WEContext.get()).sendBroadcast(intent)

                entrances[which].let {
                    PrefsHandler.saveOrganisationRules(it)
                }

                OrganisationHandler.saveEntranceInOrganisation(entrances[which].id)
            }
        } else {
            builder.setPositiveButton(R.string.generic_ok, null)
        }
        builder.create().show()
    }

    fun showNotificationDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setMessage(message)
            .setPositiveButton(R.string.generic_ok, null)
            .create().show()
    }
}
