/*
 * Shows a list whose first row is a header for picking a shift and a direction (ida or volta),
 * followed by one row per BestRoute returned for a chosen place. The header holder is created
 * once, cached, and kept out of recycling. Creating it starts the shift request that fills turnos
 * and the spinner. load() reads the header's radio buttons and sends one GET per checked
 * direction. Each response gets directions computed for every route, replaces items and refreshes
 * the list. The adapter must have created the header before load() is called, because mContext and
 * the radio state both come from it.
 */
package br.zalmemex.orbbus.ui.activities.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager

import br.zalmemex.orbbus.R
import br.zalmemex.orbbus.models.BestRoute
import br.zalmemex.orbbus.models.Turno
import br.zalmemex.orbbus.networks.GsonRequest
import br.zalmemex.orbbus.singletons.AppController
import br.zalmemex.orbbus.singletons.GoogleApiSingleton
import br.zalmemex.orbbus.ui.activities.DetailPlaceActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.google.gson.reflect.TypeToken
import com.google.maps.model.LatLng
import com.google.maps.model.PlacesSearchResult

import java.io.Serializable
import java.util.Locale

class BestRouteAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType: 0 is the header row and 1 is a route row.
     */
    companion object TypeItems {
        const val HEADER_TYPE = 0
        const val ITEM_TYPE = 1
    }

    /**
     * Assigned only in onCreateViewHolder, so load(), the requests and the click handlers may only
     * run after at least one row has been created.
     */
    private lateinit var mContext: Context
    /**
     * Single header instance, reused for every header bind; load, loadIda and loadVolta do nothing
     * useful while it is still null.
     */
    private var mHeaderViewHolder: HeaderViewHolder? = null
    /**
     * Used as the transition root when the header is tapped, so the owner must set it before any
     * tap.
     */
    var mRecyclerView: RecyclerView? = null
    private var mWorkThread: Thread? = null
    private var selectedPlace: PlacesSearchResult? = null

    /**
     * Defaults to the first fetched shift and is then updated by the spinner; its id is sent as
     * turnoId in both route queries.
     */
    var selectedTurno: Turno? = null

    /**
     * Holds BestRoute objects for the route rows; row n maps to items[n - 1] because row 0 is the
     * header.
     */
    val items = ArrayList<Any>()
    var callbacks: LoadCallbacks? = null
    val turnos = ArrayList<Turno>()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        mContext = parent.context

        // A new header is inflated only when none is cached; later requests for the header type
        // get the same holder back.
        return if (viewType == HEADER_TYPE) {
            if (mHeaderViewHolder == null) {
                val v = LayoutInflater.from(mContext).inflate(R.layout.header_view, parent, false)
                mHeaderViewHolder = HeaderViewHolder(v)
            }
            mHeaderViewHolder!!

        } else {
            val v = LayoutInflater.from(mContext).inflate(R.layout.item_best_route, parent, false)
            ItemViewHolder(v)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            BestRouteAdapter.HEADER_TYPE
        } else {
            BestRouteAdapter.ITEM_TYPE
        }
    }

    override fun getItemCount(): Int {
        // One extra row for the header, so an empty items list still shows one row.
        return items.size + 1
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        if (viewHolder is BestRouteAdapter.HeaderViewHolder) {
            // Keeping the header out of the recycled pool keeps the cached instance bound to its
            // own view.
            viewHolder.setIsRecyclable(false)
        }

        if (viewHolder is BestRouteAdapter.ItemViewHolder) {
            // Shifts past the header, e.g. adapter position 3 reads items[2].
            val realPosition = position - 1
            val model = items[realPosition]
            val bestRoute = model as BestRoute
            // Reset before attaching so the holder keeps only the listener for its current model.
            viewHolder.itemView.setOnClickListener(null)
            viewHolder.itemView.setOnClickListener { v ->
                val intent = Intent(mContext, DetailPlaceActivity::class.java)
                // Passes the whole BestRoute to DetailPlaceActivity under the "data" extra, which
                // requires the model to be Serializable.
                intent.putExtra("data", model as Serializable)
                mContext.startActivity(intent)
            }
            val placeEstimates = bestRoute.placeEstimates
            viewHolder.title.text = bestRoute.nome
            viewHolder.qtde.text = "Quantidade de pessoas: " + bestRoute.qtdCadastrado + "/" + bestRoute.qtdContratado

            // With no directions, an empty route list or an empty leg list, binding stops after
            // title and count, and time and distance stay blank.
            viewHolder.time.text = ""
            viewHolder.distance.text = ""
            if (placeEstimates == null) {
                return
            }

            if (placeEstimates.routes!!.size <= 0) {
                return
            }

            // Only the first route and its first leg supply the duration and distance texts shown.
            val route = placeEstimates.routes!![0]
            if (route.legs.size <= 0) {
                return
            }

            val legs = route.legs[0]
            viewHolder.time.text = legs.duration.text
            viewHolder.distance.text = legs.distance.text
        }


    }

    /**
     * Stores the place for the request callbacks, then queries each checked direction. When both
     * are checked, two requests run and the response that arrives last sets items.
     */
    fun load(placesSearchResult: PlacesSearchResult) {
        selectedPlace = placesSearchResult

        if (mHeaderViewHolder != null) {
            // If neither direction is checked, the user is told to pick one and onBack is
            // signalled, so no request is made.
            if (!mHeaderViewHolder!!.ida.isChecked && !mHeaderViewHolder!!.volta.isChecked) {
                AlertDialog.Builder(mContext)
                        .setMessage("Selecionar ida ou volta.")
                        .setNegativeButton(android.R.string.ok, null)
                        .show()

                callbacks?.onBack()

                return
            }
        }

        loadIda()
        loadVolta()
    }

    private fun loadIda() {
        if (mHeaderViewHolder != null) {
            if (mHeaderViewHolder!!.ida.isChecked) {
                val sp = mContext.getSharedPreferences("User", Context.MODE_PRIVATE)
                val clienteId = sp.getString("cliente", "")
                // Locale.US keeps a dot as the decimal separator in the %f coordinates; sentido 1
                // marks the ida direction and clienteId comes from the "User" preferences.
                val getBestRoutesIdaUri = String.format(Locale.US, "https://www.routes-service.example/api/RotaGeo/GetClosestRoutes?lat=%f&lng=%f&clienteId=%s&sentido=%d&turnoId=%d", selectedPlace!!.geometry.location.lat, selectedPlace!!.geometry.location.lng,
                        clienteId, 1, selectedTurno?.id)
                val type = object : TypeToken<ArrayList<BestRoute>>() {
                }.type
                val req = GsonRequest(getBestRoutesIdaUri, Response.Listener<ArrayList<BestRoute>> { routes ->
                    for (route in routes) {
                        // Each route's stops are turned into directions ending at the selected
                        // place; a null singleton leaves placeEstimates null, which
                        // onBindViewHolder treats as no estimate.
                        route.placeEstimates = GoogleApiSingleton.getGoogleApiSingleton(mContext)?.loadDirections(route.paradas, LatLng(selectedPlace!!.geometry!!.location!!.lat, selectedPlace!!.geometry!!.location!!.lng))
                    }

                    // An empty result signals onError and leaves the current items untouched; only
                    // a non-empty result replaces them.
                    if (routes.size <= 0) {
                        callbacks?.onError()
                    } else {
                        callbacks?.onSuccess()

                        items.clear()
                        items.addAll(routes)
                        notifyDataSetChanged()
                    }
                }, Response.ErrorListener { error ->
                    if (error == null || error.networkResponse == null) {
                        callbacks?.onError()
                        return@ErrorListener
                    }

                    callbacks?.onError()
                }, type)
                // 13000 ms timeout with one retry; a backoff multiplier of 1.0 doubles the
                // timeout, so the retry waits up to 26000 ms.
                req.retryPolicy = DefaultRetryPolicy(13000, 1, 1.00f)
                AppController.getInstance().addToRequestQueue(req)
            }
        }
    }

    /**
     * Same query as loadIda but with sentido 2 for the volta direction.
     */
    private fun loadVolta() {
        if (mHeaderViewHolder != null) {
            if (mHeaderViewHolder!!.volta.isChecked) {
                val sp = mContext.getSharedPreferences("User", Context.MODE_PRIVATE)
                val clienteId = sp.getString("cliente", "")
                val getBestRoutesVoltaUri = String.format(Locale.US, "https://www.routes-service.example/api/RotaGeo/GetClosestRoutes?lat=%f&lng=%f&clienteId=%s&sentido=%d&turnoId=%d", selectedPlace!!.geometry.location.lat, selectedPlace!!.geometry.location.lng,
                        clienteId, 2, selectedTurno?.id)
                val type = object : TypeToken<ArrayList<BestRoute>>() {
                }.type
                val req = GsonRequest(getBestRoutesVoltaUri, Response.Listener<ArrayList<BestRoute>> { routes ->
                    for (route in routes) {
                        route.placeEstimates = GoogleApiSingleton.getGoogleApiSingleton(mContext)?.loadDirections(route.paradas, LatLng(selectedPlace!!.geometry!!.location!!.lat, selectedPlace!!.geometry!!.location!!.lng))
                    }

                    if (routes.size <= 0) {
                        callbacks?.onError()
                    } else {
                        callbacks?.onSuccess()
                    }
                    // Unlike loadIda, items is replaced even when the result is empty, so an empty
                    // reply leaves only the header on screen.
                    items.clear()
                    items.addAll(routes)
                    notifyDataSetChanged()
                }, Response.ErrorListener {
                    callbacks?.onError()
                }, type)
                req.retryPolicy = DefaultRetryPolicy(13000, 1, 1.00f)
                AppController.getInstance().addToRequestQueue(req)
            }
        }
    }


    /**
     * Fetches all shifts, appends them to turnos and rebuilds the spinner from their descriptions.
     * The error listener does nothing, so on failure turnos stays empty and selectedTurno stays
     * null.
     */
    private fun loadTurno() {
        val type = object : TypeToken<List<Turno>>() {

        }.type
        val req = GsonRequest("https://www.routes-service.example/api/Turno/GetTurnos", Response.Listener<List<Turno>> {
            turnos.addAll(this.retTurnosPorUsuario(it))
            val spinner = mHeaderViewHolder?.turno
            if (spinner != null) {
                spinner.adapter = ArrayAdapter(mContext, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1,
                        turnos.map {
                            "${it.descricao}"
                        }.toTypedArray())
            }

            (mHeaderViewHolder?.turno?.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()

            // Matches the spinner's initial position 0, so the default shift and the shown one
            // agree; with no shifts there is none.
            selectedTurno = turnos.firstOrNull()

        },
                Response.ErrorListener {
                }, type)

        AppController.getInstance().addToRequestQueue(req)
    }

    // Returns all shifts, without filtering by user.
    private fun retTurnosPorUsuario(turnos: List<Turno>): List<Turno> {
        return turnos
    }

    /**
     * Holds the four text views filled in onBindViewHolder for a route row.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        val time: TextView = itemView.findViewById(R.id.time)
        val qtde: TextView = itemView.findViewById(R.id.qtde)
        val distance: TextView = itemView.findViewById(R.id.distance)
    }

    /**
     * Header row with the shift spinner, the direction buttons and a section that expands and
     * collapses when the row is tapped.
     */
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val mMoreLayout: View
        private val mMoreUnMore: ImageView
        /**
         * Collapsed height captured on the first tap and restored on each collapse.
         */
        private var defaultHeight: Int = 0

        val turno: Spinner
        val ida: RadioButton
        val volta: RadioButton

        init {
            turno = itemView.findViewById(R.id.turnos)
            ida = itemView.findViewById(R.id.ida)
            volta = itemView.findViewById(R.id.volta)
            // The shift request starts as soon as the header exists; since the header is cached,
            // this happens once per adapter.
            loadTurno()

            turno.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(p0: AdapterView<*>?) {

                }

                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                    // The spinner's adapter is built from turnos in the same order, so its
                    // position indexes turnos directly.
                    selectedTurno = turnos[position]
                }
            }

            mMoreLayout = itemView.findViewById<View>(R.id.more_layout)
            mMoreUnMore = itemView.findViewById<ImageView>(R.id.more_unmore)


            this.itemView.setOnClickListener { v ->

                val params = v.layoutParams

                val interpolator = OvershootInterpolator()

                val changeBounds = ChangeBounds()
                changeBounds.interpolator = interpolator


                // Captured before the height is switched to WRAP_CONTENT, e.g. a fixed 120 px
                // height is stored as 120 and restored on collapse.
                if (defaultHeight <= 0) {
                    defaultHeight = params.height
                }
                // A GONE section means the header is collapsed: expand to WRAP_CONTENT and show
                // it, otherwise restore the saved height and hide it.
                if (mMoreLayout.visibility == View.GONE) {
                    mMoreUnMore.setImageResource(R.drawable.ic_arrow_unmore)

                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    v.layoutParams = params


                    mMoreLayout.visibility = View.VISIBLE
                } else {
                    mMoreUnMore.setImageResource(R.drawable.ic_arrow_more)

                    params.height = defaultHeight
                    v.layoutParams = params

                    mMoreLayout.visibility = View.GONE
                }
                // Animates the bounds change in the RecyclerView with an overshoot interpolator
                // and fails if mRecyclerView was never set.
                TransitionManager.beginDelayedTransition(mRecyclerView!!, changeBounds)
            }
        }
    }


}
