/*
 * Shows one organisation's details and its area on a Google map, lets the user redraw that area by
 * long-pressing the map, and routes to member lists, settings and info panes, check-in or
 * check-out, and an attendance log export. The organisation either comes from an asynchronous
 * fetch by id, answered in onOrganisationInfo, or is taken from an intent extra or the shared
 * instance. Once it is known, setUpMap starts the MapView and onMapReady draws the area and hides
 * the wait overlay. Pane edits return through saveChange and map edits raise the same flag, which
 * a final back press turns into one update call. The map's lifecycle calls are forwarded from the
 * activity's own callbacks.
 */
package com.raltalin.weecare.activity.organisation

import android.app.AlertDialog
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.raltalin.weecare.R
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.commons.Dialogs
import com.raltalin.weecare.commons.Member
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.components.WETextView
import com.raltalin.weecare.commons.components.WeButtonTransparent
import com.raltalin.weecare.network.OrganisationHandler
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.services.BackgroundService

import java.lang.ref.WeakReference

/**
 * Of the OrganisationListenerInfo callbacks only onOrganisationInfo does work.
 * ExportEntrancesListener supplies onExportSend, which ends the export wait.
 */
class EditOrganisationActivity : WEActivity(), OnMapReadyCallback, OrganisationHandler.OrganisationListenerInfo, OrganisationHandler.ExportEntrancesListener {

    /**
     * Null until the fetch answers when the screen is opened with an id. setValue reads it with
     * ?., but the listeners and the map code use !!, so they rely on it having been assigned.
     */
    var organisation: Organisation? = null
    /**
     * Layout params of the collapsed map, taken by openMap and given back by closeMap.
     */
    private var initialLayoutParams: ViewGroup.LayoutParams? = null
    private var mapIsOpen: Boolean = false
    private var mapView: MapView? = null
    /**
     * Raised by pane saves and by every long press on the map. It is read only in onBackPressed,
     * where it decides whether updateOrganisation runs.
     */
    private var saveChange: Boolean = false
    private val mapBundleKey = "MapViewBundleKey"
    private var mapViewBundle: Bundle? = null
    private var gmap: GoogleMap? = null
    /**
     * Assigned on both branches of onCreate before any read. It is then copied onto the fetched
     * organisation and onto the organisation at check-in.
     */
    lateinit var role: Organisation.Role

    /**
     * Working copy of the area's vertices, without duplicates. onMapReady fills it, and each long
     * press replaces its whole content.
     */
    private var points = arrayListOf<LatLng>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActivity(R.layout.activity_edit_organisation, R.string.organisations, true)
        val organisationId = if (intent?.hasExtra("organisation_id")!!) intent?.getStringExtra("organisation_id")!! else ""
        // Read before setUpMap, which may run just below, so a recreated map gets its saved state.
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(mapBundleKey)
        }
        // With an id, the organisation is fetched asynchronously and the map is set up in
        // onOrganisationInfo. Otherwise a passed or shared instance is used, with its own role,
        // and the map starts now.
        if (intent?.hasExtra("organisation_id")!!) {
            role = intent.getSerializableExtra("role") as Organisation.Role
            OrganisationHandler.getOrganisationInfo(WeakReference(this), organisationId)
        } else {
            organisation = if (intent!!.hasExtra("organisation")) intent?.getSerializableExtra("organisation") as Organisation else Organisation.getInstance()
            role = organisation!!.role
            setUpMap()
        }
        // When the screen is opened by id for the organisation the user is checked into, the same
        // button is relabelled, and its listener below then checks out instead.
        if (organisationId == Organisation.getUserInstance().id) {
            val checkInButton = findViewById<WeButtonTransparent>(R.id.btn_check_in)
            checkInButton.text = getString(R.string.generic_check_out)
        }
        // The overlay stays until onMapReady, onExportSend or a failed fetch hides it.
        findViewById<ConstraintLayout>(R.id.wait_ll).visibility = View.VISIBLE
        // In the fetch path organisation is still null here, so the labels stay blank until
        // onOrganisationInfo calls setValue again.
        setValue()
        setListener()
    }

    /**
     * Builds the header as "name", a line break, then "address phone". It reads organisation.role,
     * which matches the role field because both load paths copy it. A receptionist loses both edit
     * icons and the clickable info row. An administrator gets the log button.
     */
    private fun setValue() {
        supportActionBar?.title = organisation?.name
        findViewById<WETextView>(R.id.organisation_name).text = StringBuilder().append(organisation?.name).append("\n").append(organisation?.address).append(" ").append(organisation?.phone).toString()
        if (organisation?.role == Organisation.Role.RECEPTIONIST) {
            findViewById<AppCompatImageView>(R.id.edit_map).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.info_ll).isClickable = false
            findViewById<AppCompatImageView>(R.id.edit_organisation).visibility = View.INVISIBLE
        } else if (organisation?.role == Organisation.Role.ADMINISTRATOR) {
            findViewById<WeButtonTransparent>(R.id.btn_log).visibility = View.VISIBLE
        }
    }

    private fun setListener() {

        findViewById<LinearLayout>(R.id.setting_ll).setOnClickListener {
            slideFragment(R.id.edItOrFrameLayout, EditOrganisationSettingsFragment.newInstance(organisation!!))
            findViewById<FrameLayout>(R.id.edit_organisation_ll).visibility = View.VISIBLE
        }

        findViewById<LinearLayout>(R.id.resident_ll).setOnClickListener {
            // The organisation is stored as the shared instance before the list opens. The TYPE
            // extra depends on the row tapped: 0 for residents, 1 for visitors, 2 for requests.
            Organisation.createInstance(organisation!!)
            val intent = Intent(this@EditOrganisationActivity, MembersListActivity::class.java)
            intent.putExtra(EditOrganisationActivity.TYPE, 0)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.visitor_ll).setOnClickListener {
            Organisation.createInstance(organisation!!)
            val intent = Intent(this@EditOrganisationActivity, MembersListActivity::class.java)
            intent.putExtra(EditOrganisationActivity.TYPE, 1)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.request_ll).setOnClickListener {
            Organisation.createInstance(organisation!!)
            val intent = Intent(this@EditOrganisationActivity, MembersListActivity::class.java)
            intent.putExtra(EditOrganisationActivity.TYPE, 2)
            startActivity(intent)
        }
        findViewById<AppCompatImageView>(R.id.edit_organisation).setOnClickListener {
            slideFragment(R.id.edItOrFrameLayout, EditOrganisationInfoFragment.newInstance(organisation!!))
            findViewById<FrameLayout>(R.id.edit_organisation_ll).visibility = View.VISIBLE
        }

        findViewById<AppCompatImageView>(R.id.edit_map).setOnClickListener {
            if (mapIsOpen) {
                closeMap()
            } else {
                openMap()
            }
        }

        findViewById<WeButtonTransparent>(R.id.btn_check_in).setOnClickListener {
            // Matching the user instance's id means the user is already checked in here, so an
            // empty Organisation replaces it. Otherwise the organisation, with this screen's role,
            // becomes the user instance and an entrance is saved for it.
            if(organisation!!.id == Organisation.getUserInstance().id){
                Organisation.createUserInstance(Organisation())
            }else{
                organisation!!.role = role
                Organisation.createUserInstance(organisation!!)
                OrganisationHandler.saveEntranceInOrganisation(organisation!!.id)
            }
            // The user instance now tells what the tap did: this organisation after a check-in,
            // which starts scanning and saves the rules, or an empty one after a check-out, which
            // stops scanning and clears them. The activity then closes.
            if (organisation!!.id == Organisation.getUserInstance().id) {
                OrganisationHandler.isInsideOrganisation = true
                BackgroundService.startScanning()
                PrefsHandler.saveOrganisationRules(organisation!!)
            } else {
                OrganisationHandler.isInsideOrganisation = false
                BackgroundService.stopScanning()
                PrefsHandler.clearOrganisationRules()
            }
            finish()
        }
        findViewById<WeButtonTransparent>(R.id.btn_log).setOnClickListener {
            // The export only starts after the user confirms. The overlay shown on confirmation
            // stays until onExportSend.
            AlertDialog.Builder(this@EditOrganisationActivity)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.send_attendance_log))
                    .setPositiveButton(getString(R.string.generic_send)) { _, _ ->
                        findViewById<ConstraintLayout>(R.id.wait_ll).visibility = View.VISIBLE
                        OrganisationHandler.exportEntrances(WeakReference(this), organisation!!.id)
                    }
                    .setNegativeButton(getString(R.string.generic_cancel), null)
                    .create()
                    .show()
        }
    }

    /**
     * Order matters: onCreate restores any saved map state, and getMapAsync later calls
     * onMapReady. onResume makes the map live even when this runs after the activity's own
     * onResume, as it does in the fetch path.
     */
    private fun setUpMap() {
        mapView = findViewById(R.id.map)
        mapView?.onCreate(mapViewBundle)
        mapView?.getMapAsync(this)
        mapView?.onResume()
    }

    /**
     * Adopts an edited organisation, closes the pane and refreshes the labels. Nothing is sent
     * yet: the flag makes onBackPressed call updateOrganisation when the user leaves.
     */
    fun saveChange(organisation: Organisation) {
        saveChange = true
        this.organisation = organisation
        findViewById<FrameLayout>(R.id.edit_organisation_ll).visibility = View.GONE
        popFragment(findViewById(R.id.edit_organisation_ll))
        setValue()
    }

    /**
     * Back acts on the innermost open layer first. An open pane closes only when its checkChange
     * returns false. Otherwise an open map collapses. Only then does the activity close, sending
     * pending changes first.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.edItOrFrameLayout)
        when (fragment) {
            is EditOrganisationInfoFragment -> {
                if (!fragment.checkChange()) {
                    findViewById<FrameLayout>(R.id.edit_organisation_ll).visibility = View.GONE
                    popFragment(findViewById(R.id.edit_organisation_ll))
                }
            }
            is EditOrganisationSettingsFragment -> {
                if (!fragment.checkChange()) {
                    findViewById<FrameLayout>(R.id.edit_organisation_ll).visibility = View.GONE
                    popFragment(findViewById(R.id.edit_organisation_ll))
                }
            }
            else -> {
                if (mapIsOpen) {
                    closeMap()
                } else {
                    if (saveChange) {
                        OrganisationHandler.updateOrganisation(organisation!!)
                    }
                    super.onBackPressed()
                }
            }
        }
    }

    private fun openMap() {
        // The collapsed layout params (size and constraints) are recorded before going full
        // screen so closeMap can restore them. closeMap only runs after openMap has set mapIsOpen.
        initialLayoutParams = mapView!!.layoutParams

        // Opening zooms close in on the organisation's position and allows panning, which stays
        // off while collapsed.
        gmap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(organisation?.position, 23.0f))
        gmap!!.uiSettings.isScrollGesturesEnabled = true
        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        // The new params carry only the display's size, with no constraints, so the map fills the
        // screen until closeMap restores the recorded params.
        mapView!!.layoutParams = ConstraintLayout.LayoutParams(width, height)
        mapView!!.x = 0f
        mapView!!.y = 0f

        findViewById<AppCompatImageView>(R.id.edit_map).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_check))
        mapIsOpen = true
    }

    private fun closeMap() {
        // Collapsing recentres on the middle of the area's bounding box at zoom 19, the lowest
        // zoom that onMapReady allows.
        gmap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(getPolygonCenterPoint(organisation!!.area), 19.0f))
        gmap!!.uiSettings.isScrollGesturesEnabled = false
        mapView!!.layoutParams = initialLayoutParams
        // openMap moved the map to the top-left by translation; clearing it brings the map back.
        mapView!!.translationX = 0f
        mapView!!.translationY = 0f
        findViewById<AppCompatImageView>(R.id.edit_map).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_edit))
        mapIsOpen = false
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        gmap = googleMap
        // A minimum zoom of 19 stops the user zooming out beyond the area's scale, and with
        // scrolling off the collapsed map stays fixed on the area.
        gmap!!.setMinZoomPreference(19f)
        gmap!!.uiSettings.isScrollGesturesEnabled = false
        gmap!!.moveCamera(CameraUpdateFactory.newLatLng(getPolygonCenterPoint(organisation!!.area)))

        // The polygon and polyline start with a single placeholder at (0,0). When the area is not
        // empty, their points are replaced by it below; with an empty area the placeholder is left
        // as the only point.
        val polygon = gmap!!.addPolygon(PolygonOptions()
                .add(LatLng(0.0, 0.0))
                .strokeColor(ContextCompat.getColor(WEContext.get(), R.color.colorBlue))
                .strokeWidth(2f)
                .strokePattern(listOf(Gap(5f), Dash(20f)))
                .fillColor(ContextCompat.getColor(WEContext.get(), R.color.colorBlueAlpha)))

        val polyline = gmap!!.addPolyline(PolylineOptions()
                .add(LatLng(0.0, 0.0))
                .color(ContextCompat.getColor(WEContext.get(), R.color.colorBlue))
                .width(2f)
                .pattern(listOf(Gap(5f), Dash(20f))))

        // Each vertex gets a centred marker. Repeated vertices get a marker each but enter points
        // only once.
        for (latLng in organisation!!.area) {
            gmap!!.addMarker(MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_path_position))
                    .anchor(0.5f, 0.5f))
            if (!points.contains(latLng))
                points.add(latLng)
        }

        if (organisation!!.area.isNotEmpty()) {
            polyline.points = organisation!!.area
            polygon.points = organisation!!.area
        }

        findViewById<ConstraintLayout>(R.id.wait_ll).visibility = View.GONE

        // Each long press clears the map and redraws the polygon, the polyline and every marker
        // from the updated vertex list.
        gmap!!.setOnMapLongClickListener { latLng ->
            saveChange = true
            gmap!!.clear()
            val tempPoints = arrayListOf<LatLng>()
            for (item in points) {
                tempPoints.add(item)
            }
            var delete = false
            /*
            If the new point is closer than 2 metres to saved points, those points are removed
            instead of adding the new one, so the user can put a point in another location.
             */
            if (points.size > 1) {
                val locationA = Location("")
                locationA.latitude = latLng.latitude
                locationA.longitude = latLng.longitude
                for (item in points) {
                    val locationB = Location("")
                    locationB.latitude = item.latitude
                    locationB.longitude = item.longitude
                    val distance = locationA.distanceTo(locationB)
                    if (distance < 2) {
                        tempPoints.remove(item)
                        delete = true
                    }
                }
            }

            if (!delete) {
                tempPoints.add(latLng)
            }

            // Fresh shapes are needed because clear removed the old ones. Each again starts with
            // the (0,0) placeholder, ahead of the vertices appended below.
            var polygon = gmap!!.addPolygon(PolygonOptions()
                    .add(LatLng(0.0, 0.0))
                    .strokeColor(ContextCompat.getColor(WEContext.get(), R.color.colorBlue))
                    .strokeWidth(2f)
                    .strokePattern(listOf(Gap(5f), Dash(20f)))
                    .fillColor(ContextCompat.getColor(WEContext.get(), R.color.colorBlueAlpha)))

            var polyline = gmap!!.addPolyline(PolylineOptions()
                    .add(LatLng(0.0, 0.0))
                    .color(ContextCompat.getColor(WEContext.get(), R.color.colorBlue))
                    .width(2f)
                    .pattern(listOf(Gap(5f), Dash(20f))))

            val polygonPoints = polygon.points
            val polylinePoints = polyline.points

            for (item in tempPoints) {
                polygonPoints.add(item)
                polylinePoints.add(item)
            }

            // The placeholder sits at index 0, ahead of the appended vertices, so removing that
            // index leaves tempPoints in order. Index 0 exists even when every point was deleted,
            // so removeAt cannot go out of range.
            val emptyLatLng = polygonPoints[0] == LatLng(0.0, 0.0)

            if (emptyLatLng) {
                polygonPoints.removeAt(0)
                polygon.points = polygonPoints
            }

            val emptyLatLngPolyline = polylinePoints[0] == LatLng(0.0, 0.0)

            if (emptyLatLngPolyline) {
                polylinePoints.removeAt(0)
                polyline.points = polylinePoints
            }
            // The area becomes the edited vertices. They reach the server only through the update
            // made in onBackPressed.
            organisation!!.area = polygonPoints

            // points is synced so that the next press measures distances against the vertices now
            // drawn.
            points.clear()
            for (item in tempPoints) {
                points.add(item)
            }

            // Markers come back for every remaining vertex, because clear removed them along with
            // the shapes.
            for (item in polylinePoints) {
                gmap!!.addMarker(MarkerOptions()
                        .position(item)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_path_position))
                        .anchor(0.5f, 0.5f))
            }

        }
    }

    /**
     * The MapView's state is kept in a nested bundle under mapBundleKey, either reused or created.
     * onCreate reads it back and passes it to the MapView's onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        var mapViewBundle = outState.getBundle(mapBundleKey)
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            outState.putBundle(mapBundleKey, mapViewBundle)
        }
        mapView?.onSaveInstanceState(mapViewBundle)
    }

    /**
     * Returns the middle of the bounding box, which is not the polygon's centroid, or (0,0) for an
     * empty list. Example: vertices (0,0), (2,4) and (0,4) give the bounds (0,0) to (2,4), with
     * centre (1,2).
     */
    private fun getPolygonCenterPoint(polygonPointsList: List<LatLng>): LatLng {
        if (polygonPointsList.isNotEmpty()) {
            val builder = LatLngBounds.builder()
            for (point in polygonPointsList) {
                builder.include(point)
            }
            return builder.build().center
        } else return LatLng(0.0, 0.0)
    }

    /**
     * On success the fetched organisation takes the role passed in the intent, the labels are
     * filled, and only then is the map started. onMapReady needs organisation, so this order is
     * required.
     */
    override fun onOrganisationInfo(success: Boolean, organisation: Organisation) {
        // A failed fetch leaves nothing to show or edit: the overlay goes and the error closes the
        // screen.
        if (!success) {
            findViewById<ConstraintLayout>(R.id.wait_ll).visibility = View.GONE
            Dialogs.genericErrorDialogWithFinish(this).show()
            return
        }
        this.organisation = organisation
        organisation.role = role
        setValue()
        setUpMap()
    }

    /**
     * mapView stays null until setUpMap runs, so the ?. forwarding calls here and below do nothing
     * before then.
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
     * The overlay is hidden whether or not the export succeeded.
     */
    override fun onExportSend(success: Boolean) {
        findViewById<ConstraintLayout>(R.id.wait_ll).visibility = View.GONE
    }

    /**
     * The interface requires these callbacks, and this screen gives them empty bodies.
     */
    override fun onOrganisationMembers(success: Boolean, memberList: ArrayList<Member>) {

    }

    override fun onSendInviteRequest(success: Boolean) {

    }

    override fun onUserOrganisationList(success: Boolean, list: ArrayList<Organisation>) {

    }

    /**
     * TYPE is the intent key that tells MembersListActivity which list to show.
     */
    companion object {
        const val TYPE = "type"
    }
}
