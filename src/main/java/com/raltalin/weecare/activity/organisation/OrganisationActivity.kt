/*
 * Shows one organisation's contact details, its distance and mask rules and a map of its area, and
 * lets the user ask to join, leave, or check in and out. onCreate either asks OrganisationHandler
 * for the organisation or uses the already loaded instance, then asks for the member list and the
 * user's joined date. Each reply comes back through one of the listener methods here, which fill
 * in views and change what the two buttons show and do. The map is set up only once the
 * organisation is known, and the activity's lifecycle calls are forwarded to its MapView.
 */
package com.raltalin.weecare.activity.organisation

import android.app.AlertDialog
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.PolygonOptions
import com.raltalin.weecare.R
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.commons.Dialogs
import com.raltalin.weecare.commons.Member
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextView
import com.raltalin.weecare.network.AuthenticationHandler
import com.raltalin.weecare.network.OrganisationHandler
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.services.BackgroundService
import com.raltalin.weecare.utility.CustomTypefaceSpan
import android.widget.TextView
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hands itself to OrganisationHandler wrapped in a WeakReference and receives every network result
 * through the listener interfaces it implements, so each view change after onCreate happens in one
 * of those callbacks.
 */
class OrganisationActivity : WEActivity(), OnMapReadyCallback, OrganisationHandler.OrganisationListenerInfo, OrganisationHandler.MemberListenerInfo, OrganisationHandler.OrganisationRequestListener {

    private var gmap: GoogleMap? = null
    /**
     * Assigned in both branches of onCreate before any request uses it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var organisationId : String
    /**
     * Set only from the intent in the id branch, where the cast fails if no role was passed, so
     * callers that send an id must also send a role.
     */
    var role : Organisation.Role? = null
    /**
     * Stays false until onOrganisationMembers runs, so a press on the remove button before the
     * member list arrives shows the join consent dialog.
     */
    var isUserOrganisation : Boolean = false
    private var mapView: MapView? = null
    /**
     * An empty placeholder until the organisation is loaded; setOrganisationInfo and onMapReady
     * read it only after it has been replaced.
     */
    var organisation : Organisation = Organisation()
    private var mapViewBundle: Bundle? = null
    private val mapBundleKey = "MapViewBundleKey"
    /**
     * These getters call findViewById on every access instead of caching the view.
     */
    private val wait_ll get() = findViewById<View>(R.id.wait_ll)
    private val organisation_name get() = findViewById<TextView>(R.id.organisation_name)
    private val organisation_info get() = findViewById<TextView>(R.id.organisation_info)
    private val user_info get() = findViewById<TextView>(R.id.user_info)
    private val layout_rules get() = findViewById<View>(R.id.layout_rules)
    private val remove_btn get() = findViewById<TextView>(R.id.remove_btn)
    private val btn_check_in get() = findViewById<TextView>(R.id.btn_check_in)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActivity(R.layout.activity_organisation, R.string.organisations, true)
        // With an id, the organisation loads asynchronously and the wait overlay stays up until
        // onMapReady, or a failed load, hides it. Without one, the already loaded instance is
        // used, and role stays null.
        if(intent.hasExtra("organisation_id")) {
            organisationId = intent.getStringExtra("organisation_id").toString()
            role = intent.getSerializableExtra("role") as Organisation.Role
            // The reply arrives in onOrganisationInfo, which fills the screen and starts the map.
            OrganisationHandler.getOrganisationInfo(WeakReference(this), organisationId)
            wait_ll.visibility = View.VISIBLE
        }
        else {
            organisation = Organisation.getInstance()
            organisationId = organisation.id
            supportActionBar?.title = organisation.name
            setOrganisationInfo()
            setUpMap()
        }
        // Both requests run in either branch; their replies arrive in onOrganisationMembers and
        // onMemberJoinedDate, and the user id must already be set or the !! throws.
        OrganisationHandler.getOrganisationMember(WeakReference(this), organisationId)
        OrganisationHandler.getJoinedDate(WeakReference(this), AuthenticationHandler.userId!!, organisationId)
        organisation_name.typeface = Fonts.boldFont
        layout_rules.findViewById<WEButton>(R.id.rules_btn).visibility = View.GONE
        // Restore the saved map view state
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(mapBundleKey)
        }
        setListener()
    }

    /**
     * Builds one text with the joined date formatted as day, full month name and year in the
     * device locale, then the role on a new line, with both values in the bold font. Writes
     * nothing if either the date or the role is null, so a screen opened without an id never shows
     * this line.
     */
    private fun setUserInfo(date: Date?) {
        if(date != null && role != null) {
            val sdf = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
            val dateString = SpannableString(getString(R.string.join) + ": ")
            val dateValue = SpannableString(sdf.format(date))
            dateValue.setSpan(CustomTypefaceSpan("", Fonts.boldFont), 0, dateValue.length, 0)
            val roleString = SpannableString("\n" + getString(R.string.generic_role) + ": ")
            val roleValue = SpannableString(Organisation.getNameByRole(role!!))
            roleValue.setSpan(CustomTypefaceSpan("", Fonts.boldFont), 0, roleValue.length, 0)
            user_info.text = TextUtils.concat(dateString, dateValue, roleString, roleValue)
        }
    }

    /**
     * Chooses the rule set by the organisation's own role: visitors get rulesVisitor, every other
     * role gets rulesResident. A distWithMask of 2 shows as " > 2 " followed by the meter string.
     */
    private fun setOrganisationInfo() {
        organisation_name.text = organisation.name
        organisation_info.text = "${organisation.address}\n${organisation.phone}"
        if(organisation.role == Organisation.Role.VISITOR) {
            layout_rules.findViewById<WETextView>(R.id.rule_with_mask).text = " > ${organisation.rulesVisitor.distWithMask} ${getString(R.string.generic_meter)}"
            layout_rules.findViewById<WETextView>(R.id.rule_without_mask).text = " > ${organisation.rulesVisitor.distWithoutMask} ${getString(R.string.generic_meter)}"
            // When a mask is required, the without-mask option is dimmed to half opacity and its
            // distance text is overwritten with " - ". The resident branch has no such case.
            if(organisation.rulesVisitor.maskRequired) {
                layout_rules.findViewById<AppCompatImageView>(R.id.image_without_mask).alpha = 0.5f
                layout_rules.findViewById<WETextView>(R.id.rule_without_mask).text = " - "
                layout_rules.findViewById<WETextView>(R.id.mask_compulsory).visibility = View.VISIBLE
            }
        }
        else {
            layout_rules.findViewById<WETextView>(R.id.rule_with_mask).text = " > ${organisation.rulesResident.distWithMask} ${getString(R.string.generic_meter)}"
            layout_rules.findViewById<WETextView>(R.id.rule_without_mask).text = " > ${organisation.rulesResident.distWithoutMask} ${getString(R.string.generic_meter)}"
        }
    }

    private fun setListener() {
        remove_btn?.setOnClickListener {
            // Members get a leave confirmation; non-members get a consent dialog whose agree
            // button shows the wait overlay and sends a join request, answered in
            // onSendInviteRequest.
            if(isUserOrganisation) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage((getString(R.string.alert_remove)))
                    .setPositiveButton(getString(R.string.generic_yes)) { _, _ ->
                        removeFromOrganisation()
                    }
                    .setNegativeButton(getString(R.string.generic_no), null)
                    .create()
                    .show()
            }
            else {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.alert_consent, organisation.name))
                    .setPositiveButton(getString(R.string.agree)) { _, _ ->
                        wait_ll.visibility = View.VISIBLE
                        OrganisationHandler.createRequestInvite(WeakReference(this), organisation.id)
                    }
                    .setNegativeButton(getString(R.string.not_agree), null)
                    .create()
                    .show()
            }
        }
        btn_check_in.setOnClickListener {
            // Presses are ignored while role is null, which is the case when the screen was opened
            // without an id.
            if(role != null) {
                // If this organisation is already the user's, pressing replaces it with an empty
                // Organisation (check-out); otherwise the current role is copied onto it and it
                // becomes the user's organisation (check-in).
                if(organisationId == Organisation.getUserInstance().id) {
                    Organisation.createUserInstance(Organisation())
                }
                else {
                    organisation.role = role!!
                    Organisation.createUserInstance(organisation)
                }
                // The user instance now tells what the press did: this organisation after a
                // check-in, which starts scanning, or an empty one after a check-out, which stops it.
                if(organisationId == Organisation.getUserInstance().id) {
                    checkedInManually = true
                    BackgroundService.startScanning()
                } else {
                    checkedInManually = false
                    BackgroundService.stopScanning()
                }
                // The rules are saved after both check-in and check-out, then the screen closes.
                PrefsHandler.saveOrganisationRules(organisation)
                finish()
            }
        }
    }

    fun removeFromOrganisation() {
        setLoadingLayoutVisibleAndExecute(true) {
            OrganisationHandler.removeUserFromOrganisation(WeakReference(this), AuthenticationHandler.userId!!, organisation.id)
        }
    }

    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance of this screen and
         * keeps its value after finish() for the life of the process. The check-in button records
         * in it whether its last press checked in.
         */
        private var checkedInManually = false
    }

    /**
     * The null check makes later calls do nothing. onResume is called here because, on the
     * asynchronous path, the activity's own onResume may already have run while mapView was still
     * null.
     */
    private fun setUpMap() {
        if (mapView == null) {
            mapView = findViewById(R.id.map)
            mapView?.onCreate(mapViewBundle)
            mapView?.getMapAsync(this)
            mapView?.onResume()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        gmap = googleMap
        // Zoom can't go below 19 and panning is off, which keeps the view close in on the
        // organisation's area.
        googleMap.setMinZoomPreference(19f)
        val uiSettings = googleMap.uiSettings
        uiSettings.isScrollGesturesEnabled = false
        // An empty area centres the camera on (0, 0).
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(getPolygonCenterPoint(organisation.area)))
        // The polygon starts with one placeholder point and takes the real outline only when the
        // area has points; with an empty area it stays a single point and draws nothing visible.
        val polygon = googleMap.addPolygon(PolygonOptions()
                .add(LatLng(0.0, 0.0))
                .strokeColor(ContextCompat.getColor(WEContext.get(), R.color.colorBlue))
                .strokeWidth(2f)
                .strokePattern(listOf<PatternItem>(Gap(5f), Dash(20f)))
                .fillColor(ContextCompat.getColor(WEContext.get(),R.color.colorBlueAlpha)))
        if (organisation.area.isNotEmpty()) {
            polygon.points = organisation.area
        }
        // One marker per outline vertex, with the icon centred on the point.
        for (point in organisation.area) {
            googleMap.addMarker(MarkerOptions()
                .position(point)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_path_position))
                .anchor(0.5f, 0.5f))
        }
        // On the id path the wait overlay stays up until this point, so it covers the time taken
        // by both the load and the map setup.
        wait_ll.visibility = View.GONE
    }

    /**
     * Returns the centre of the bounding box, not the centroid: points (0,0), (2,0) and (0,2) give
     * (1,1) rather than about (0.67, 0.67). An empty list returns (0, 0).
     */
    private fun getPolygonCenterPoint(polygonPointsList: List<LatLng>): LatLng {
        if (polygonPointsList.isNotEmpty()) {
            val builder = LatLngBounds.Builder()
            for (coord in polygonPointsList) {
                builder.include(coord)
            }
            val bounds = builder.build()
            return bounds.center
        }
        return LatLng(0.0,0.0)
    }

    /**
     * Only the request made in onCreate's id branch leads here, and role was set in that same
     * branch, so the !! holds. Copying the role onto the organisation before setOrganisationInfo
     * makes the visitor or resident rules follow the role passed in the intent.
     */
    override fun onOrganisationInfo(success: Boolean, organisation: Organisation) {
        if(success) {
            this.organisation = organisation
            organisation.role = role!!
            supportActionBar?.title = organisation.name
            setOrganisationInfo()
            setUpMap()
        } else {
            // Without the organisation there is nothing to show: the overlay goes and the error
            // closes the screen.
            wait_ll.visibility = View.GONE
            Dialogs.genericErrorDialogWithFinish(this).show()
        }
    }

    /**
     * Each lifecycle call is forwarded to the MapView only once it exists. On pause and destroy
     * the map is told before super runs.
     */
    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        mapView?.onDestroy()
        super.onDestroy()
    }

    /**
     * Membership is found by matching the signed-in user's id against the list, so an empty list,
     * including one from a failed request, counts as not a member; the success flag is not
     * checked.
     */
    override fun onOrganisationMembers(success: Boolean, memberList: ArrayList<Member>) {
        var isMember = false
        for(member in memberList) {
            if(member.userId == AuthenticationHandler.userId) {
                isMember = true
            }
        }
        isUserOrganisation = isMember
        // Non-members get a join button and a check for an existing pending request, answered in
        // onCheckOrganisationRequest.
        if (!isMember) {
            remove_btn.text = getString(R.string.request_join)
            remove_btn.background = ContextCompat.getDrawable(applicationContext, R.drawable.btn_weecare)
            OrganisationHandler.checkRequestOrganisation(WeakReference(this), organisationId)
        }
        else {
            if(organisationId != Organisation.getUserInstance().id) {
                btn_check_in.visibility = View.VISIBLE
            }
        }
        // When this is the organisation the user is checked in to, the button reads check-out
        // whatever the membership result was.
        if(organisationId == Organisation.getUserInstance().id) {
            btn_check_in.visibility = View.VISIBLE
            btn_check_in.text = getString(R.string.generic_check_out)
        }
    }

    /**
     * The overlay goes whether or not the request succeeded. On success the button text is
     * updated, but the screen closes right after.
     */
    override fun onSendInviteRequest(success: Boolean) {
        wait_ll.visibility = View.GONE
        if(success) {
            remove_btn.text = getString(R.string.request_pending)
            remove_btn.background = ContextCompat.getDrawable(applicationContext, R.drawable.btn_weecare)
            finish()
        }
    }

    override fun onMemberAskRemove(success: Boolean) {
        if(success) {
            finish()
        }
    }

    /**
     * A failed lookup leaves the user info line empty.
     */
    override fun onMemberJoinedDate(success: Boolean, date: Date?) {
        if(success) {
            setUserInfo(date)
        }
    }

    override fun onCheckOrganisationRequest(requestExists: Boolean) {
        if(requestExists) {
            remove_btn.text = getString(R.string.request_pending)
            remove_btn.background = ContextCompat.getDrawable(applicationContext, R.drawable.btn_weecare)
            // Taking away clickability stops a second join request while one is pending.
            remove_btn.isClickable = false
        }
    }

    override fun onMemberInfo(success: Boolean, member: Member) {
    }
    override fun onMemberRoleUpdate(success: Boolean) {
    }
    override fun onOrganisationGetRequest(success: Boolean, memberList: ArrayList<Member>) {
        TODO("Not yet implemented")
    }
    override fun onOrganisationResponseRequest(success: Boolean) {
        TODO("Not yet implemented")
    }
    override fun onUserOrganisationList(success: Boolean, list: ArrayList<Organisation>) {
    }

}
