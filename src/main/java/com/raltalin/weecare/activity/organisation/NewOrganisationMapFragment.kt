/*
 * Second step of creating an organisation: geocodes the organisation's address, shows it on a
 * Google map and lets the user draw the organisation's area as a polygon of points. The fragment
 * is built through newInstance, which passes the Organisation in its arguments. onResume sets up
 * the MapView once per view, and the getMapAsync callback onMapReady geocodes the address, draws
 * any existing area and installs a long-click editor. The edit button expands the map (openMap);
 * the done item or back collapses it (closeMap). Edits write straight into organisation.area and
 * organisation.position, and continue passes the area, its centre, locality and postal code to
 * NewOrganisationActivity.saveStep2.
 */
package com.raltalin.weecare.activity.organisation

import android.graphics.PorterDuff
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.raltalin.weecare.R
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEFragment
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextView

import java.io.IOException
import java.util.Locale

/**
 * Must be hosted by NewOrganisationActivity, because the listeners, openMap, closeMap and the
 * geocoder failure path all cast activity to it.
 */
class NewOrganisationMapFragment : WEFragment(), OnMapReadyCallback {

    private lateinit var organisation: Organisation
    private lateinit var position: LatLng
    private lateinit var locality: String
    private lateinit var postalCode: String
    private lateinit var latLngOrganisation: LatLng
    /**
     * Working list of the area's vertices, each location held once, which the long-click editor
     * rebuilds on every edit; created empty in onCreateView and filled in onMapReady.
     */
    private lateinit var points: ArrayList<LatLng>
    /**
     * Map view position and size from before openMap expanded it, restored by closeMap.
     */
    private var initialX: Float = 0f
    private var initialY: Float = 0f
    private var initialWidth: Float = 0f
    private var initialHeight: Float = 0f

    private var mapView: MapView? = null
    private var gmap: GoogleMap? = null

    private val mapBundleKey = "MapViewBundleKey"
    /**
     * Map view state from a previous instance, read in onCreateView and handed to
     * mapView.onCreate.
     */
    private var mapViewBundle: Bundle? = null
    /**
     * Done action, set in onCreateOptionsMenu and shown only while the map is expanded.
     */
    private lateinit var menuItem: MenuItem

    companion object {
        @JvmStatic
        fun newInstance(organisation: Organisation): NewOrganisationMapFragment {
            val fragment = NewOrganisationMapFragment()
            val args = Bundle()
            args.putSerializable(
                "organisation",
                organisation
            )
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            organisation = it.getSerializable("organisation") as Organisation
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(mapBundleKey)
        }

        setHasOptionsMenu(true)

        // Reset for each new view, so points from an earlier view are dropped before onMapReady
        // fills the list again.
        points = ArrayList()

        return inflater.inflate(R.layout.fragment_new_organisation_map, container, false)
    }

    override fun onResume() {
        super.onResume()

        // The map is set up once per view, behind the wait overlay that onMapReady hides. A later
        // resume only resumes the map view.
        if (mapView == null) {
            val llMapWait: ConstraintLayout = requireView().findViewById(R.id.map_wait_ll)
            llMapWait.visibility = VISIBLE

            setUpMap()
        } else mapView?.onResume()

        setListener()

        // With no area yet, edit waits for a successful geocode to enable it, and continue is only
        // re-enabled by closeMap once the area has points.
        if (organisation.area.isEmpty()) {
            requireView().findViewById<WEButton>(R.id.continue_btn).disableButton()
            requireView().findViewById<WEButton>(R.id.edit_btn).disableButton()
        }


    }

    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Destroying the map and dropping the reference makes the next onResume on a new view run
        // setUpMap again.
        mapView?.onDestroy()
        mapView = null
        super.onDestroyView()
    }

    private fun setUpMap() {
        mapView = requireView().findViewById(R.id.map)
        // The MapView lifecycle is started from the first onResume of the view and ends in
        // onDestroyView. getMapAsync leads to onMapReady, which hides the wait overlay shown above.
        mapView?.onCreate(mapViewBundle)
        mapView?.getMapAsync(this)
        mapView?.onResume()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Makes sure a bundle exists under mapBundleKey and holds the map view's state, so
        // onCreateView can hand it to mapView.onCreate after recreation.
        var mapViewBundle = outState.getBundle(mapBundleKey)
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            outState.putBundle(mapBundleKey, mapViewBundle)
        }
        mapView?.onSaveInstanceState(mapViewBundle)
    }

    private fun setListener() {

        val activity = activity as NewOrganisationActivity

        requireView().findViewById<WEButton>(R.id.edit_btn).setOnClickListener {
            openMap()
        }

        requireView().findViewById<WEButton>(R.id.continue_btn).setOnClickListener {
            // The position saved is the centre of the area as last edited. Relies on locality and
            // postalCode being set. Continue is disabled while the area is empty and stays
            // disabled until a point exists.
            activity.saveStep2(organisation.area, getPolygonCenterPoint(organisation.area), locality, postalCode)
        }

    }

    private fun openMap() {
        // Records the map's placement so closeMap can put it back. The height comes from the
        // layout params, which may hold a constant such as MATCH_PARENT rather than pixels, while
        // the width is the measured pixel width.
        initialX = mapView!!.x
        initialY = mapView!!.y
        initialHeight = mapView!!.layoutParams.height.toFloat()
        initialWidth = mapView!!.measuredWidth.toFloat()

        val activity = activity as NewOrganisationActivity
        // The same extra amount is added to both width and height so the map overshoots the screen
        // edges. For example, with an action bar height of 56 and a screen width of 1080, the width
        // is 1141.
        val additionalHeight = activity.actionBarHeight + 5
        activity.openMap()

        // Centre of the current area, or the geocoded address when the area is empty.
        position = getPolygonCenterPoint(organisation.area)

        gmap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 25f))
        val settings: UiSettings = gmap!!.uiSettings
        // Scrolling is allowed only while the map is expanded; onMapReady and closeMap turn it
        // off.
        settings.isScrollGesturesEnabled = true

        val width = resources.displayMetrics.widthPixels + additionalHeight
        val height = resources.displayMetrics.heightPixels + additionalHeight
        val layoutParam = ConstraintLayout.LayoutParams(width, height)


        // The new params carry only a size, and x and y = 0 place the view at the layout's origin.
        mapView!!.layoutParams = layoutParam
        mapView!!.x = 0f
        mapView!!.y = 0f

        // A hidden continue button is what the long-click editor reads as the map being expanded;
        // onBackPressed reads the hidden edit button the same way.
        requireView().findViewById<WEButton>(R.id.edit_btn).visibility = GONE
        requireView().findViewById<WEButton>(R.id.continue_btn).visibility = GONE
        requireView().findViewById<WETextView>(R.id.map_explanation).visibility = GONE
        requireView().findViewById<WETextView>(R.id.organisation_address).visibility = GONE
        menuItem.isVisible = true
    }

    private fun closeMap() {
        val activity = activity as NewOrganisationActivity
        activity.closeMap()

        // Back to the area centre at zoom 19, the minimum set in onMapReady.
        gmap!!.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                getPolygonCenterPoint(
                    organisation.area
                ), 19f
            )
        )
        val settings: UiSettings = gmap!!.uiSettings
        settings.isScrollGesturesEnabled = false



        requireView().findViewById<WEButton>(R.id.edit_btn).visibility = VISIBLE
        requireView().findViewById<WEButton>(R.id.continue_btn).visibility = VISIBLE
        requireView().findViewById<WETextView>(R.id.map_explanation).visibility = VISIBLE
        requireView().findViewById<WETextView>(R.id.organisation_address).visibility = VISIBLE
        // Continue is enabled after editing, then disabled again below if no point was placed.
        requireView().findViewById<WEButton>(R.id.continue_btn).enableButton()

        mapView!!.x = initialX
        mapView!!.y = initialY
        mapView!!.layoutParams.height = initialHeight.toInt()
        mapView!!.layoutParams.width = initialWidth.toInt()

        menuItem.isVisible = false

        if (organisation.area.isEmpty()) {
            requireView().findViewById<WEButton>(R.id.continue_btn).disableButton()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {

        val llMapWait: ConstraintLayout = requireView().findViewById(R.id.map_wait_ll)
        llMapWait.visibility = GONE

        gmap = googleMap
        // The user cannot zoom out past 19.
        gmap!!.setMinZoomPreference(19f)
        val settings: UiSettings = gmap!!.uiSettings
        settings.isScrollGesturesEnabled = false


        // Runs before the area is drawn. On success it places the camera and the address marker
        // and sets locality, postalCode and latLngOrganisation, which getPolygonCenterPoint needs
        // when the area is empty.
        getLocationFromString(organisation.address)

        // The outline and fill start with one placeholder vertex at 0,0 and only get real points
        // when the area already has some.
        val polygon: Polygon = gmap!!.addPolygon(
            PolygonOptions()
                .add(LatLng(0.0, 0.0))
                .strokeColor(ContextCompat.getColor(WEContext.get(), R.color.colorBlue))
                .strokeWidth(2f)
                .strokePattern(listOf(Gap(5f), Dash(20f)))
                .fillColor(ContextCompat.getColor(WEContext.get(), R.color.colorBlueAlpha))
        )
        val polyline: Polyline = gmap!!.addPolyline(
            PolylineOptions()
                .add(LatLng(0.0, 0.0))
                .color(ContextCompat.getColor(WEContext.get(), R.color.colorBlue))
                .width(2f)
                .pattern(listOf(Gap(5f), Dash(20f)))
        )

        for (position: LatLng in organisation.area) {
            gmap!!.addMarker(
                MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_path_position))
                    .anchor(0.5f, 0.5f)
            )
            // Keeps each location once, so removing it by value later takes it out completely.
            if (!points.contains(position)) {
                points.add(position)
            }
        }
        if (organisation.area.isNotEmpty()) {
            polyline.points = organisation.area
            polygon.points = organisation.area
            position = getPolygonCenterPoint(organisation.area)
        }

        // While the map is expanded, a long click adds a point, or removes the points within 2 m of it
        gmap!!.setOnMapLongClickListener { position: LatLng ->
            if (requireView().findViewById<WEButton>(R.id.continue_btn).visibility == GONE) {

                // Clears every shape and marker, including the address marker and the earlier
                // outline, before the area is redrawn from tempPoints.
                gmap!!.clear()
                // Edits go to a copy so that points can be iterated while entries are removed.
                val tempPoints: MutableList<LatLng> = mutableListOf()
                for (point in points) {
                    tempPoints.add(point)
                }
                var remove = false
                // With zero or one point, a click always adds one. Otherwise every point less than
                // 2 m from the click is removed and nothing is added; for example, points 1 m and
                // 5 m from the click leave only the 5 m one.
                if (points.size > 1) {
                    val p1 = Location("")
                    p1.latitude = position.latitude
                    p1.longitude = position.longitude
                    for (point in points) {
                        val p2 = Location("")
                        p2.latitude = point.latitude
                        p2.longitude = point.longitude
                        if (p1.distanceTo(p2) < 2) {
                            tempPoints.remove(point)
                            remove = true
                        }
                    }
                }
                if (!remove) {
                    tempPoints.add(position)
                }

                // The new shapes also start at the 0,0 placeholder; the edited points are appended
                // after it, and the placeholder is removed below.
                val polygon: Polygon = gmap!!.addPolygon(
                    PolygonOptions()
                        .add(LatLng(0.0, 0.0))
                        .strokeColor(ContextCompat.getColor(WEContext.get(), R.color.colorBlue))
                        .strokeWidth(2f)
                        .strokePattern(listOf(Gap(5f), Dash(20f)))
                        .fillColor(ContextCompat.getColor(WEContext.get(), R.color.colorBlueAlpha))
                )
                val polyline: Polyline = gmap!!.addPolyline(
                    PolylineOptions()
                        .add(LatLng(0.0, 0.0))
                        .color(ContextCompat.getColor(WEContext.get(), R.color.colorBlue))
                        .width(2f)
                        .pattern(listOf(Gap(5f), Dash(20f)))
                )

                val listPolygon = polygon.points
                val listPolyline = polyline.points

                for (point: LatLng in tempPoints) {
                    listPolygon.add(point)
                    listPolyline.add(point)
                }
                // The first entry is the placeholder, so it is dropped and the rest written back;
                // if every point was removed, the lists end up empty.
                if (listPolygon[0] == LatLng(0.0, 0.0)) {
                    listPolygon.removeAt(0)
                    polygon.points = listPolygon
                }
                if (listPolyline[0] == LatLng(0.0, 0.0)) {
                    listPolyline.removeAt(0)
                    polyline.points = listPolyline
                }
                // The organisation's area and centre follow every edit, without waiting for done.
                organisation.area = listPolygon
                organisation.position = getPolygonCenterPoint(organisation.area)

                points.clear()
                for (point: LatLng in tempPoints) {
                    points.add(point)
                }

                for (point: LatLng in points) {
                    gmap!!.addMarker(
                        MarkerOptions()
                            .position(point)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_path_position))
                            .anchor(0.5f, 0.5f)
                    )
                }
            }
        }
    }

    private fun getLocationFromString(address: String) {

        val coder = Geocoder(WEContext.get(), Locale.getDefault())
        // Asks for at most one match. No match, or no network or geocoder service to ask, reports
        // an address error to the activity.
        val addressList: List<Address> = try { coder.getFromLocationName(address, 1) } catch (e: IOException) { emptyList() }
        if (addressList.isNotEmpty()) {
            try {
                val location: Address = addressList[0]
                // A match without a locality or postal code (a town, a square) leaves them empty.
                locality = location.locality ?: ""
                postalCode = location.postalCode ?: ""
                // Replaces the stored address with the full address of the match, so a later
                // geocode of it finds the same place.
                organisation.address = location.getAddressLine(0)


                latLngOrganisation = LatLng(location.latitude, location.longitude)
                // The camera goes to the area centre when there is an area, otherwise to the
                // address.
                if (organisation.area.isEmpty()) {
                    gmap!!.moveCamera(CameraUpdateFactory.newLatLng(latLngOrganisation))
                } else {
                    gmap!!.moveCamera(
                        CameraUpdateFactory.newLatLng(
                            getPolygonCenterPoint(
                                organisation.area
                            )
                        )
                    )
                }

                val markerOptions = MarkerOptions()
                markerOptions.position(latLngOrganisation)
                gmap!!.addMarker(markerOptions.title(organisation.name))
                gmap!!.addPolygon(
                    PolygonOptions()
                        .add(latLngOrganisation)
                        .strokeColor(ContextCompat.getColor(WEContext.get(), R.color.colorBlue))
                        .strokeWidth(2f)
                        .strokePattern(listOf(Gap(5f), Dash(20f)))
                        .fillColor(ContextCompat.getColor(WEContext.get(), R.color.colorBlueAlpha))
                )

                requireView().findViewById<WETextView>(R.id.organisation_address).text =
                    location.getAddressLine(0)

                // Editing is enabled only after a successful match.
                requireView().findViewById<WEButton>(R.id.edit_btn).enableButton()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            (activity as NewOrganisationActivity).errorAddress()
        }
    }

    /**
     * Returns the centre of the points' bounding box, not their average; for example, (10, 20),
     * (12, 24) and (10.5, 20.5) give (11, 22). An empty list falls back to latLngOrganisation,
     * which is set only after a successful geocode. Null entries are not allowed.
     */
    private fun getPolygonCenterPoint(polygonPointsList: List<LatLng?>): LatLng {
        val centerLatLng: LatLng
        if (polygonPointsList.isNotEmpty()) {
            val builder = LatLngBounds.Builder()
            for (point in polygonPointsList) {
                builder.include(point!!)
            }
            val bounds: LatLngBounds = builder.build()
            centerLatLng = bounds.center
        } else {
            centerLatLng = latLngOrganisation
        }
        return centerLatLng
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_map, menu)
        // Kept so that openMap and closeMap can show and hide it; it stays hidden until the map is
        // expanded.
        menuItem = menu.findItem(R.id.done)
        menuItem.isVisible = false
        val drawable = ContextCompat.getDrawable(WEContext.get(), R.drawable.ic_check)
        if (drawable != null) {
            val color = ContextCompat.getColor(WEContext.get(), R.color.colorWhite)
            // Tints the check icon white.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        menuItem.icon = drawable
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Done collapses the map; the return value still comes from super.
        if (item == menuItem) {
            closeMap()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true when back was used to collapse the expanded map, and false when the map is not
     * expanded or there is no view.
     */
    fun onBackPressed(): Boolean {
        val editBtnView: WEButton? = view?.findViewById(R.id.edit_btn)
        if (editBtnView != null && editBtnView.visibility == GONE) {
            closeMap()
            return true
        }
        return false
    }
}
