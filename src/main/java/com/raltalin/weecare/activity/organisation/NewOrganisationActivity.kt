/*
 * Runs a four-step wizard that fills in one Organisation object: name and contact details, map
 * area, resident settings and visitor settings. Each step's fragment calls back a saveStep method.
 * That method copies the step's values into the shared newOrganisation, shows the next fragment in
 * the same container and moves the progress view forward one of the four titles set in onCreate.
 * saveStep4 swaps the step container for a completion panel. The panel's button marks the creator
 * as administrator, stores the organisation, hands it to OrganisationHandler and opens
 * EditOrganisationActivity. Back presses move the progress view back one step each time, so
 * indicator and fragments stay aligned.
 */
package com.raltalin.weecare.activity.organisation

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.model.LatLng
import com.raltalin.weecare.R
import com.raltalin.weecare.activity.login.RegistrationProgressView
import com.raltalin.weecare.commons.Dialogs
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextView
import com.raltalin.weecare.network.OrganisationHandler
import com.raltalin.weecare.utility.GeoHash

class NewOrganisationActivity : WEActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActivity(R.layout.activity_new_organisation, R.string.new_organisation, true)
        addFragment(R.id.organisation_fragment_ll, NewOrganisationInfoFragment.newInstance())
        // The title order must match the order in which saveStep1 to saveStep3 add fragments,
        // because goForward and goBack only move one position at a time.
        val titles: MutableList<String> = ArrayList()
        titles.add(getString(R.string.organisation_name))
        titles.add(getString(R.string.map_configuration))
        titles.add(getString(R.string.resident_settings))
        titles.add(getString(R.string.visitor_settings))
        findViewById<RegistrationProgressView>(R.id.new_organisation_status).setTexts(titles)
    }

    val actionBarHeight: Int
        get() {
            val rectangle = Rect()
            window.decorView
                .getWindowVisibleDisplayFrame(rectangle)
            return supportActionBar!!.height
        }

    /**
     * Hides the step indicator while the map is open, and closeMap shows it again.
     */
    fun openMap() {
        val weProgress = findViewById<RegistrationProgressView>(R.id.new_organisation_status)
        weProgress.visibility = View.GONE
    }

    fun closeMap() {
        val weProgress = findViewById<RegistrationProgressView>(R.id.new_organisation_status)
        weProgress.visibility = View.VISIBLE
    }

    /**
     * One instance is shared across all steps, and each later step's fragment is built from it
     * through newInstance.
     */
    private var newOrganisation = Organisation()

    fun saveStep1(name: String, address: String, phone: String) {
        newOrganisation.name = name
        newOrganisation.address = address
        newOrganisation.phone = phone
        val weProgress = findViewById<RegistrationProgressView>(R.id.new_organisation_status)
        // Shows the indicator again in case openMap hid it during an earlier visit to the map
        // step.
        weProgress.visibility = View.VISIBLE
        val frag = NewOrganisationMapFragment.newInstance(newOrganisation)
        addFragment(R.id.organisation_fragment_ll, frag)
        findViewById<RegistrationProgressView>(R.id.new_organisation_status).goForward()
    }

    fun saveStep2(area: List<LatLng>, position: LatLng, locality: String, postalCode: String) {
        newOrganisation.area = area
        newOrganisation.position = position
        newOrganisation.locality = locality
        newOrganisation.postalCode = postalCode
        // The geohash comes only from the chosen position, not from the area polygon.
        newOrganisation.geoHash = GeoHash.fromCoordinates(
                position.latitude,
                position.longitude).toString()
        val frag = NewOrganisationResidentFragment.newInstance(newOrganisation)
        addFragment(R.id.organisation_fragment_ll, frag)
        findViewById<RegistrationProgressView>(R.id.new_organisation_status).goForward()
    }

    /**
     * Copies nothing itself; it only shows the visitor step and advances the indicator.
     */
    fun saveStep3() {
        val frag = NewOrganisationVisitorFragment.newInstance(newOrganisation)
        addFragment(R.id.organisation_fragment_ll, frag)
        findViewById<RegistrationProgressView>(R.id.new_organisation_status).goForward()
    }

    fun saveStep4() {

        // Hides the step container and shows the completion panel; the last branch of
        // onBackPressed reverses both.
        val organisation_ll = findViewById<FrameLayout>(R.id.organisation_fragment_ll)
        organisation_ll.visibility = View.GONE

        val completed_ll = findViewById<ConstraintLayout>(R.id.completed_ll)
        completed_ll.visibility = View.VISIBLE

        findViewById<WETextView>(R.id.organisation_created).typeface = Fonts.boldFont;

        val button: WEButton = findViewById(R.id.completed_btn)
        button.setOnClickListener {
            // The role is set before createInstance so that the stored instance and the one sent
            // to OrganisationHandler both carry it.
            newOrganisation.role = Organisation.Role.ADMINISTRATOR

            Organisation.createInstance(newOrganisation)
            setLoadingLayoutVisibleAndExecute(true, Runnable {
                OrganisationHandler.addOrganisation(newOrganisation)
            })

            val intent = Intent(this, EditOrganisationActivity::class.java)
            startActivity(intent)
            finish()
        }
    }



    /**
     * Removes the current fragment and moves the indicator back one step to keep them in line,
     * then shows the address error dialog.
     */
    fun errorAddress() {
        popFragment();
        findViewById<RegistrationProgressView>(R.id.new_organisation_status).goBack()
        Dialogs.genericDialog(this, R.string.error_address).show()
    }

    /**
     * On the first step, back closes the wizard. The map fragment first gets a chance to handle
     * back itself, and only when it returns false does the default back run and the indicator move
     * back.
     */
    override fun onBackPressed() {
        val f = supportFragmentManager.findFragmentById(R.id.organisation_fragment_ll)
        if (f is NewOrganisationInfoFragment) {
            finish()
        } else if (f is NewOrganisationMapFragment) {
            if (!f.onBackPressed()) {
                super.onBackPressed()
                findViewById<RegistrationProgressView>(R.id.new_organisation_status).goBack()
            }
        } else {
            super.onBackPressed()
            findViewById<RegistrationProgressView>(R.id.new_organisation_status).goBack()
            // Back from the completion panel shows the steps again.
            findViewById<FrameLayout>(R.id.organisation_fragment_ll).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.completed_ll).visibility = View.GONE
        }
    }

    companion object {
        const val ORGANISATION = "organisation"
        const val ORGANISATION_ID = "organisation_id"
        const val ROLE = "role"
    }
}
