package com.raltalin.weecare

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.content.Context
import android.os.AsyncTask
import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.FirebaseException
import com.google.firebase.StandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.raltalin.beacon.BeaconHandler
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.network.AuthenticationHandler
import com.raltalin.weecare.network.OrganisationHandler
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.services.BackgroundService
import com.raltalin.weecare.utility.GeoHash
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Shared test steps: a fresh app state, and a user as the app's own registration leaves them. */
object TestSupport {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the work the app queued with AsyncTask.execute (one serial queue), then idles the main looper. */
    fun drain() { val done = CountDownLatch(1); AsyncTask.execute { done.countDown() }; done.await(5, TimeUnit.SECONDS); idle() }

    /** Fresh back end, no preferences, app singletons back to their start values; a phone with BLE on, location allowed. */
    fun reset() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        StandIn.reset()
        app.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        OrganisationHandler.isInsideOrganisation = false
        Organisation.createInstance(Organisation())
        Organisation.createUserInstance(Organisation())
        AuthenticationHandler.verificationId = null
        BeaconHandler.maskIsOn = false
        BeaconHandler.attemptNumber = 0
        BeaconHandler::class.java.getDeclaredField("handlerInitialized").apply { isAccessible = true }.set(null, false)
        // AltBeacon's singletons would keep an earlier test's Application (and its job scheduler)
        for (c in listOf("beacon.BeaconManager", "beacon.service.ScanJobScheduler", "beacon.service.MonitoringStatus", "bluetooth.BluetoothMedic"))
            Class.forName("org.altbeacon.$c").getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** The last SMS code texted to [phone]. */
    fun smsCode(phone: String) = StandIn.outbox.last { it.kind == "sms" && it.to == phone }.body.take(6)

    /** The last link mailed to [email]. */
    fun mailLink(email: String) = StandIn.outbox.last { it.kind == "mail" && it.to == email }.link!!

    /**
     * Registers, verifies (mail link, SMS code) and signs in a user; stores the profile through the
     * app's own addUser call and sets the preferences the app leaves after registration. Returns the uid.
     */
    fun signedInUser(email: String = "anna@example.com", phone: String = "+393331234567", name: String = "Anna",
                     surname: String = "Rossi", password: String = "secret123"): String {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, password); idle()
        auth.currentUser!!.sendEmailVerification(); idle()
        StandIn.followLink(mailLink(email))
        var id: String? = null
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 120, TimeUnit.SECONDS, Robolectric.buildActivity(Activity::class.java).get(),
            object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                override fun onVerificationFailed(e: FirebaseException) { throw e }
                override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) { id = verificationId }
            })
        idle()
        auth.currentUser!!.linkWithCredential(PhoneAuthProvider.getCredential(id!!, smsCode(phone))); idle()
        var token = ""
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { token = it.token }; idle()
        AuthenticationHandler.registerUserInfoAsync(WeakReference(null), name, surname, token); idle()
        check(PrefsHandler.getStringPref(PrefsHandler.StringPref.BEACON_CODE, "").isNotEmpty())
        PrefsHandler.setBoolPref(PrefsHandler.BoolPref.PHONE_VERIFIED, true)
        PrefsHandler.setBoolPref(PrefsHandler.BoolPref.IS_FIRST_ACCESS, false)
        return auth.currentUser!!.uid
    }

    /** An organisation the signed-in user creates through the app's addOrganisation (so its administrator), around (lat, lon); returns its id. */
    fun organisation(name: String, lat: Double = 45.4642, lon: Double = 9.1896): String {
        OrganisationHandler.addOrganisation(Organisation(name, Organisation.Role.ADMINISTRATOR).apply {
            address = "Via Roma 1"; phone = "+39021234567"; position = LatLng(lat, lon); geoHash = GeoHash.fromCoordinates(lat, lon).toString()
            area = listOf(LatLng(lat + 0.0005, lon - 0.0005), LatLng(lat + 0.0005, lon + 0.0005), LatLng(lat - 0.0005, lon))
            rulesResident.distWithMask = 1; rulesResident.distWithoutMask = 2; rulesVisitor.distWithMask = 2; rulesVisitor.distWithoutMask = 3
        })
        idle()
        return FirebaseFirestore.getInstance().collection("users/${AuthenticationHandler.userId}/user_organisations")
            .whereEqualTo("name", name).get().result.first()["org_id"] as String
    }

    /** The signed-in user joins [org] with [role] (Organisation.getIdByRole) by an invite, through the app's createOrganisationInvite and useOrganisationInvite. */
    fun join(org: String, role: Int) {
        OrganisationHandler.createOrganisationInvite(WeakReference(null), AuthenticationHandler.getUserId(), org, role); idle()
        val code = FirebaseFirestore.getInstance().collection("invites").whereEqualTo("org_id", org).get().result.first().id
        OrganisationHandler.useOrganisationInvite(WeakReference(null), AuthenticationHandler.getUserId(), code); idle()
    }

    /** Runs the service WEApplication asked to start, as the system would; returns it to start it again. */
    fun startBackgroundService() =
        Robolectric.buildService(BackgroundService::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).create().startCommand(0, 1)
            .also { idle() }
}
