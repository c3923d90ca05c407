/*
 * Lets the user pick a point on a map and send it as a chat attachment. The flow runs from the
 * permission request to a Play services location settings check, and then to a child
 * SupportMapFragment whose map is configured and centred on the device's last or next known
 * location. Each time the camera stops moving, its target becomes selectedLatLng. The send button
 * snapshots the map to a private JPEG file and emits a LOCATION triple on the publisher stored by
 * createFragment. The publisher and activeListener live in the companion, so createFragment must
 * run before the sheet is shown, and each later call overwrites both for every instance.
 */
package com.brivarex.chat.fragments.attachments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.brivarex.chat.R
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.entities.meta.LocationAttachment
import com.brivarex.chat.fragments.ChatFragment.AttachType
import com.brivarex.chat.helpers.PermissionCallback
import com.brivarex.chat.helpers.bottomsheet.commons.BaseBottomSheet
import com.brivarex.chat.helpers.dialogs.ConfirmDialog
import com.brivarex.chat.helpers.display.Toaster
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import io.reactivex.processors.PublishProcessor
import kotlinx.android.synthetic.main.fr_location.*
import timber.log.Timber
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * The connection callbacks only log; map readiness and the settings resolution result drive the
 * real work.
 */
internal class LocationShareFragment : BaseBottomSheet(), ActivityResultListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    /**
     * Starts false and is set only when both location permissions come back granted, so each new
     * instance asks again in onViewCreated.
     */
    private var permissionGranted: Boolean = false
    /**
     * Kept as fields, together with locationListener, so onDestroy can cancel a single update that
     * has not arrived yet.
     */
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null

    /**
     * Assigned in onMapReady, and selectedLatLng is only ever set after this assignment, so a
     * non-null selectedLatLng means the map is ready for sendLocation.
     */
    private lateinit var map: GoogleMap
    /**
     * The point to send, set when the camera jumps to the device location and again each time the
     * camera comes to rest.
     */
    private var selectedLatLng: LatLng? = null

    companion object {
        /**
         * Points at the instance from the latest createFragment call, as a target for forwarded
         * activity results.
         */
        lateinit var activeListener: ActivityResultListener
        /**
         * Starts as its own processor but is replaced by createFragment; sendLocation dereferences
         * it with !!, so a null here fails the send.
         */
        private var attachPublisher: PublishProcessor<Triple<AttachType, AttachType, Any>>? =
            PublishProcessor.create()

        /**
         * Stores the publisher and the listener before returning the new instance, so use this
         * instead of the constructor.
         */
        fun createFragment(publisher: PublishProcessor<Triple<AttachType, AttachType, Any>>): LocationShareFragment {
            attachPublisher = publisher
            val dialog = LocationShareFragment()
            activeListener = dialog

            return dialog
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fr_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On a fresh instance the flag is false, so the permission path runs, and it calls
        // checkLocationSettings itself once the permissions are granted.
        if (!permissionGranted) {
            requestLocationPermission()
        } else {
            checkLocationSettings()
        }
    }

    private fun requestLocationPermission() {
        (activity as MainActivity).requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            ), object : PermissionCallback {
                override fun onGranted(permissions: Array<String>) {
                    // Goes on only if both fine and coarse location are in the granted array;
                    // granting just one leaves the sheet without a map.
                    if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                        && permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
                    ) {
                        permissionGranted = true
                        checkLocationSettings()
                    }
                }

                // A denial does nothing, so the sheet stays without a map.
                override fun onDenied(permissions: Array<String>) {
                }

                override fun onRationale(permissions: Array<String>) {
                    if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                        && permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
                    ) {
                        // The confirm action calls requestLocationPermission again, which can
                        // bring the user back to this rationale.
                        ConfirmDialog(context!!, getString(R.string.permission_request),
                            getString(R.string.location_permission_rationale),
                            confirmListener = {
                                requestLocationPermission()
                            }).show()
                    }
                }
            }
        )
    }

    private fun checkLocationSettings() {
        // Builds a Play services client for LocationServices with this fragment as its connection
        // listener; connect() does not block.
        val googleApiClient = GoogleApiClient.Builder(context!!)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()

        googleApiClient!!.connect()
        val locationRequest = LocationRequest.create()
        // High accuracy, a 30 * 1000 = 30000 ms interval and a 5000 ms fastest interval; this
        // request only shapes the settings check, and no updates are requested with it.
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 30 * 1000.toLong()
        locationRequest.fastestInterval = 5 * 1000.toLong()

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        // Asks for the settings dialog to be shown whenever a resolution is needed.
        builder.setAlwaysShow(true)

        val result: PendingResult<LocationSettingsResult> =
            LocationServices.SettingsApi.checkLocationSettings(
                googleApiClient,
                builder.build()
            )
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(result: LocationSettingsResult) {
                val status: Status = result.status
                // SUCCESS sets up the map at once. RESOLUTION_REQUIRED opens the system dialog,
                // whose outcome comes back to onActivityResult as request code 4000.
                // SETTINGS_CHANGE_UNAVAILABLE only shows a toast, and any other code does nothing.
                when (status.statusCode) {
                    LocationSettingsStatusCodes.SUCCESS -> {
                        setupMapFragment()
                    }
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                        status.startResolutionForResult(activity, 4000)
                    } catch (e: IntentSender.SendIntentException) {
                    }
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        Toaster.show(
                            context!!,
                            "Setting change not allowed",
                            2
                        )
                    }
                }
            }
        })
    }

    // Result of the location settings resolution started with request code 4000
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            4000 -> {
                setupMapFragment()
            }
        }
    }

    /**
     * Reached through getMapAsync in setupMapFragment; map must be assigned before configureMap,
     * which reads it.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        configureMap()
    }

    private fun setupMapFragment() {
        // Replaces whatever sits in R.id.map, so a second call swaps in a fresh map fragment.
        val mapFragment = SupportMapFragment.newInstance()
        childFragmentManager.beginTransaction().replace(
            R.id.map, mapFragment
        ).commit()
        mapFragment.getMapAsync(this)
        // The click listener is attached here rather than at view creation, so the button does
        // nothing until the settings check passes; a click before any point is known shows a
        // toast.
        view_send_location.setOnClickListener {
            if (selectedLatLng != null) {
                sendLocation()
            } else {
                Toast.makeText(
                    context, R.string.text_location_is_not_available,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun sendLocation() {
        // The marker exists only for the snapshot: the map is cleared, marked at selectedLatLng
        // and captured, then cleared again in the callback.
        map.clear()
        map.addMarker(
            MarkerOptions().position(selectedLatLng!!)
        )
        map.snapshot(object : GoogleMap.SnapshotReadyCallback {
            override fun onSnapshotReady(bitmap: Bitmap?) {
                // Names the file by the current time in milliseconds (a value of 123 gives
                // 123.jpeg) in the app's private files directory.
                var fileName = "${System.currentTimeMillis()}.jpeg"
                try {
                    val out: FileOutputStream =
                        context!!.openFileOutput(fileName, Context.MODE_PRIVATE)
                    // Writes the snapshot as JPEG at quality 90.
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, out)
                    out.flush()
                    out.close()
                } catch (e: FileNotFoundException) {
                    Timber.d("FileNotFoundException : ${e.message}")
                } catch (e: IOException) {
                    Timber.d("IOException : ${e.message}")
                }
                // The path is built from the file name whether or not the write above succeeded.
                val filePath = context!!.getFileStreamPath(fileName).absolutePath
                // A bitmap 1080 wide and 720 high gives the dimension "1080x720"; the pair
                // LOCATION, NONE is what subscribers of attachPublisher receive as the attachment
                // kinds.
                if (filePath.isNotEmpty()) {
                    // The attachment carries latitude and longitude as strings plus the snapshot's
                    // absolute path and size, by which the chat sizes its preview.
                    attachPublisher!!.onNext(
                        Triple(
                            AttachType.LOCATION,
                            AttachType.NONE,
                            LocationAttachment(
                                selectedLatLng!!.latitude.toString(),
                                selectedLatLng!!.longitude.toString(),
                                filePath,
                                dimension = "${bitmap!!.width}x${bitmap.height}"
                            )
                        )
                    )
                } else {
                    Toast.makeText(
                        context, R.string.text_location_is_not_available,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Removes the marker added for the capture.
                map.clear()
            }
        })
    }

    /**
     * Suppresses the permission lint for isMyLocationEnabled and getLastKnownLocation; in the
     * shown flow this runs only after the settings check, which itself follows a granted
     * permission.
     */
    @SuppressLint("MissingPermission")
    private fun configureMap() {
        map.apply {
            mapType = GoogleMap.MAP_TYPE_NORMAL
            isBuildingsEnabled = false
            isIndoorEnabled = false
            isTrafficEnabled = false
            isMyLocationEnabled = true
            // img_marker gets 10 px padding when camera movement starts and goes back to 0 only on
            // a cancelled move; the selection itself changes only when the camera is idle.
            setOnCameraMoveStartedListener(object : GoogleMap.OnCameraMoveStartedListener {
                override fun onCameraMoveStarted(reason: Int) {
                    img_marker.setPadding(10, 10, 10, 10)
                }
            })
            setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
                override fun onCameraIdle() {
                    // The camera target, the centre of the map, becomes the point to send.
                    selectedLatLng = map.cameraPosition.target
                }
            })
            setOnCameraMoveCanceledListener(object : GoogleMap.OnCameraMoveCanceledListener {
                override fun onCameraMoveCanceled() {
                    img_marker.setPadding(0, 0, 0, 0)
                }
            })
        }

        locationManager =
            context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // The passive provider returns a fix cached by other providers without starting one, and
        // it can be null.
        val lastLocation = locationManager?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
        if (lastLocation != null) {
            moveCameraToLocation(lastLocation)
        } else {
            // An empty Criteria sets no requirements for the provider chosen, and the update is
            // delivered on the main looper, so moveCameraToLocation touches views on the UI
            // thread.
            val criteria: Criteria = Criteria()
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    moveCameraToLocation(location)
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                }

                override fun onProviderEnabled(provider: String) {
                }

                override fun onProviderDisabled(provider: String) {
                }

            }
            // Stored so onDestroy can remove it if the update never arrives.
            locationListener = listener
            locationManager?.requestSingleUpdate(
                criteria, listener,
                Looper.getMainLooper()
            )
        }
    }

    private fun moveCameraToLocation(location: Location) {
        // Hides the loading indicator once a position is known.
        progress.visibility = View.GONE
        val myLatLng = LatLng(
            location.latitude, location.longitude
        )
        // Set directly so that sending works before the first camera idle event.
        selectedLatLng = myLatLng

        // Zoom 16 on the same coordinates, and moveCamera jumps there without animation.
        val cameraPosition = CameraUpdateFactory.newLatLngZoom(
            LatLng(
                location.latitude,
                location.longitude
            ), 16F
        )

        map.moveCamera(cameraPosition)
    }

    /**
     * These callbacks only log; the settings check is issued right after connect() and does not
     * wait for them.
     */
    override fun onConnected(connectionHint: Bundle?) {
        Timber.d("Connected")
    }

    override fun onConnectionSuspended(cause: Int) {
        Timber.d("Suspended")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Timber.d("Failed")
    }

    override fun onDestroy() {
        // locationListener stays null when a last known location was found, so nothing is removed
        // in that case.
        if (locationManager != null && locationListener != null) {
            locationManager!!.removeUpdates(locationListener!!)
        }
        super.onDestroy()
    }
}
