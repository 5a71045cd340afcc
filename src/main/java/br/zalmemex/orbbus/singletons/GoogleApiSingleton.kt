/*
 * Wraps Google location and maps services behind one lazily created instance: a fused location
 * client for the last known device location, Places text search for place queries, and a plain
 * HTTP call to the Directions web service whose JSON Gson parses into PlacesSyncronize. Callers
 * get the instance through getGoogleApiSingleton, and place searches share one GeoApiContext built
 * from a key in the app's string resources. Place and location results arrive through listener
 * callbacks, while directions are returned directly once the calling thread has waited for the
 * request.
 */
package br.zalmemex.orbbus.singletons

import android.content.Context
import br.zalmemex.orbbus.R
import br.zalmemex.orbbus.models.PlacesSyncronize
import br.zalmemex.orbbus.models.RotaParada
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.maps.GeoApiContext
import com.google.maps.PlacesApi
import com.google.maps.model.LatLng
import java.net.URL
import java.util.Locale

class GoogleApiSingleton private constructor(context: Context) {

    private var mFusedLocationProviderClient: FusedLocationProviderClient

    private val mGson = Gson()

    /**
     * Constructor.
     *
     */
    init {
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Method loadPlace.
     *
     * @param context Context
     * @param query String?
     * @param listener PlaceResultListener
     */
    fun loadPlace(
        context: Context,
        query: String?,
        listener: PlaceResultListener
    ) {
        val geoApiContext = getGoogleApiContext(context)
        val req = PlacesApi.textSearchQuery(geoApiContext,query)
            .language("pt_BR")
            .radius(5)

        // awaitIgnoreError blocks the calling thread and yields null on failure, so the listener
        // can receive null.
        val resultPlaces = req.awaitIgnoreError()
        listener.onPlace(resultPlaces)
    }

    /**
     * Method loadLastLocation.
     *
     * @param listener LocationResultListener
     */
    fun loadLastLocation(listener: LocationResultListener) {
        // Only success is forwarded, so on failure the listener is never called, and the location
        // itself may be null when none is known.
        mFusedLocationProviderClient.lastLocation.addOnSuccessListener { location ->
            listener.onLastLocation(location)
        }
    }

    /**
     * Method loadDirections.
     *
     * @param paradas ArrayList<RotaParada>
     * @param origin LatLng
     *
     * @return PlacesSyncronize?
     */
    fun loadDirections(paradas: ArrayList<RotaParada>, origin: LatLng): PlacesSyncronize? {
        var placesSyncronize: PlacesSyncronize? = null

        // With an empty list no request is made and null is returned.
        if(paradas.size > 0) {
            // The network request runs on its own thread, and the join below makes the caller wait
            // for it, so the captured result is already set when it is returned.
            val thread = Thread(Runnable {
                // Only the first stop is used as the destination.
                val rotaParada = paradas.get(0)
                // Locale.US keeps a dot as the decimal separator whatever the device locale, so
                // -23.5 is written as -23.500000 rather than -23,500000.
                val apiDirections = String.format(Locale.US, "https://maps.googleapis.com/maps/api/directions/json?mode=walking&transit_mode=bus&departure_time=now&origin=%f,%f&destination=%f,%f&key=YOUR_API_KEY&language=pt-BR", origin.lat, origin.lng, rotaParada.lat, rotaParada.lng)
                val apiConnection = URL(apiDirections).openConnection()
                try {
                    val inputStream = apiConnection?.getInputStream()
                    val typePlacesSyncronize = object : TypeToken<PlacesSyncronize>() {}.type
                    // The whole response body is read into memory, and the stream closed, before
                    // parsing; a null stream throws and is caught below.
                    val reqRes = inputStream!!.use { it.readBytes() }.toString(Charsets.UTF_8)
                    placesSyncronize = mGson.fromJson(reqRes, typePlacesSyncronize)
                } catch (e: Exception) {
                    // Request or parsing failed; the result stays null
                }
            })
            thread.start()
            thread.join()
        }

        return placesSyncronize
    }

    companion object {
        /**
         * Campos estáticos.
         */
        private var sGoogleApiSingleton: GoogleApiSingleton? = null
        private var sGeoApiContext: GeoApiContext? = null

        /**
         * Method getGoogleApiContext.
         *
         * @param context Context
         *
         * @return GeoApiContext?
         */
        fun getGoogleApiContext(context: Context): GeoApiContext? {
            // The context is built on the first call only, and later calls reuse it and ignore
            // their context argument.
            sGeoApiContext = when(sGeoApiContext) {
                null -> GeoApiContext.Builder().apiKey(context.getString(R.string.api_geo_google)).build()
                else -> sGeoApiContext
            }
            return sGeoApiContext
        }

        /**
         * Method getGoogleApiSingleton.
         *
         * @param context Context
         *
         * @return GoogleApiSingleton?
         */
        fun getGoogleApiSingleton(context: Context): GoogleApiSingleton? {
            // The first caller's context creates the instance, and contexts passed later are
            // ignored.
            sGoogleApiSingleton = when(sGoogleApiSingleton) {
                null -> GoogleApiSingleton(context)
                else -> sGoogleApiSingleton
            }
            return sGoogleApiSingleton
        }
    }
}
