/*
 * Runs the signed-in home screen: if the user is not logged in or the phone is not verified, it
 * wipes preferences and reroutes to the showcase or login screen; otherwise it builds the drawer,
 * toolbar, organisation list and listeners, requests permissions and registers two local broadcast
 * receivers. On each resume it refreshes the device panel, checks location providers, asks
 * OrganisationHandler for the user's organisations and restores the mask state from the stored
 * timer start and duration. Network results come back through the listener callbacks and flow into
 * the Organisation user instance, which setLayoutUp, setPeopleAround and openAlertRules all read.
 * Beacon broadcasts drive the near-status colours, battery text, people count and debug dialog,
 * while a single CountDownTimer and the switchSetFromCode flag keep the mask switch, timer text
 * and stored preferences in step.
 */
package com.raltalin.weecare.activity.main

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.raltalin.beacon.BeaconHandler
import com.raltalin.beacon.BeaconsTracker
import com.raltalin.beacon.TracingHandler
import com.raltalin.weecare.WEApplication
import com.raltalin.weecare.R
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.activity.beacon.CareBeaconSetupActivity
import com.raltalin.weecare.activity.login.LoginOrRegisterActivity
import com.raltalin.weecare.activity.menu.ProfileActivity
import com.raltalin.weecare.activity.menu.ProfileQrCodeActivity
import com.raltalin.weecare.activity.menu.TermsActivity
import com.raltalin.weecare.activity.organisation.EditOrganisationActivity
import com.raltalin.weecare.activity.organisation.OrganisationActivity
import com.raltalin.weecare.activity.showcase.ShowcaseActivity
import com.raltalin.weecare.commons.Member
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextView
import com.raltalin.weecare.commons.components.WeButtonTransparent
import com.raltalin.weecare.network.AuthenticationHandler
import com.raltalin.weecare.network.OrganisationHandler
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.services.BackgroundService
import com.raltalin.weecare.utility.CustomTypefaceSpan

import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The handlers receive this activity through a WeakReference and report back through the
 * OrganisationListenerInfo and TokenListener callbacks below. NavigationView item selection is
 * routed here as well.
 */
class MainActivity : WEActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    OrganisationHandler.OrganisationListenerInfo,
    AuthenticationHandler.TokenListener {

    //Organisations
    private var userOrganisation: ArrayList<Organisation> = arrayListOf()
    /**
     * Assigned only in setRecyclerView, which runs only on the logged-in path of onCreate, so
     * onUserOrganisationList depends on that path having run.
     */
    private lateinit var organisationAdapter: OrganisationListAdapter
    /**
     * Registered in setupOrganisationBroadcastReceiver and unregistered in onDestroy; it stays
     * null when onCreate takes the logged-out branch.
     */
    private var organisationReceiver: BroadcastReceiver? = null

    private var locationManager: LocationManager? = null
    /**
     * Receives the in-process beacon status broadcasts; like organisationReceiver it is released
     * in onDestroy only if it was created.
     */
    private var beaconStatusReceiver: BroadcastReceiver? = null
    /**
     * Built in onCreate with a placeholder message that the beacon broadcasts replace; the debug
     * menu item shows it.
     */
    private var debugDialog: AlertDialog? = null

    //Mask
    private var countDown: CountDownTimer? = null
    /**
     * True only while setLayoutMiddle changes the switch itself, so the switch listener can tell
     * that change apart from a user's toggle.
     */
    private var switchSetFromCode = false

    /**
     * Both icons are tinted white in setToolbar, and the home button swaps between them as the
     * drawer opens and closes.
     */
    private var iconMenu: Drawable? = null
    private var iconClose: Drawable? = null
    /**
     * Tracks whether the rules panel is currently attached to main_ll; openAlertRules flips it,
     * and onBackPressed reads it to close the panel before leaving.
     */
    private var layoutRulesIsOpen = false

    /**
     * Decides the screen's whole path once per creation: either it sets up the full home screen or
     * it finishes itself and starts an entry screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing flag counts as not verified, so a fresh install always takes the logged-out
        // branch.
        val isPhoneVerified =
            PrefsHandler.getBoolPref(PrefsHandler.BoolPref.PHONE_VERIFIED, false)

        // Both conditions are required; a logged-in user whose phone is not yet verified is also
        // sent back through the entry flow.
        if (AuthenticationHandler.isUserLoggedIn && isPhoneVerified) {
            setContentView(R.layout.activity_main_drawer)
            setToolbar()
            setRecyclerView()

            setLayoutUp()
            setListener()

            locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // FOREGROUND_SERVICE is requested only on API 28 and above. Request code 1 is not
            // acted on in onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(
                    WEContext.get(),
                    Manifest.permission.FOREGROUND_SERVICE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Ask for permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.FOREGROUND_SERVICE), 1
                    )
                }
            }

            // Request code 3 is the one onRequestPermissionsResult matches to start geofencing
            // once fine location is granted.
            if (ActivityCompat.checkSelfPermission(
                    WEContext.get(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    3
                )
            }

            // The receiver is registered before the beacon is told the mask state. The switch
            // still holds its layout state here, because onResume sets it from the stored timer
            // only later.
            setupStatusBroadcastReceiver()
            BeaconHandler.setMaskOnIfConnected(this, findViewById<SwitchCompat>(R.id.mask_switch).isChecked)

            setupOrganisationBroadcastReceiver()
            // The resulting token comes back in onTokenCreated.
            AuthenticationHandler.createPushToken(WeakReference(this))

            // The neutral button has no handler, so it only dismisses the dialog.
            debugDialog = AlertDialog.Builder(this)
                .setTitle("Version 1.0.1")
                .setMessage("No data yet.")
                .setNeutralButton(R.string.generic_ok, null)
                .create()

            AuthenticationHandler.setUserLang()
        } else {
            // The first-access flag defaults to true and is read before clearPreferences, then
            // written back, so it is the one value that survives the wipe.
            val isFirstAccess =
                PrefsHandler.getBoolPref(PrefsHandler.BoolPref.IS_FIRST_ACCESS, true)
            PrefsHandler.clearPreferences()
            PrefsHandler.setBoolPref(PrefsHandler.BoolPref.IS_FIRST_ACCESS, isFirstAccess)

            // A first launch goes to the showcase; later launches go straight to login or
            // registration.
            var intent: Intent = if (isFirstAccess) {
                Intent(this, ShowcaseActivity::class.java)
            } else {
                Intent(this, LoginOrRegisterActivity::class.java)
            }
            // NEW_TASK together with CLEAR_TASK drops this activity's task, so Back from the entry
            // screen cannot return here. NO_ANIMATION and the zero transition below make the
            // redirect invisible.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

            startActivity(intent)
            finish()
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Each extra in a status broadcast is handled on its own, so a broadcast may update any subset
     * of near status, battery and debug text. The people-around count is refreshed on every
     * broadcast, whatever extras it carries.
     */
    private fun setupStatusBroadcastReceiver() {
        beaconStatusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent != null && intent.hasExtra(BeaconsTracker.EXTRA_NEARBY_BEACONS)) {
                    setNearStatus(intent.getIntExtra(BeaconsTracker.EXTRA_NEARBY_BEACONS, 0))
                }
                if (intent != null && intent.hasExtra(BeaconsTracker.EXTRA_BATTERY_LEVEL)) {
                    val level = intent.getIntExtra(BeaconsTracker.EXTRA_BATTERY_LEVEL, 0)
                    // A level of zero or below is shown as 100%; for example 0 gives "100%" and 37
                    // gives "37%".
                    findViewById<WETextView>(R.id.device_battery).text =  if (level > 0) "$level%" else "100%"
                }
                setPeopleAround(TracingHandler.getPeopleAround())
                if (intent != null && intent.hasExtra(BeaconsTracker.EXTRA_NEARBY_DEBUG)) {
                    val message = intent.getStringExtra(BeaconsTracker.EXTRA_NEARBY_DEBUG)
                    // setMessage updates the dialog whether or not it is visible. show is called
                    // only when the dialog is already showing, so a broadcast never opens it by
                    // itself.
                    debugDialog?.setMessage(message)
                    if (debugDialog != null && debugDialog!!.isShowing) {
                        debugDialog?.show()
                    }
                }
            }
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this process, under the
        // nearby-beacons action.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            beaconStatusReceiver!!,
            IntentFilter(BeaconsTracker.ACTION_FILTER_NEARBY_BEACONS)
        )
    }

    /**
     * Runs on every return to the screen, so each step here must be repeatable: it redraws the
     * device panel, prompts for location, refetches organisations, restores the mask timer,
     * refreshes the profile text and reinstalls the listeners.
     */
    override fun onResume() {
        super.onResume()

        setLayoutDown()

        // Queries the service directly on each resume, so a provider switched on in the settings
        // screen is seen on return.
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnable = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnable = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        // The prompt appears only when both GPS and network location are off, and it appears again
        // on every resume until one of them is enabled. "No" simply dismisses it.
        if (!gpsEnable && !networkEnable) {
            AlertDialog.Builder(this).setMessage(getString(R.string.enable_gps))
                .setPositiveButton(getString(R.string.generic_yes)
                ) { _: DialogInterface?, _: Int -> this.startActivity(
                    Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                .setNegativeButton(getString(R.string.generic_no), null)
                .create()
                .show()
        }

        // Asynchronous; the list arrives later in onUserOrganisationList.
        getUserOrganisation()

        // The mask counts as on while the start plus duration still lies ahead of now in
        // milliseconds. For example, start 1000, duration 600000 and now 300000 gives 601000 >
        // 300000, so it is on.
        setLayoutMiddle(PrefsHandler.getLongPref(PrefsHandler.LongPref.START_TIMER_MASK, 0L) +
                PrefsHandler.getLongPref(PrefsHandler.LongPref.VALUE_TIMER_MASK, 0L) >
                Date().time, false)

        findViewById<WETextView>(R.id.profile_name).text = AuthenticationHandler.name + " " + AuthenticationHandler.surname
        findViewById<WETextView>(R.id.profile_email).text = AuthenticationHandler.email
        findViewById<WETextView>(R.id.profile_numbers).text = AuthenticationHandler.phone

        // The version text is appended to the localized app name.
        findViewById<WETextView>(R.id.app_name).text = "${getString(R.string.app_name)} v.1.0.1"

        // setListener runs again here; the set methods it calls replace the earlier listeners
        // instead of stacking them.
        setListener()
    }

    /**
     * Only the timer is stopped; the stored start and duration stay in preferences, so onResume
     * can rebuild the countdown from them.
     */
    override fun onPause() {
        super.onPause()
        countDown?.cancel()
        countDown = null
    }

    /**
     * The application context supplies the colour and drawables, which are tinted white before
     * they are used as the home indicator.
     */
    private fun setToolbar() {

        var color = getApplicationContext().getColor(R.color.colorWhite)
        iconMenu = getApplicationContext().getDrawable(R.drawable.ic_menu)
        if (iconMenu != null) {
            iconMenu!!.setTint(color)
        }
        iconClose = getApplicationContext().getDrawable(R.drawable.ic_cancel)
        if (iconClose != null) {
            iconClose!!.setTint(color)
        }

        // The home button is shown with the menu icon; onOptionsItemSelected handles its clicks as
        // android.R.id.home.
        setSupportActionBar(findViewById(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(iconMenu)
        }

        // onNavigationItemSelected returns false, so no drawer item is ever marked as selected.
        val navigationView = findViewById<NavigationView>(R.id.navigation)
        navigationView.setNavigationItemSelectedListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Installs every click and change listener on the drawer, device panel and mask switch. It is
     * called from both onCreate and onResume, which is why each listener is set rather than added.
     */
    private fun setListener() {
        findViewById<AppCompatImageView>(R.id.profile_edit)
            .setOnClickListener {
                this.startActivity(
                    Intent(
                        this,
                        ProfileActivity::class.java
                    )
                )
            }

        findViewById<LinearLayout>(R.id.terms)
            .setOnClickListener {
                this.startActivity(
                    Intent(
                        this,
                        TermsActivity::class.java
                    )
                )
            }

        findViewById<LinearLayout>(R.id.new_organisation)
            .setOnClickListener {
                // Passes the membership list as of the last successful onUserOrganisationList; it
                // is empty until that callback has run.
                this.startActivity(
                    Intent(
                        this,
                        WelcomeActivity::class.java
                    ).putExtra(WelcomeActivity.EXTRA_USER_ORGANISATION, userOrganisation)
                )
            }

        findViewById<WEButton>(R.id.device_btn)
            .setOnClickListener {
                // An empty stored MAC means no beacon is paired, so the button starts setup;
                // otherwise it asks before disconnecting.
                val mac = PrefsHandler.getStringPref(PrefsHandler.StringPref.BEACON_MAC, "")
                if (mac.isEmpty()) {
                    startActivity(
                        Intent(
                            this,
                            CareBeaconSetupActivity::class.java
                        )
                    )
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.disconnect_beacon))
                        .setPositiveButton(getString(R.string.generic_yes)) { _: DialogInterface?, _: Int ->
                            PrefsHandler.setStringPref(PrefsHandler.StringPref.BEACON_MAC, "")
                            BeaconHandler.resetBeacon(this, mac)
                            setLayoutDown()
                        }
                        .setNegativeButton(getString(R.string.generic_no), null)
                        .create()
                        .show()
                }
            }

        // Set, not added, so the listener from an earlier resume is replaced.
        findViewById<DrawerLayout>(R.id.drawer_layout)
            .setDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
                override fun onDrawerOpened(drawerView: View) {
                    if (supportActionBar != null) {
                        supportActionBar!!.setHomeAsUpIndicator(iconClose)
                    }
                }

                override fun onDrawerClosed(drawerView: View) {
                    if (supportActionBar != null) {
                        supportActionBar!!.setHomeAsUpIndicator(iconMenu)
                    }
                }

                override fun onDrawerStateChanged(newState: Int) {}
            })

        // The listener fires for both user and code changes. The layout update is skipped for code
        // changes, which come from setLayoutMiddle, but the beacon is told the mask state in both
        // cases.
        findViewById<SwitchCompat>(R.id.mask_switch).setOnCheckedChangeListener { _, isChecked ->
            if (!switchSetFromCode) setLayoutMiddle(isChecked, true)
            BeaconHandler.setMaskOnIfConnected(this, isChecked)
        }

        // The contact button has no action yet
        findViewById<WeButtonTransparent>(R.id.send_contact_btn)?.setOnClickListener { }

        findViewById<AppCompatImageView>(R.id.profile_qrcode)?.setOnClickListener {
            this.startActivity(
                Intent(
                    this,
                    ProfileQrCodeActivity::class.java
                )
            )
        }
    }

    /**
     * Starts with a single default Organisation so the list is not empty before
     * onUserOrganisationList supplies the real items.
     */
    private fun setRecyclerView() {
        organisationAdapter = OrganisationListAdapter(arrayListOf(Organisation()), false)

        findViewById<RecyclerView>(R.id.user_organisation).adapter = organisationAdapter
        findViewById<RecyclerView>(R.id.user_organisation).layoutManager = LinearLayoutManager(applicationContext)

        organisationAdapter.notifyDataSetChanged()
    }

    /**
     * Each broadcast is expected to carry an organisation_id string. An empty id redraws the top
     * area right away, while a non-empty one is fetched first and redrawn later in
     * onOrganisationInfo.
     */
    private fun setupOrganisationBroadcastReceiver() {
        organisationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                val organisationId = intent!!.getStringExtra("organisation_id")!!
                if (organisationId.isNotEmpty()) {
                    getOrganisationInfo(organisationId)
                } else {
                    // With no id, setLayoutUp shows whichever layout fits the current user
                    // instance; if its id is empty, that is the no-organisation layout.
                    setLayoutUp()
                }
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(
            organisationReceiver!!,
            IntentFilter(WEApplication.ACTION_USER_ORGANISATION)
        )
    }

    /**
     * The result comes back through onOrganisationInfo.
     */
    private fun getOrganisationInfo(idOrganisation: String) {
        OrganisationHandler.getOrganisationInfo(WeakReference(this), idOrganisation)
    }

    /**
     * Returning false leaves the tapped drawer item unselected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return false
    }

    /**
     * On failure the previous list, adapter contents and background-service list are all kept.
     */
    override fun onUserOrganisationList(success: Boolean, list: ArrayList<Organisation>) {
        if (success) {
            userOrganisation = list
            // setItems replaces the placeholder item set in setRecyclerView.
            organisationAdapter.setItems(list)
            organisationAdapter.notifyDataSetChanged()
            // The background service receives the same list instance while it holds none, so the
            // organisations it has loaded in full (position, rules) are not replaced.
            if (BackgroundService.getList().isEmpty()) BackgroundService.setList(list)
        }
    }

    /**
     * On failure the user instance and the top layout stay as they were.
     */
    override fun onOrganisationInfo(success: Boolean, organisation: Organisation) {
        if (success) {
            // The info carries no role: the user's role comes from the membership list. This is
            // stored as the user instance before setLayoutUp, which reads it back.
            userOrganisation.firstOrNull { it.id == organisation.id }?.let { organisation.role = it.role }
            Organisation.createUserInstance(organisation)
            setLayoutUp()
        }
    }

    override fun onOrganisationMembers(success: Boolean, memberList: ArrayList<Member>) {
        //Do nothing here
    }

    override fun onSendInviteRequest(success: Boolean) {
        //Do nothing here
    }

    /**
     * On failure the token is dropped, and nothing retries until the next onCreate.
     */
    override fun onTokenCreated(success: Boolean, token: String) {
        if (success) {
            AuthenticationHandler.updatePushToken(token)
        }
    }

    /**
     * Public so other code can trigger a refresh; the result lands in onUserOrganisationList.
     */
    fun getUserOrganisation(){
        OrganisationHandler.getUserOrganisation(WeakReference(this))
    }

    /**
     * Toggles the rules panel. When opening, it inflates the panel, places it under the rules row,
     * grows it from 1 to px pixels over 300 ms, fills in the distances for the user's role and
     * wires its button. When closing, it shrinks the attached panel back to 1 and removes it once
     * the animation ends. The flag changes at once rather than at the end of the animation.
     */
    fun openAlertRules() {
        // The panel height is 240 dp converted to pixels; at a density of 2.0 this gives 480.
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            240f,
            this.resources.displayMetrics
        ).toInt()

        // main_ll is passed only to supply layout parameters; the view is not attached until
        // addView below. The closing branch does not use this inflated view.
        val view = LayoutInflater.from(applicationContext).inflate(R.layout.layout_rules, findViewById<ConstraintLayout>(R.id.main_ll), false)

        if (!layoutRulesIsOpen) {
            findViewById<AppCompatImageView>(R.id.rules_icon).setImageDrawable(
                ContextCompat.getDrawable(applicationContext, R.drawable.ic_expand_less)
            )

            // The width matches the rules row, and the height starts at 1 pixel, the animator's
            // starting value.
            view.layoutParams = ViewGroup.LayoutParams(findViewById<LinearLayout>(R.id.organisation_rules_ll).width, 1)
            view.x = findViewById<LinearLayout>(R.id.organisation_rules_ll).x
            // Row y, plus toolbar height, plus row height places the panel just below the row. For
            // example, 200 + 112 + 80 gives 392.
            view.y = findViewById<LinearLayout>(R.id.organisation_rules_ll).y +
                findViewById<Toolbar>(R.id.toolbar).height +
                findViewById<LinearLayout>(R.id.organisation_rules_ll).height

            val animator = ValueAnimator.ofInt(1, px)
            animator.addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Int
                val layoutParams: ViewGroup.LayoutParams = view.layoutParams
                layoutParams.height = value
                view.layoutParams = layoutParams
            }
            animator.duration = 300
            animator.start()

            findViewById<ConstraintLayout>(R.id.main_ll).addView(view)
            layoutRulesIsOpen = true

            // Administrators are sent to the edit screen and every other role to the read-only
            // screen. The intent takes the id and role the user instance holds at the moment the
            // panel opens.
            var intent: Intent = if (Organisation.getUserInstance().role == Organisation.Role.ADMINISTRATOR) {
                Intent(WEContext.get(), EditOrganisationActivity::class.java)
            } else {
                Intent(WEContext.get(), OrganisationActivity::class.java)
            }
            intent.putExtra("organisation_id", Organisation.getUserInstance().id)
            intent.putExtra("role", Organisation.getUserInstance().role)

            // Resident distances are filled in first; the visitor branch below overwrites them
            // where it applies.
            view.findViewById<WETextView>(R.id.rule_with_mask).text =
                " > " + Organisation.getUserInstance().rulesResident.distWithMask + " " + getString(R.string.generic_meter)

            view.findViewById<WETextView>(R.id.rule_without_mask).text =
                " > " + Organisation.getUserInstance().rulesResident.distWithoutMask + " " + getString(R.string.generic_meter)

            // For visitors the with-mask distance always comes from the visitor rules. When a mask
            // is required, the without-mask text keeps the resident value, and rules_ll_2 and
            // mask_compulsory are looked up in the activity's layout, not in the panel.
            if (Organisation.getUserInstance().role == Organisation.Role.VISITOR) {
                view.findViewById<WETextView>(R.id.rule_with_mask).text =
                    " > " + Organisation.getUserInstance().rulesVisitor.distWithMask + " " + getString(R.string.generic_meter)

                if (Organisation.getUserInstance().rulesVisitor.maskRequired) {
                    findViewById<LinearLayout>(R.id.rules_ll_2).alpha = 0.5f
                    findViewById<WETextView>(R.id.mask_compulsory).visibility = View.VISIBLE
                } else {
                    view.findViewById<WETextView>(R.id.rule_without_mask).text =
                        " > " + Organisation.getUserInstance().rulesVisitor.distWithoutMask + " " + getString(R.string.generic_meter)
                }
            }

            view.findViewById<WEButton>(R.id.rules_btn).setOnClickListener {
                this.startActivity(intent)
            }
        } else {
            findViewById<AppCompatImageView>(R.id.rules_icon).setImageDrawable(
                ContextCompat.getDrawable(applicationContext, R.drawable.ic_expand_more)
            )
            // The closing branch expects the panel to be child index 2 of main_ll, the position
            // the opening branch's addView left it in.
            val view = findViewById<ConstraintLayout>(R.id.main_ll).getChildAt(2)

            val animator = ValueAnimator.ofInt(px, 1)
            animator.addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Int
                val layoutParams: ViewGroup.LayoutParams = view.layoutParams
                layoutParams.height = value
                view.layoutParams = layoutParams
            }
            // Removal waits for the animation to end, so the shrink stays visible before the view
            // disappears.
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator ) {
                    findViewById<ConstraintLayout>(R.id.main_ll).removeViewAt(2)
                }
            })
            animator.duration = 300
            animator.start()

            layoutRulesIsOpen = false
        }
    }

    /**
     * With an organisation id, it counts the people around off the main thread and then, on the UI
     * thread, shows the main layout with four lines: a label, the name in 1.3× bold, a label and
     * the count in 1.3× bold. Without an id, it shows the no-organisation layout, whose add button
     * opens WelcomeActivity without the membership extra.
     */
    private fun setLayoutUp() {
        val organisation = Organisation.getUserInstance()
        if (organisation.id.isNotEmpty()) {
            AsyncTask.execute {
                val contacts = TracingHandler.getPeopleAround()
                runOnUiThread {
                    // The name is read again on the UI thread, so an instance replaced while the
                    // count was being taken shows its newer name.
                    val name = Organisation.getUserInstance().name

                    findViewById<ConstraintLayout>(R.id.layout_main).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.layout_main_no_organisation).visibility =
                        View.GONE
                    findViewById<ConstraintLayout>(R.id.layout_emergency_active).visibility = View.GONE

                    // This resets up_ll to the primary colour even if setNearStatus had turned it
                    // to the danger colour.
                    val primaryColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)
                    findViewById<ConstraintLayout>(R.id.up_ll)
                        .setBackgroundColor(primaryColor)

                    val situationText = SpannableString(getString(R.string.currently))
                    // A 1× span keeps the normal size; only the name and the count are enlarged.
                    situationText.setSpan(RelativeSizeSpan(1f), 0, situationText.length, 0)

                    val organizationNameText = SpannableString(name)
                    organizationNameText.setSpan(RelativeSizeSpan(1.3f), 0, organizationNameText.length, 0)
                    // The empty family string is passed as given; the bold font object sets the
                    // typeface.
                    organizationNameText.setSpan(CustomTypefaceSpan("", Fonts.boldFont), 0, organizationNameText.length, 0)

                    val contactsText = SpannableString(getString(R.string.people_around))
                    contactsText.setSpan(RelativeSizeSpan(1f), 0, contactsText.length, 0)

                    val contactsNumText = SpannableString("$contacts")
                    contactsNumText.setSpan(RelativeSizeSpan(1.3f), 0, contactsNumText.length, 0)
                    contactsNumText.setSpan(CustomTypefaceSpan("", Fonts.boldFont), 0, contactsNumText.length, 0)

                    findViewById<WETextView>(R.id.current_situation)?.text = TextUtils.concat(
                        situationText,
                        "\n",
                        organizationNameText,
                        "\n",
                        contactsText,
                        "\n",
                        contactsNumText
                    )

                    // The rules row opens the panel only after this layout has been shown with an
                    // organisation.
                    findViewById<ConstraintLayout>(R.id.up_ll)
                        .findViewById<LinearLayout>(R.id.organisation_rules_ll)
                        .setOnClickListener {
                            openAlertRules()
                        }
                }
            }

        } else {
            findViewById<ConstraintLayout>(R.id.layout_main).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.layout_main_no_organisation).visibility =
                View.VISIBLE
            findViewById<ConstraintLayout>(R.id.layout_emergency_active).visibility = View.GONE

            findViewById<ConstraintLayout>(R.id.up_ll)
                .findViewById<WeButtonTransparent>(R.id.add_organisation_btn)
                .setOnClickListener {
                    this.startActivity(
                        Intent(
                            this,
                            WelcomeActivity::class.java
                        )
                    )
                }
        }
    }

    /**
     * Rebuilds the same four-line text as setLayoutUp, but synchronously and with the count taken
     * from the caller. It does nothing unless the main layout is already visible, so a beacon
     * broadcast never reveals it.
     */
    private fun setPeopleAround(contacts: Int) {
        val organisation = Organisation.getUserInstance()
        if (organisation.id.isNotEmpty()) {
            val name = organisation.name

            if (findViewById<ConstraintLayout>(R.id.layout_main).visibility == View.VISIBLE) {

                val situationText = SpannableString(getString(R.string.currently))
                situationText.setSpan(RelativeSizeSpan(1f), 0, situationText.length, 0)

                val organizationNameText = SpannableString(name)
                organizationNameText.setSpan(RelativeSizeSpan(1.3f), 0, organizationNameText.length, 0)
                organizationNameText.setSpan(CustomTypefaceSpan("", Fonts.boldFont), 0, organizationNameText.length, 0)

                val contactsText = SpannableString(getString(R.string.people_around))
                contactsText.setSpan(RelativeSizeSpan(1f), 0, contactsText.length, 0)

                val contactsNumText = SpannableString(contacts.toString())
                contactsNumText.setSpan(RelativeSizeSpan(1.3f), 0, contactsNumText.length, 0)
                contactsNumText.setSpan(CustomTypefaceSpan("", Fonts.boldFont), 0, contactsNumText.length, 0)

                findViewById<WETextView>(R.id.current_situation)?.text = TextUtils.concat(
                    situationText,
                    "\n",
                    organizationNameText,
                    "\n",
                    contactsText,
                    "\n",
                    contactsNumText
                )

                findViewById<ConstraintLayout>(R.id.up_ll)
                    .findViewById<LinearLayout>(R.id.organisation_rules_ll)
                    .setOnClickListener {
                        openAlertRules()
                    }
            }
        }
    }

    /**
     * The remaining time is start plus duration minus now. If it is positive, the text is shown
     * and a one-second timer replaces any running one; its onFinish calls back here with false and
     * false, which turns the mask off as though from code. The switch is set only for code calls,
     * then the image, text and timer visibility follow maskOn.
     */
    fun setLayoutMiddle(maskOn: Boolean, fromButton: Boolean) {
        val remainingTime = PrefsHandler.getLongPref(PrefsHandler.LongPref.START_TIMER_MASK, 0L) +
                PrefsHandler.getLongPref(PrefsHandler.LongPref.VALUE_TIMER_MASK, 0L) - Date().time
        // Cleared first, so no stale countdown stays once the time has run out.
        findViewById<WETextView>(R.id.mask_timer).text = ""
        if (remainingTime > 0) {
            // For example, a start 60000 ms ago with a duration of 900000 leaves 840000, which
            // shows as "14:00".
            setTextTimer(remainingTime)
            if (countDown != null) {
                countDown?.cancel()
                countDown = null
            }
            countDown = object : CountDownTimer(remainingTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    setTextTimer(millisUntilFinished)
                }

                override fun onFinish() {
                    setLayoutMiddle(false, false)
                }
            }.start()
        }

        if (!fromButton) {
            // A user toggle already left the switch in the new state, so it is only set for calls
            // made from code; the flag keeps the switch's change listener from taking it for a
            // user's toggle.
            switchSetFromCode = true
            findViewById<SwitchCompat>(R.id.mask_switch).isChecked = maskOn
            switchSetFromCode = false
        }

        // When the user turns the mask on, PutOnMaskActivity is opened; a code call only redraws.
        if (maskOn) {
            findViewById<AppCompatImageView>(R.id.mask_image).setImageDrawable(
                ContextCompat.getDrawable(applicationContext, R.drawable.with_mask)
            )
            findViewById<WETextView>(R.id.mask_status).text = getString(R.string.mask_wear)
            findViewById<WETextView>(R.id.mask_timer).visibility = View.VISIBLE
            if (fromButton) {
                startActivity(Intent(this, PutOnMaskActivity::class.java))
            }
        } else {
            // Zeroing both preferences makes the next onResume compute 0 + 0 − now < 0, so the
            // mask comes back as off.
            PrefsHandler.setLongPref(PrefsHandler.LongPref.START_TIMER_MASK, 0)
            PrefsHandler.setLongPref(PrefsHandler.LongPref.VALUE_TIMER_MASK, 0)
            findViewById<AppCompatImageView>(R.id.mask_image).setImageDrawable(
                ContextCompat.getDrawable(applicationContext, R.drawable.without_mask)
            )
            findViewById<WETextView>(R.id.mask_status).text = getString(R.string.mask_not_wear)
            findViewById<WETextView>(R.id.mask_timer).visibility = View.INVISIBLE
            // A user's switch-off also stops the local timer and sends cancel_alarm to
            // TimerReceiver through an explicit intent; code calls, including the timer's own
            // onFinish, do neither.
            if (fromButton) {
                countDown?.cancel()
                countDown = null
                val intent = Intent(this@MainActivity, TimerReceiver::class.java)
                intent.putExtra("cancel_alarm", true)
                sendBroadcast(intent)
            }
        }
    }

    /**
     * Reads the stored MAC on each call. An empty MAC gives the add-device text, hides the battery
     * and icon and labels the button configure; a paired beacon gives the device text, the last
     * battery level and a disconnect button.
     */
    fun setLayoutDown() {
        val mac = PrefsHandler.getStringPref(PrefsHandler.StringPref.BEACON_MAC, "")
        if (mac.isEmpty()) {
            findViewById<WETextView>(R.id.device_tx).text = getString(R.string.add_device)

            findViewById<WETextView>(R.id.device_battery).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.device_icon).visibility = View.GONE

            findViewById<WEButton>(R.id.device_btn).text = getString(R.string.configure)
        } else {
            // The level the beacon last reported, 100% until it has reported one.
            findViewById<WETextView>(R.id.device_battery).text = "${PrefsHandler.getIntPref(PrefsHandler.IntPref.LAST_BATTERY_LEVEL, 100)}%"
            findViewById<WETextView>(R.id.device_tx).text = getString(R.string.weecare_device)

            findViewById<WETextView>(R.id.device_battery).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.device_icon).visibility = View.VISIBLE

            findViewById<WEButton>(R.id.device_btn).text = getString(R.string.disconnect)
        }
    }

    /**
     * A count above zero turns the status bar, action bar and up_ll to the danger colours and
     * shows the count above the near label; zero or less restores the primary colours and shows
     * the OK text. For example, 3 shows "3" on one line and the near label at 0.6× size below it.
     */
    private fun setNearStatus(countNear: Int) {
        // This flag lets the window draw the status bar background, which the statusBarColor
        // assignments below need in order to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        if (countNear > 0) {

            val redColor =
                ContextCompat.getColor(applicationContext, R.color.colorDangerDark)

            window.statusBarColor = redColor

            val nearNumberStr = SpannableString(countNear.toString())
            nearNumberStr.setSpan(RelativeSizeSpan(1f), 0, nearNumberStr.length, 0)
            nearNumberStr.setSpan(CustomTypefaceSpan("", Fonts.regularFont), 0, nearNumberStr.length, 0)

            val nearLabelStr = SpannableString(getString(R.string.near))
            nearLabelStr.setSpan(RelativeSizeSpan(0.6f), 0, nearLabelStr.length, 0)
            nearLabelStr.setSpan(CustomTypefaceSpan("", Fonts.regularFont), 0, nearLabelStr.length, 0)

            findViewById<WETextView>(R.id.status_near).text = TextUtils.concat(
                nearNumberStr,
                "\n",
                nearLabelStr
            )
            findViewById<ConstraintLayout>(R.id.up_ll)
                .setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorDanger))

            if (supportActionBar != null) {
                supportActionBar!!.setBackgroundDrawable(
                    ColorDrawable(
                        resources.getColor(
                            R.color.colorDanger,
                            null
                        )
                    )
                )
            }

        } else {
            val primaryDarkColor =
                ContextCompat.getColor(applicationContext, R.color.colorPrimaryDark)
            window.statusBarColor = primaryDarkColor

            if (supportActionBar != null) {
                supportActionBar!!.setBackgroundDrawable(
                    ColorDrawable(
                        resources.getColor(
                            R.color.colorPrimary,
                            null
                        )
                    )
                )
            }

            findViewById<ConstraintLayout>(R.id.up_ll).setBackgroundColor(
                ContextCompat.getColor(applicationContext, R.color.colorPrimary)
            )
            findViewById<WETextView>(R.id.status_near).text = getString(R.string.generic_ok)
        }
    }

    /**
     * The home button toggles the drawer and swaps the icon itself, while the drawer listener
     * covers opens and closes done by swiping. The method returns false for every item, handled or
     * not.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                    if (supportActionBar != null) {
                        supportActionBar!!.setHomeAsUpIndicator(iconMenu)
                    }
                } else {
                    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
                    if (supportActionBar != null) {
                        supportActionBar!!.setHomeAsUpIndicator(iconClose)
                    }
                }
            }
            // Shows the dialog with whatever message the last debug broadcast set.
            R.id.debug_window -> {
                if (debugDialog != null) {
                    debugDialog!!.show()
                }
            }
        }
        return false
    }

    /**
     * Splits the milliseconds into whole hours, minutes and seconds, truncating the remainder. For
     * example, 3725000 gives 1 h, 125000 left, then 2 min, 5000 left, then 5 s, so "01:02:05"
     * followed by the mask_minutes text. Under one hour the second assignment replaces the first
     * with MM:SS, so 59999 shows as "00:59".
     */
    fun setTextTimer(time: Long) {
        val hours = TimeUnit.MILLISECONDS.toHours(time)
        var milliseconds = time - TimeUnit.HOURS.toMillis(hours)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds)
        milliseconds -= TimeUnit.MINUTES.toMillis(minutes)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds)

        findViewById<WETextView>(R.id.mask_timer).text =
            String.format("%02d", hours) + ":" + String.format(
                "%02d",
                minutes
            ) + ":" + String.format(
                "%02d",
                seconds
            ) + " " + getString(R.string.mask_minutes)

        if (hours == 0L) {
            findViewById<WETextView>(R.id.mask_timer).text =
                String.format("%02d", minutes) + ":" + String.format(
                    "%02d",
                    seconds
                ) + " " + getString(R.string.mask_minutes)
        }
    }

    /**
     * Back closes an open rules panel first; only a second press leaves the screen.
     */
    override fun onBackPressed() {
        if (layoutRulesIsOpen) {
            openAlertRules()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Each receiver is unregistered only if it was created, which is not the case when onCreate
     * redirected and finished.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (beaconStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                beaconStatusReceiver!!
            )
        }
        if (organisationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                organisationReceiver!!
            )
        }
    }

    /**
     * Only request code 3 is handled. The grant is confirmed by checking the permission again, not
     * by reading grantResults.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Start listening
        if (requestCode == 3 && ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Geofencing starts here only after a grant given at this prompt; nothing here starts
            // it when the permission was already held.
            BackgroundService.setupGeoFencing()
        }
    }
}
