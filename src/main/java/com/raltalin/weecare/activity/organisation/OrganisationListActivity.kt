/*
 * Shows a searchable list of organisations, filled either by a keyword search or by a geohash of
 * the device's location. Location updates start in onResume once fine-location permission is
 * granted. The first fix builds geoHash and calls searchByGeoHash, and later fixes are ignored
 * while geoHash stays set. Both search paths show the wait overlay and pass a weak reference to
 * this activity to OrganisationHandler, which answers through onSearchOrganisationList. That
 * callback turns each returned map into an Organisation, drops those whose id matches one passed
 * in by the intent, and hands the list to the adapter.
 */
package com.raltalin.weecare.activity.organisation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.raltalin.weecare.R
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.activity.main.OrganisationListAdapter
import com.raltalin.weecare.activity.main.WelcomeActivity
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.components.WETextInputEditText
import com.raltalin.weecare.network.OrganisationHandler
import com.raltalin.weecare.utility.GeoHash

import java.lang.ref.WeakReference

import org.json.JSONObject

class OrganisationListActivity :
    WEActivity(),
    OrganisationHandler.OrganisationListenerSearch {

    companion object {
        /**
         * Request code passed to requestPermissions and matched again in
         * onRequestPermissionsResult.
         */
        private const val requestLocation = 100
    }

    private lateinit var organisationAdapter: OrganisationListAdapter
    /**
     * The adapter gets this same list instance at creation and again through setItems, so it is
     * cleared and refilled in place after each successful search.
     */
    private val listOrganisation = ArrayList<Organisation>()
    /**
     * Organisations handed in through the intent; any search result with the same id is hidden
     * from the list.
     */
    private var userOrganisation = ArrayList<Organisation>()
    private var locationManager: LocationManager? = null
    /**
     * Stays null until the first location fix arrives; once it is set, locationListener builds no
     * new hash, so a later search reuses the first position.
     */
    private var geoHash: GeoHash? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActivity(R.layout.activity_organisation_list, R.string.nearby, true)
        if (intent.hasExtra(WelcomeActivity.EXTRA_USER_ORGANISATION)) {
            // The empty default is replaced only when the intent carries the extra.
            userOrganisation =
                intent.extras?.get(WelcomeActivity.EXTRA_USER_ORGANISATION) as ArrayList<Organisation>
        }
        setRecyclerView()
        setListener()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the permission prompt or the update requests repeat each time
        // the screen comes back; onStop removes the listener again.
        getLocationManager()
    }

    override fun onStop() {
        super.onStop()
        locationManager?.removeUpdates(locationListener)
    }

    private fun setRecyclerView() {
        organisationAdapter = OrganisationListAdapter(listOrganisation, true)
        findViewById<RecyclerView>(R.id.organisation_rv).addItemDecoration(
            DividerItemDecoration(
                applicationContext,
                LinearLayoutManager.VERTICAL
            )
        )
        findViewById<RecyclerView>(R.id.organisation_rv).adapter = organisationAdapter
        findViewById<RecyclerView>(R.id.organisation_rv).layoutManager =
            LinearLayoutManager(applicationContext)
        // The list is still empty at this point, so the first rows only appear after a search
        // callback.
        organisationAdapter.notifyDataSetChanged()
    }

    private fun setListener() {
        findViewById<WETextInputEditText>(R.id.search_organisation_value)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // A search fires only when the text is exactly 3 characters long, so typing
                    // "abc" sends one request and typing on to "abcd" sends none; deleting back to
                    // "abc" sends another.
                    if (s.toString().length == 3) {
                        searchOrganisation(s.toString())
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        findViewById<AppCompatImageView>(R.id.search_organisation_image).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val imm =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // The keyboard is hidden before searching so it does not cover the results.
                    var view = currentFocus
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.windowToken, 0)
                    }
                    searchOrganisation(
                        findViewById<WETextInputEditText>(
                            R.id.search_organisation_value
                        ).text.toString())
                }
            })
        findViewById<WETextInputEditText>(R.id.search_organisation_value)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    when (actionId) {
                        EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_NEXT -> searchOrganisation(
                            findViewById<WETextInputEditText>(
                                R.id.search_organisation_value
                            ).text.toString()
                        )
                    }
                    // Returning false lets the editor go on with its default handling of the
                    // action.
                    return false
                }
            })
    }

    private fun searchOrganisation(nameOrganisation: String) {
        // An empty name sends no request, and no wait overlay is shown for it.
        if (nameOrganisation.isNotEmpty()) {
            findViewById<ConstraintLayout>(R.id.wait_ll).visibility = View.VISIBLE
            OrganisationHandler.searchOrganisationByKeywords(WeakReference(this), nameOrganisation)
        }
    }

    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Only the first fix from either provider builds the hash and starts a search.
            if (geoHash == null) {
                geoHash = GeoHash.fromCoordinates(location.latitude, location.longitude)
                searchByGeoHash()
            }
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        }
        override fun onProviderEnabled(provider: String) {
        }
        override fun onProviderDisabled(provider: String) {
        }
    }

    private fun getLocationManager() {
        // Without permission, updates are not requested here; onRequestPermissionsResult registers
        // them once the user answers.
        if (ActivityCompat.checkSelfPermission(
                WEContext.get(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION), requestLocation)
        } else {
            locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE)
                as LocationManager
            // The listener is registered with each provider that is enabled; with a 0 ms interval
            // and a 0 m distance, every fix is delivered, and whichever comes first sets geoHash.
            val gpsEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkEnabled = locationManager!!.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER
            )
            if (gpsEnabled) {
                locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener
                )
            }
            if (networkEnabled) {
                locationManager?.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListener
                )
            }
        }
    }

    /**
     * Does nothing until a first fix has set geoHash.
     */
    fun searchByGeoHash() {
        if (geoHash != null) {
            findViewById<ConstraintLayout>(R.id.wait_ll).visibility = View.VISIBLE
            // Clearing the box fires afterTextChanged with a length of 0, which starts no keyword
            // search, so only the geohash request is sent.
            findViewById<WETextInputEditText>(R.id.search_organisation_value).setText("")
            OrganisationHandler.searchOrganisationByGeoHash(
                WeakReference(this), geoHash.toString()
            )
        }
    }

    /**
     * Receives the results of both the keyword search and the geohash search.
     */
    override fun onSearchOrganisationList(success: Boolean,
                                          list: ArrayList<HashMap<String, Any>>) {
        // The wait overlay is hidden whether the search succeeded or failed.
        findViewById<ConstraintLayout>(R.id.wait_ll).visibility = View.INVISIBLE
        // On failure the list and adapter are left as they were, so the previous results stay on
        // screen.
        if (success) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            var view = currentFocus
            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
            // Results replace the old list; nothing is merged with earlier searches.
            listOrganisation.clear()

            // A separate list of this search's results, so the id filter below can remove from
            // listOrganisation while it iterates a different list.
            var parsedOrganisations = ArrayList<Organisation>()

            list.forEach {
                val organisation = Organisation()
                organisation.id = it["documentId"].toString()
                organisation.name = it["name"].toString()
                organisation.phone = it["phone"].toString()
                organisation.address = it["address"].toString()
                organisation.locality = it["locality"].toString()
                organisation.postalCode = it["postalCode"].toString()
                organisation.geoHash = it["geohash"].toString()
                // Turn the area string into one JSON object per point. Only a "-" before "{"
                // splits, so negative coordinates stay whole.
                val areaList = it["area"].toString()
                    .replace("[", "").replace("]", "")
                    .replace("{", "-{")
                    .split(Regex("-(?=\\{)"))
                // For "[{a},{b}]" the steps give "{a},{b}", then "-{a},-{b}", and the split yields
                // "", "{a}," and "{b}".
                val areaLatLng: ArrayList<LatLng> = ArrayList()
                areaList.forEach { el ->
                    if (el.length > 0) {
                        val jsonObj = JSONObject(el)
                        // Each point must hold _latitude and _longitude as JSON numbers read back
                        // as Double, or the cast throws.
                        val latitude = jsonObj["_latitude"] as Double
                        val longitude = jsonObj["_longitude"] as Double
                        val latLng = LatLng(latitude, longitude)
                        areaLatLng.add(latLng)
                    }
                }
                organisation.area = areaLatLng
                val position = it["position"].toString()
                // The position field must be a JSON object string with _latitude and _longitude
                // numbers.
                val jsonPosition = JSONObject(position)
                val latitude = jsonPosition.get("_latitude") as Double
                val longitude = jsonPosition.get("_longitude") as Double
                organisation.position = LatLng(latitude, longitude)
                val visitorsRules = it["visitorsRules"].toString()
                // visitorsRules must be a JSON object holding maskRequired as a boolean and both
                // distances as integers.
                val jsonRules = JSONObject(visitorsRules)
                val rules = Organisation.Rules()
                rules.maskRequired = jsonRules.get("maskRequired") as Boolean
                rules.distWithoutMask = jsonRules.get("distWithoutMask") as Int
                rules.distWithMask = jsonRules.get("distWithMask") as Int
                organisation.rulesVisitor = rules
                val residentRules = Organisation.Rules()
                residentRules.maskRequired = jsonRules.get("maskRequired") as Boolean
                residentRules.distWithoutMask = jsonRules.get("distWithoutMask") as Int
                residentRules.distWithMask = jsonRules.get("distWithMask") as Int
                organisation.rulesResident = residentRules
                parsedOrganisations.add(organisation)
                // The same instance goes into both lists, so the removal by object below finds it
                // in listOrganisation.
                listOrganisation.add(organisation)
            }

            // Compares every result with every user organisation; a duplicate id in
            // userOrganisation calls remove again, which then finds nothing to remove.
            if (userOrganisation.size > 0) {
                parsedOrganisations.forEach { result ->
                    userOrganisation.forEach { org ->
                        if (result.id == org.id) {
                            listOrganisation.remove(result)
                        }
                    }
                }
            }

            // The adapter is given the filtered list, so results the user already has do not
            // appear.
            organisationAdapter.setItems(listOrganisation)
            organisationAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_member, menu)
        // The location item's icon is tinted white before it is shown.
        val menuItem = menu.findItem(R.id.item_1)
        val icon = ContextCompat.getDrawable(
            applicationContext, R.drawable.ic_location)
        icon?.setColorFilter(
            ContextCompat.getColor(
                applicationContext, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP)
        menuItem.icon = icon
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.item_1) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = currentFocus
            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
            // With no location manager yet (no permission so far), asking again goes through the
            // permission path; otherwise the search reuses the stored geoHash and does not wait
            // for a new fix.
            if (locationManager == null) {
                getLocationManager()
            } else {
                searchByGeoHash()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The manager is set even when permission was denied, so a later menu tap calls
        // searchByGeoHash, which does nothing while geoHash is null.
        if (requestCode == requestLocation) {
            locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE)
                as LocationManager?
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            ) {
                // Only the GPS provider is registered here, without checking whether it is
                // enabled.
                locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener)
            }
        }
    }
}
