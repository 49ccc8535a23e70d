/*
 * Runs a foreground service that loads the user's organisations, fetches details for each,
 * registers a circular geofence around every organisation with a position, and reports
 * organisations the device is already inside. onStartCommand stores the instance, posts the
 * notification and requests the membership list. onUserOrganisationList then stores that list and
 * calls setupGeoFencing, which starts GPS updates and asks for each organisation's info.
 * onOrganisationInfo counts the replies and, once all have arrived, builds and adds the fences.
 * The companion functions reach the running instance through a static field, so they need
 * onStartCommand to have run first.
 */
package com.raltalin.weecare.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.raltalin.beacon.TracingHandler
import com.raltalin.weecare.WEApplication
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.commons.Member
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.location.GeoFenceBroadcastReceiver
import com.raltalin.weecare.network.OrganisationHandler
import java.lang.ref.WeakReference
import timber.log.Timber

class BackgroundService : Service(), OnCompleteListener<Void>, OrganisationHandler.OrganisationListenerInfo {
    companion object {
        private const val NOTIFICATION_ID = 1
        /**
         * Assigned in onStartCommand; any companion function called before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var service: BackgroundService

        // Starts the service, as a foreground service on Android O and later
        fun start() {
            val intent = Intent(WEContext.get(), BackgroundService::class.java)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WEContext.get().startForegroundService(intent)
            else
                WEContext.get().startService(intent)
        }

        /**
         * Replaces the list that setupGeoFencing requests info for and that onOrganisationInfo
         * counts replies against.
         */
        fun setList(value:ArrayList<Organisation>){
            service.list = value
        }
        fun setupGeoFencing(){
            service.setupGeoFencing()
        }
        fun getList():ArrayList<Organisation>{
            return service.list
        }

        /**
         * Delegates to the running instance's TracingHandler, so the service must already be
         * started.
         */
        fun startScanning(){
            service.contactTracingHandler.startBeaconScanner()
        }

        fun stopScanning(){
            service.contactTracingHandler.stopBeaconScanner()
        }
    }
    private lateinit var geoFenceList: ArrayList<Geofence>
    private var geoFencePendingIntent: PendingIntent? = null
    private var geoFencingSetUp = false

    private var locationManager: LocationManager? = null

    private lateinit var geoFencingClient: GeofencingClient

    /**
     * Holds the first GPS fix only; later fixes never replace it, and a repeat setup keeps the old
     * fix.
     */
    private var startingLocation: Location? = null
    //Values to put in setList
    private var organisationList: ArrayList<Organisation> = ArrayList()

    //Values to check Geofencing
    private var list:ArrayList<Organisation> = ArrayList()

    private var contactTracingHandler: TracingHandler = TracingHandler()

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Later updates are ignored, so the inside check runs at most once from here;
            // createGeoList runs it again if the fix arrived before the organisation info.
            if(startingLocation == null) {
                startingLocation = location
                checkIfInsideOrganisation(list)
            }
        }
        override fun onStatusChanged(s: String, i: Int, bundle: Bundle) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Returns a bare Binder that exposes no methods, so a bound client can't call into the
     * service.
     */
    override fun onBind(intent: Intent): IBinder {
        return Binder()
    }

    override fun onDestroy() {
        locationManager?.removeUpdates(locationListener)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Set before anything else so the companion functions and the WeakReference passed in
        // setupGeoFencing point to this instance.
        service = this
        // On Android O and later a service started with startForegroundService must call
        // startForeground promptly, so this runs before the network request.
        setupForeground()
        // The reply comes back through onUserOrganisationList, which stores the list and starts
        // geofencing.
        OrganisationHandler.getUserOrganisation(WeakReference(this))

        return super.onStartCommand(intent, flags, startId)
    }

    private fun setupForeground() {
        // Set up notification
        val notificationManager:NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationChannelId = "weecare_background_running"
        // Channels exist only from Android O; creating the same channel id again on a later start
        // does not add a second channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(
                notificationChannelId,
                "Background running (required)",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setShowBadge(false)
            })
        }

        val notification = NotificationCompat.Builder(this, notificationChannelId).apply {
            setContentTitle("WeeCare is running in the background")
            priority = NotificationCompat.PRIORITY_LOW

            // Dismiss the notification when it is tapped
            setAutoCancel(true)
        }.build()

        // Enable the service to run in the foreground:
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Does nothing without fine location permission. Otherwise it asks for GPS updates at most
     * every 15000 ms and 10 m, then requests info for every organisation in list, with replies
     * arriving in onOrganisationInfo.
     */
    fun setupGeoFencing() {
        val fineLocationPermissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if(fineLocationPermissionCheck == PackageManager.PERMISSION_GRANTED){
            this.locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            this.geoFencingSetUp = true

            locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER,15000,10F,locationListener)

            // Cleared here so createGeoList starts from an empty fence list, and the info replies
            // below are counted afresh on every setup.
            this.geoFenceList = ArrayList()
            this.organisationList = ArrayList()
            for (organisation in this.list) {
                OrganisationHandler.getOrganisationInfo(WeakReference(service), organisation.id)
            }

            this.geoFencingClient = LocationServices.getGeofencingClient(WEContext.get())
        }

    }

    /**
     * Compares the first fix with each positioned organisation's radius, for example 180 m from a
     * centre with a 250 m radius counts as inside. It reports all matches in one
     * onOrganisationEntered call, and makes no call when none match or no fix exists yet.
     */
    private fun checkIfInsideOrganisation(list: ArrayList<Organisation>) {
        val organisationList:ArrayList<Organisation> = ArrayList()
        for(organisation in list){
            if(organisation.position != null) {
                val radius = calculateRadius(organisation.position!!, organisation.area)

                var distance:Float? = null

                if(startingLocation != null){
                    val tempLoc = Location(LocationManager.GPS_PROVIDER);
                    tempLoc.latitude = organisation.position!!.latitude;
                    tempLoc.longitude = organisation.position!!.longitude;

                    distance = startingLocation!!.distanceTo(tempLoc)
                }

                if(distance != null && distance <= radius){
                    organisationList.add(organisation)
                }
            }
        }

        if(organisationList.size > 0) {
            WEApplication.onOrganisationEntered(organisationList)
        }
    }

    /**
     * The organisation id becomes the fence's request id, which lets a transition be matched back
     * to its organisation. Organisations without a position get no fence.
     */
    private fun createGeoList(list: ArrayList<Organisation> ) {
        for(organisation in list){
            if(organisation.position != null) {
                val radius = calculateRadius(organisation.position!!, organisation.area)
                this.geoFenceList.add(
                    Geofence.Builder()
                        .setRequestId(organisation.id)
                        .setCircularRegion(organisation.position!!.latitude, organisation.position!!.longitude, radius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE) //TODO: Should the GeoFence expire ever?
                        .setNotificationResponsiveness(0) //TODO: Check your detection capabilities
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build()
                )
            }
        }
        if (startingLocation != null) {
            checkIfInsideOrganisation(this.list)
        }
    }

    /**
     * INITIAL_TRIGGER_ENTER makes the system send an enter event at once for fences the device is
     * already inside.
     */
    private fun getGeoFencingRequest(): GeofencingRequest {
        val builder = GeofencingRequest.Builder()
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
        builder.addGeofences(this.geoFenceList)
        return builder.build()
    }

    /**
     * Builds the intent once and reuses it afterwards, so every registration targets the same
     * PendingIntent for GeoFenceBroadcastReceiver.
     */
    private fun getGeoFencePendingIntent(): PendingIntent {
        if(this.geoFencePendingIntent != null)
            return this.geoFencePendingIntent!!

        val intent = Intent(this, GeoFenceBroadcastReceiver::class.java)
        this.geoFencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        return this.geoFencePendingIntent!!
    }

    /**
     * Receives the result of addGeofences; only logs success or failure.
     */
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful)
            Timber.d("success")
        else
            Timber.d("NOT success")

    }

    override fun onUserOrganisationList(success: Boolean, list: ArrayList<Organisation>) {
        if(success) {
            setList(list)
            setupGeoFencing()
        }
    }

    override fun onSendInviteRequest(success: Boolean) {

    }

    override fun onOrganisationMembers(success: Boolean, memberList: ArrayList<Member>) {

    }

    /**
     * Only successful replies are added; the fences are built when the collected count equals the
     * size of the membership list at that moment.
     */
    override fun onOrganisationInfo(success: Boolean, organisation: Organisation) {
        if(success)
            // The info carries no role: keep the user's role from the membership list.
            this.organisationList.add(organisation.apply { list.firstOrNull { it.id == id }?.let { role = it.role } })
        if(this.organisationList.size == list.size){
            setList(this.organisationList)
            createGeoList(this.organisationList)
            // A request with no fence is refused, so nothing is added when no organisation has a
            // position.
            if (this.geoFenceList.isNotEmpty())
                geoFencingClient.addGeofences(getGeoFencingRequest(), getGeoFencePendingIntent())
                        .addOnCompleteListener(this)
        }
    }

    /**
     * Returns, in metres, the greatest haversine distance from the centre to any area point, plus
     * a 50 m margin. The Earth radius is given in miles and converted at 1609 m per mile, about
     * 6,369,600 m in total. For example, a single point 0.001° of latitude away gives c ≈
     * 1.745e-5, a distance of about 111 m, and so a radius of about 161 m.
     */
    private fun calculateRadius(position: LatLng, listOfPoints: List<LatLng>): Float {
        val earthR = 3958.75
        val miToM = 1609f
        var maxDistance:Float = 0f
        for(point in listOfPoints)
            {
                var dLat = Math.toRadians(position.latitude - point.latitude)
                var dLng = Math.toRadians(position.longitude - point.longitude)
                var sindLat = Math.sin(dLat / 2)
                var sindLng = Math.sin(dLng / 2)
                var a = Math.pow(sindLat, 2.0) + Math.pow(sindLng, 2.0) * Math.cos(Math.toRadians(point.latitude)) * Math.cos(Math.toRadians(position.latitude))
                var c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
                var dist:Float = (earthR * c * miToM).toFloat()
                if(dist>maxDistance){
                    maxDistance = dist
                }
            }

        // With an empty area list the loop never runs, so the radius is just the 50 m margin.
        return maxDistance+50
    }

}
