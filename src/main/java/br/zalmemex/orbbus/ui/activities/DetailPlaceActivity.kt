/*
 * Shows one BestRoute on a map: it reads the route from the intent's "data" extra, puts its name
 * and first leg's duration and distance in the toolbar, then draws a stop marker, a start marker
 * and the step path. initView stores mData and asks for the map asynchronously. onMapReady stores
 * mMap and waits for the map to finish loading before initWayPoints runs, so drawing happens only
 * once both the data and the map exist. Each activity lifecycle event is forwarded to the MapView.
 */
package br.zalmemex.orbbus.ui.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import br.zalmemex.orbbus.R
import br.zalmemex.orbbus.models.BestRoute
import br.zalmemex.orbbus.ui.activities.adapters.MarkerInfoWindowAdapter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

class DetailPlaceActivity : AppCompatActivity(), OnMapReadyCallback {

    private var mData: BestRoute? = null
    private var mMap: GoogleMap? = null

    /**
     * My-location is switched on with no permission check here, so the caller must hold location
     * permission first. Drawing is deferred to the map-loaded callback so that the camera fit on
     * the bounds runs against a laid-out map.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        this.mMap = googleMap
        this.mMap?.isMyLocationEnabled = true
        this.mMap?.setOnMapLoadedCallback {
            this@DetailPlaceActivity.initWayPoints()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_place)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.initView()
    }

    private fun initView() {
        intent.extras?.run {
            // Any extra that is not a BestRoute is ignored, which leaves mData null and the title
            // unchanged.
            this["data"]?.let { data ->
                if (data is BestRoute) {
                    this@DetailPlaceActivity.mData = data
                    var arr = data.placeEstimates?.routes
                    // An empty route list keeps the default title and subtitle; otherwise only the
                    // first route's first leg is shown.
                    if (arr?.size!! > 0) {
                        var leg = data.placeEstimates?.routes!![0].legs[0]
                        title = data.nome
                        // For example, duration text "12 mins" and distance text "3 km" give the
                        // subtitle "12 mins - 3 km".
                        findViewById<Toolbar>(R.id.toolbar).subtitle = String.format(
                            "%s - %s",
                            leg.duration.text, leg.distance.text
                        )
                    }
                }
            }
        }

        // The map is requested before the MapView's onCreate; a null bundle means no saved map
        // state is restored.
        findViewById<MapView>(R.id.mapView).getMapAsync(this)
        findViewById<MapView>(R.id.mapView).onCreate(null)
    }

    private fun initWayPoints() {

        // Drawing uses only the first stop, the first route and that route's first leg.
        if (this.mData?.placeEstimates?.routes?.size!! > 0) {
            val parada = this.mData!!.paradas[0]
            val estimates = this.mData?.placeEstimates
            val route = estimates?.routes!![0]
            val leg = route.legs[0]
            val boundaries = LatLngBounds.builder()

            val polylineOptions = PolylineOptions()
            polylineOptions.color(ContextCompat.getColor(this, android.R.color.black))
            polylineOptions.width(5f)

            // The scheduled-time line is added to the snippet only when horaProgramada is
            // non-empty. MarkerInfoWindowAdapter shows the snippet under the title.
            val optionsMarkStop = MarkerOptions()
            optionsMarkStop
                .flat(true)
                .anchor(0.4f, 0.4f)
                .position(LatLng(parada.lat, parada.lng))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stop))
                .title(parada.nome)
                .snippet(
                    parada.descricao + "\n" + (if (parada.horaProgramada.isNullOrEmpty()) "" else "Horário: " + parada.horaProgramada)
                )
            // The start marker sits at the first step's start location and is titled with the
            // leg's start address, with no snippet.
            val optionsMark = MarkerOptions()
            val latlng = LatLng(
                route.legs[0].steps[0].start_location.lat,
                route.legs[0].steps[0].start_location.lng
            )
            optionsMark
                .flat(true)
                .position(latlng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.man))
                .title(leg.start_address)
            this@DetailPlaceActivity.mMap?.addMarker(optionsMarkStop)
            this@DetailPlaceActivity.mMap?.addMarker(optionsMark)

            // Each step adds both its start and end points, so a shared point between consecutive
            // steps is added twice. The bounds cover only the path, not the stop marker.
            route.legs[0].steps.forEachIndexed { index, it ->
                val start = LatLng(it.start_location.lat, it.start_location.lng)
                val end = LatLng(it.end_location.lat, it.end_location.lng)
                polylineOptions.add(start)
                polylineOptions.add(end)
                boundaries.include(start)
                boundaries.include(end)
            }
            mMap?.addPolyline(polylineOptions)
            // 15 is the padding in pixels left around the path bounds.
            var update = CameraUpdateFactory.newLatLngBounds(boundaries.build(), 15)
            mMap?.animateCamera(update)
            mMap?.setInfoWindowAdapter(MarkerInfoWindowAdapter(this))
        }
    }

    /**
     * Home, the up arrow, closes the activity, and the event is still passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        findViewById<MapView>(R.id.mapView).onStart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView).onResume()
    }

    /**
     * The MapView is paused and stopped before the activity's own super calls, the reverse of
     * start and resume.
     */
    override fun onPause() {
        findViewById<MapView>(R.id.mapView).onPause()
        super.onPause()
    }

    override fun onStop() {
        findViewById<MapView>(R.id.mapView).onStop()
        super.onStop()
    }

    override fun onDestroy() {
        findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroy()
    }
}
