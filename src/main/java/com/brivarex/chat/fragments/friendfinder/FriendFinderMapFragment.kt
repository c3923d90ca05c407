/*
 * Shows a map of nearby users. After a 500 ms delay it asks for location permission, checks
 * location settings through a GoogleApiClient, loads the map asynchronously and centres it on the
 * device's last known or next single fix. The fix is stored in userLocation and in the shared
 * companion field currentLocation, which searchNearby sends to the view model with searchRadius.
 * Each result set replaces all markers and fills a horizontal list whose clicks open a
 * conversation. Loading state goes out through the companion actionsPublisher, and once search has
 * been tapped, each camera stop, debounced by one second, starts a new search around the camera
 * target.
 */
package com.brivarex.chat.fragments.friendfinder

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.adapters.LocationAdapter2
import com.brivarex.chat.entities.geo.GeoFinder
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.fragments.attachments.ActivityResultListener
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.PermissionCallback
import com.brivarex.chat.helpers.applyRoundedBitmap
import com.brivarex.chat.helpers.customviews.AvatarGenerator
import com.brivarex.chat.helpers.customviews.colors.AvatarColors
import com.brivarex.chat.helpers.dialogs.ConfirmDialog
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.initials
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.LocationViewModel
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit

class FriendFinderMapFragment : BaseFragment(), View.OnClickListener, ActivityResultListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance; ShowLoadingConsumer and
         * HideLoadingAction push into it, and unless createWithActionsPublisher has replaced it,
         * their events go to the default processor created here.
         */
        var actionsPublisher: PublishProcessor<Pair<MainFriendFinderFragment.LoadingState, Any?>> = PublishProcessor.create()
        /**
         * Passed unchanged as the radius argument of every geoFinder call.
         */
        val searchRadius: Int = 1000
        /**
         * Set to the fragment in onViewCreated, so the most recently created view wins; being
         * lateinit, reading it before then throws.
         */
        lateinit var locationServiceResult: ActivityResultListener
        /**
         * Centre of the next search: set to the device fix in handleLocation and to the camera
         * target after each debounced camera stop. While it is null, tapping search shows an error
         * toast instead of searching.
         */
        var currentLocation: LatLng? = null
        /**
         * Replaces the publisher for all instances, not just the returned one, then builds a new
         * fragment.
         */
        fun createWithActionsPublisher(actionsPublisher: PublishProcessor<Pair<MainFriendFinderFragment.LoadingState, Any?>>): FriendFinderMapFragment {
            this.actionsPublisher = actionsPublisher
            return FriendFinderMapFragment()
        }
    }

    /**
     * Internal rather than private so PlaceSelectConsumer can call openConversation on it.
     */
    internal lateinit var viewModel: LocationViewModel

    /**
     * Holds the delayed permission check, searches, the adapter click subscription and the
     * camera-idle streams; cleared in onDestroyView so their callbacks stop with the view.
     */
    private val disposables = CompositeDisposable()
    private val lifecycleDisposables = CompositeDisposable()

    /**
     * Assigned only in onMapReady; handleLocation, onNearbyLocations and addUserMarker all use it
     * and throw if they run before the map is ready.
     */
    private lateinit var map: GoogleMap
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null
    private var apiClient: GoogleApiClient? = null

    /**
     * Starts false in every instance, so the first check always goes through
     * requestLocationPermission; set true only when both location permissions are granted
     * together.
     */
    private var locationPermissionGranted = false

    /**
     * Device fix used for the user's own marker; unlike currentLocation it does not follow the
     * camera, and addCurrentUserMarker dereferences it with !!.
     */
    private var userLocation: LatLng? = null

    /**
     * Detached templates reused for every marker: createMarkerBitmap puts an image into one of
     * them and renders it to a bitmap.
     */
    private lateinit var myMarkerView: View
    private lateinit var userMarkerView: View

    /**
     * Created on the first results and reused after that; cleared in onDestroyView so a new view
     * gets a new adapter for its new RecyclerView.
     */
    private var placesAdapter: LocationAdapter2? = null
    private lateinit var myMarkerImageView: ImageView
    private lateinit var userMarkerImageView: ImageView

    /**
     * Only ever set to true, so once search has been tapped every later camera stop triggers a
     * search.
     */
    private var searchRequested = false

    /**
     * The own marker is added here only on the first fix; after that, onNearbyLocations redraws it
     * following map.clear().
     */
    private var firstLocationFix = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel is scoped to this fragment and built through a factory that takes the App
        // instance.
        viewModel = ViewModelProviders.of(this, AppViewModelFactory((context!!.applicationContext as App))).get(LocationViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_friend_finder_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Inflated with no parent so the views stay detached; createMarkerBitmap measures and lays
        // them out by hand.
        myMarkerView = (context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_my_marker, null)
        userMarkerView = (context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_user_marker, null)

        myMarkerImageView = myMarkerView.findViewById(R.id.img_marker_my)
        userMarkerImageView = userMarkerView.findViewById(R.id.img_marker_user)

        requireView().findViewById<TextView>(R.id.tvSearch).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgMyLocation).setOnClickListener(this)

        locationServiceResult = this

        // After 500 ms either asks for permission or, if already granted, goes straight to the
        // settings check; errors are ignored, and disposing with the view cancels a pending delay.
        Single.just(true)
                .delay(500, TimeUnit.MILLISECONDS)
                .ioMainSingle()
                .subscribe(Consumer {
                    if (!locationPermissionGranted) {
                        requestLocationPermission()
                    } else {
                        requestLocationUpdates()
                    }
                }, IgnoreErrorConsumer)
                .addTo(disposables)
    }


    /**
     * Matches the clicked view by identity against the views looked up from the current root.
     */
    override fun onClick(view: View) {
        when (view) {
            requireView().findViewById<TextView>(R.id.tvSearch) -> {
                // Set before the location check, so even a tap that only shows the error toast
                // enables searches on later camera stops.
                searchRequested = true
                animateSearchBox()
                if (currentLocation != null) {
                    searchNearby()
                } else {
                    Toaster.show(context!!, "error occurred in get your current location", 3)
                }
            }

            requireView().findViewById<ImageView>(R.id.imgMyLocation) -> {
                if (!locationPermissionGranted) {
                    requestLocationPermission()
                } else {
                    requestLocationUpdates()
                }
            }
        }
    }

    /**
     * Searches around currentLocation, which callers must have set: onClick checks it and the
     * camera stream assigns it just before. The result is delayed 500 ms; SHOW_LOADING goes out on
     * subscribe and HIDE_LOADING on success, error or dispose. Results go to onNearbyLocations;
     * errors are logged and shown as a toast.
     */
    private fun searchNearby() {
        viewModel.geoFinder(currentLocation!!.latitude, currentLocation!!.longitude, searchRadius)
                .delay(500, TimeUnit.MILLISECONDS)
                .ioMainSingle()
                .doOnSubscribe(ShowLoadingConsumer)
                .doFinally(HideLoadingAction)
                .subscribe(Consumer {
                    onNearbyLocations(it)
                }, Consumer {
                    timber.log.Timber.d(it)
                    Toaster.show(context!!, getString(R.string.ERROR2), 3)
                }).addTo(disposables)
    }

    /**
     * Clears every marker, redraws the user's own marker from userLocation, then adds one type-2
     * marker per result. An empty result still empties the list and adds a not-found toast.
     */
    private fun onNearbyLocations(locations: List<GeoFinder>) {

        map.clear()
        addCurrentUserMarker()

        if (locations.isNotEmpty()) {
            locations.forEach { geo ->
                addUserMarker(geo.lat, geo.lng, geo.user.photo, geo.user.fullName, 2, geo.user.userId)
            }

            showSearchResults(locations)
        } else {
            showSearchResults(ArrayList())
            Toaster.show(context!!, getString(R.string.not_found), 5)
        }
    }

    /**
     * Hides the search button and spinner, shows the list, then either builds the adapter (first
     * call) or swaps its data.
     */
    private fun showSearchResults(locations: List<GeoFinder>) {
        val searchTextView = requireView().findViewById<TextView>(R.id.tvSearch)
        searchTextView.visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        val recycler = requireView().findViewById<RecyclerView>(R.id.recyclerViewLocation)

        if (recycler.visibility == View.GONE) {
            recycler.visibility = View.VISIBLE
        }

        if (searchTextView.visibility == View.VISIBLE) {
            searchTextView.visibility = View.GONE
        }

        val adapter = this.placesAdapter

        if (adapter == null) {
            // First results: the adapter's click indices are routed to PlaceSelectConsumer, which
            // opens a conversation for the clicked entry.
            val adapter = LocationAdapter2(context!!, locations as MutableList<GeoFinder>)
            adapter.clickSubject.subscribe(PlaceSelectConsumer(adapter, this)).addTo(disposables)
            this.placesAdapter = adapter

            recycler.layoutManager = LinearLayoutManager(recycler.context, RecyclerView.HORIZONTAL, false)
            recycler.adapter = adapter

        } else {
            // Later results replace the adapter's content and jump back to the first item.
            adapter.updateLocations(locations)
            recycler.scrollToPosition(0)
        }
    }

    /**
     * Asks for fine and coarse location through MainActivity, which the cast requires as host. A
     * grant counts only when both are granted; a rationale shows a dialog whose confirmation asks
     * again; denial does nothing.
     */
    private fun requestLocationPermission() {
        (activity as MainActivity).requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                object : PermissionCallback {
                    override fun onDenied(permissions: Array<out String>) {
                    }

                    override fun onGranted(permissions: Array<out String>) {
                        if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) && permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            locationPermissionGranted = true
                            requestLocationUpdates()
                        }
                    }

                    override fun onRationale(permissions: Array<out String>) {
                        if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) && permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            ConfirmDialog(context!!, getString(R.string.permission_request), getString(R.string.location_permission_rationale),
                                    { requestLocationPermission() }).show()
                        }
                    }
                })
    }

    /**
     * Builds and connects a new GoogleApiClient, then checks whether settings allow a
     * high-accuracy request (30 000 ms interval, 5 000 ms fastest). SUCCESS loads the map,
     * RESOLUTION_REQUIRED opens the system dialog whose answer reaches onActivityResult, and
     * SETTINGS_CHANGE_UNAVAILABLE shows a toast. The request is used only for this check; the fix
     * itself comes from LocationManager in setupMap.
     */
    private fun requestLocationUpdates() {

        val ctx = context!!

        // Each tap on the location button comes back here, so the previous client is disconnected
        // before it is replaced.
        apiClient?.disconnect()

        val googleApiClient = GoogleApiClient.Builder(ctx).addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build()

        apiClient = googleApiClient
        googleApiClient.connect()

        val locationRequest: LocationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = (30 * 1000).toLong()
        locationRequest.fastestInterval = (5 * 1000).toLong()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)
        val result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())

        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(requestResult: LocationSettingsResult) {
                val status = requestResult.status
                when (status.statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->

                        try {
                            // Request code 5000 must match the check in onActivityResult.
                            status.startResolutionForResult(
                                    activity, 5000)
                        } catch (e: Exception) {
                        }
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        Toaster.show(context!!, "Setting change not allowed", 2)
                    }
                    CommonStatusCodes.SUCCESS -> initMap()
                }
            }
        })

    }

    /**
     * Loads the map for request code 5000 whatever the resultCode, so the map also loads after the
     * settings dialog is declined.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 5000) {
            initMap()
        }
    }

    private fun initMap() {
        // The as cast throws unless R.id.map is a SupportMapFragment child of this fragment.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        setupMap()
    }

    /**
     * Draws the blue location dot but hides the built-in button, since imgMyLocation takes its
     * place. The passive provider's last fix is used at once if there is one; otherwise a single
     * update with default Criteria is delivered on the main looper.
     */
    @SuppressLint("MissingPermission")
    private fun setupMap() {

        map.mapType = GoogleMap.MAP_TYPE_NORMAL
        map.isBuildingsEnabled = false;
        map.isIndoorEnabled = false;
        map.isTrafficEnabled = false;

        // Needs a granted location permission at runtime, or the Maps SDK throws a
        // SecurityException.
        map.isMyLocationEnabled = true
        map.uiSettings.isMyLocationButtonEnabled = false


        locationManager = (context!!.getSystemService(Context.LOCATION_SERVICE)) as LocationManager
        val lastKnownLocation = locationManager?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)

        if (lastKnownLocation != null) {
            handleLocation(lastKnownLocation)
        } else {
            val listener = object : LocationListener {
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                }

                override fun onProviderEnabled(provider: String) {

                }

                override fun onProviderDisabled(provider: String) {
                }

                override fun onLocationChanged(location: Location) {
                    handleLocation(location)
                }
            }

            // Kept so onDestroy can unregister it; it exists only when no last known fix was
            // available.
            locationListener = listener

            locationManager?.requestSingleUpdate(Criteria(), listener, Looper.getMainLooper())
        }
    }

    /**
     * Stores the fix, centres the camera at zoom 16 and, on the first fix, adds the own marker. It
     * then installs a camera-idle listener feeding a DROP-backpressure stream debounced by one
     * second: stops at t=0 s and t=0.6 s emit once, at about 1.6 s, with the second target, which
     * becomes currentLocation before searchNearby runs.
     */
    private fun handleLocation(location: Location) {
        val latLng = LatLng(location.latitude, location.longitude)
        this.userLocation = latLng
        currentLocation = LatLng(location.latitude, location.longitude)
        // Once searchRequested is true, this move also fires camera idle, so a new fix from the
        // location button starts a search around it.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))

        if (firstLocationFix) {
            addCurrentUserMarker()
            firstLocationFix = false
        }

        // Once a search was requested, search again around the camera target whenever the camera settles
        Flowable.create<LatLng>({
            map.setOnCameraIdleListener {
                if (searchRequested) {
                    it.onNext(map.cameraPosition.target)
                }
            }
        }, BackpressureStrategy.DROP).debounce(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { latLng ->
                    currentLocation = latLng
                    searchNearby()
                }).addTo(disposables)
    }

    /**
     * Requires a logged-in session user and a non-null userLocation, since both are dereferenced
     * with !!; type 1 selects the own-marker template.
     */
    private fun addCurrentUserMarker() {
        val user = viewModel.userSession.user!!
        addUserMarker(userLocation!!.latitude, userLocation!!.longitude, user.photo, user.fullName, 1, user.userId)
    }

    /**
     * With a photo, Glide loads it asynchronously, rounds it by 15 dp and adds the marker once the
     * bitmap is ready, so it can appear after markers added later. Without one, an initials avatar
     * coloured by userId is drawn into a 50×50 dp bitmap and added at once. Type 1 uses the
     * own-marker template; any other value uses the user template.
     */
    private fun addUserMarker(lat: Double, lng: Double, photo: String, title: String, type: Int, userId: Long) {
        if (photo.isNotEmpty()) {

            GlideApp.with(context!!).asBitmap().load(photo)
                    .applyRoundedBitmap(dpToPx(15))
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            map.addMarker(MarkerOptions()
                                    .position(LatLng(lat, lng))
                                    .icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(type, resource)))
                                    .title(title))
                        }
                    })

        } else {

            val drawable = AvatarGenerator
                    .builder()
                    .build(title.initials(), AvatarColors.colorFor(userId), dpToPx(8))

            val drawableBitmap = drawableToBitmap(drawable, dpToPx(50), dpToPx(50))

            map.addMarker(MarkerOptions()
                    .position(LatLng(lat, lng))
                    .icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(type, drawableBitmap)))
                    .title(title))
        }
    }

    /**
     * The drawable's bounds are set to the full target size, so it is stretched to fill the
     * ARGB_8888 bitmap.
     */
    private fun drawableToBitmap(drawable: Drawable, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Writes the image into the shared template and renders it into a new bitmap before returning;
     * each call overwrites the template's image, but earlier markers keep their own bitmaps.
     */
    private fun createMarkerBitmap(type: Int, bitmap: Bitmap): Bitmap {
        val markerView = if (type == 1) myMarkerView else userMarkerView
        val imageView = if (type == 1) myMarkerImageView else userMarkerImageView

        imageView.setImageBitmap(bitmap)
        // UNSPECIFIED lets the detached view take its natural size, and layout must happen before
        // draw or the view renders with zero size.
        markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        markerView.layout(0, 0, markerView.measuredWidth, markerView.measuredHeight)
        markerView.layout(0, 0, markerView.measuredWidth, markerView.measuredHeight)
        val b = Bitmap.createBitmap(markerView.measuredWidth, markerView.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(b)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val drawable = markerView.background
        drawable?.draw(canvas)
        markerView.draw(canvas)


        return b
    }

    /**
     * Connection callbacks only log; the flow goes on through the settings result callback, not
     * through these.
     */
    override fun onConnected(bundle: Bundle?) {
        timber.log.Timber.d("Connected")
    }

    override fun onConnectionSuspended(cause: Int) {
        timber.log.Timber.d("Suspended")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        timber.log.Timber.d("Failed")
    }

    /**
     * Clears the label and shrinks the search box from its current width to 45 dp over the
     * animator's default duration; a 300 px box steps down toward dpToPx(45). Past 95% of the run
     * the spinner is shown, once.
     */
    private fun animateSearchBox() {

        val anim = ValueAnimator.ofFloat(requireView().findViewById<TextView>(R.id.tvSearch).width.toFloat(), dpToPx(45).toFloat())

        requireView().findViewById<TextView>(R.id.tvSearch).text = ""

        anim.addUpdateListener {
            val view = requireView().findViewById<TextView>(R.id.tvSearch)
            val params = view.layoutParams
            val animatedValue = it.animatedValue as Float
            params.width = animatedValue.toInt()
            view.layoutParams = params

            if (it.animatedFraction > 0.95) {
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                if (progressBar.visibility == View.GONE) {
                    progressBar.visibility = View.VISIBLE
                }
            }
        }
        anim.start()
    }


    /**
     * Disconnects the API client and unregisters the single-update listener when one was
     * registered.
     */
    override fun onDestroy() {
        lifecycleDisposables.clear()

        apiClient?.disconnect()
        apiClient = null

        if (locationManager != null && locationListener != null) {
            locationManager!!.removeUpdates(locationListener!!)
            locationManager = null
        }

        super.onDestroy()
    }

    /**
     * Drops the adapter and disposes view-bound streams before the view goes away.
     */
    override fun onDestroyView() {
        this.placesAdapter = null
        disposables.clear()
        super.onDestroyView()
    }
}
