/*
 * Lets the user pick a place and then asks BestRouteAdapter to load routes for it. The place comes
 * either from a text search, whose results fill a bottom sheet, or from the device's last known
 * location. Past queries are kept as a string set in the "Autocomplete" preferences and shown as
 * SearchView suggestions through a MatrixCursor. mPlaceSelected is the state these paths share:
 * both selection paths set it and show the fab, and the fab passes it to mAdapter.load. The swipe
 * layout only acts as a progress spinner, turned on when a load starts and turned off by the
 * adapter's callbacks.
 */
package br.zalmemex.orbbus.ui.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.provider.BaseColumns
import android.provider.Settings
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.zalmemex.orbbus.R
import br.zalmemex.orbbus.singletons.GoogleApiSingleton
import br.zalmemex.orbbus.singletons.LocationResultListener
import br.zalmemex.orbbus.singletons.PlaceResultListener
import br.zalmemex.orbbus.ui.activities.adapters.BestRouteAdapter
import br.zalmemex.orbbus.ui.activities.adapters.BottomSheetAdapter
import br.zalmemex.orbbus.ui.activities.adapters.LoadCallbacks
import br.zalmemex.orbbus.ui.activities.adapters.OnBottomSheetClickListener
import br.zalmemex.orbbus.views.CustomItemDecoration

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.model.Geometry
import com.google.maps.model.LatLng
import com.google.maps.model.PlacesSearchResponse
import com.google.maps.model.PlacesSearchResult

import kotlinx.android.synthetic.main.activity_best_route.*

class BestRouteActivity : AppCompatActivity(), SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

    // Backed by the private "Autocomplete" preferences file, which holds only the search-history
    // set.
    private lateinit var mSharedPreferences: SharedPreferences
    // Built once in initView from storySearch(), so it shows the history as it was when the
    // activity was created.
    private lateinit var mSimpleCursorAdapter: SimpleCursorAdapter

    private var mBottomSheetBehavior: BottomSheetBehavior<View>? = null

    private val mAdapter = BestRouteAdapter()
    private val mBottomSheetAdapter = BottomSheetAdapter()
    private var isExpanded = true

    // Created during construction on the main thread, so posted blocks run on the UI thread.
    private val mHandler = Handler()

    // The place handed to mAdapter.load; stays null until a bottom-sheet item or the location
    // button sets it.
    var mPlaceSelected: PlacesSearchResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_best_route)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Melhor Rota"
        mSharedPreferences = getSharedPreferences("Autocomplete", Context.MODE_PRIVATE)
        initView()
    }

    override fun onSuggestionSelect(position: Int): Boolean {
        return false
    }

    override fun onSuggestionClick(position: Int): Boolean {
        // Column 1 is "text", the query string stored by saveSearch; column 0 is the synthetic
        // _id.
        val cursor = mSimpleCursorAdapter.cursor
        cursor.moveToPosition(position)
        val title = cursor.getString(1)
        // Submitting with true routes the suggestion through onQueryTextSubmit, exactly like a
        // typed search.
        search_view.setQuery(title, true)
        return false
    }

    private fun saveSearch() {
        // The set is read before clear() so the history survives the rewrite below.
        val oldvalue = mSharedPreferences.getStringSet("autocomplete_field", HashSet<String>())
        // clear() removes every key in this preferences file, which is safe only because the
        // history set is its sole entry.
        mSharedPreferences.edit().clear().apply()
        // Being a set, a query submitted twice is stored once.
        oldvalue?.add(search_view.query.toString())
        mSharedPreferences.edit().putStringSet("autocomplete_field", oldvalue).apply()
    }

    private fun storySearch(): MatrixCursor {

        val stringSet = mSharedPreferences.getStringSet("autocomplete_field", HashSet<String>())

        // SimpleCursorAdapter needs an _id column; "text" is the column mapped to text1 in
        // initView.
        val columns = arrayOf(BaseColumns._ID, "text")
        val cursor = MatrixCursor(columns)

        val temp = arrayOfNulls<String>(2)

        var id = 0
        // Ids run 0, 1, 2 in the set's iteration order, so suggestion order follows the set rather
        // than submission order.
        stringSet?.forEach { str ->
            temp[0] = id.toString()
            temp[1] = str
            cursor.addRow(temp)
            id++
        }

        return cursor
    }

    private fun initView() {
        val from = arrayOf("text")
        val to = intArrayOf(android.R.id.text1)
        mSimpleCursorAdapter = SimpleCursorAdapter(
                this,
                android.R.layout.simple_list_item_1,
                storySearch(),
                from,
                to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        )
        search_view.suggestionsAdapter = mSimpleCursorAdapter
        search_view.setOnSearchClickListener { mylocation.visibility = View.GONE }
        search_view.setOnCloseListener {
            mylocation.visibility = View.VISIBLE
            false
        }
        search_view.setOnQueryTextListener(this)
        search_view.setOnSuggestionListener(this)
        // Turns on the spinner before the load; the LoadCallbacks below turn it off again.
        fab.setOnClickListener {
            swipe.isEnabled = true
            swipe.isRefreshing = true
            // Depends on mPlaceSelected being set before the fab is visible; the two selection
            // paths in this activity call fab.show() only after assigning it.
            mAdapter.load(mPlaceSelected!!)
        }
        mylocation.setOnClickListener {
            val manager = getSystemService(LOCATION_SERVICE) as LocationManager
            // With GPS off, the user is sent to the system location settings with request code 50
            // instead.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                GoogleApiSingleton.getGoogleApiSingleton(this)?.loadLastLocation(object : LocationResultListener {
                    override fun onLastLocation(location: Location?) {
                        // A null last location leaves the current selection and UI unchanged.
                        if (location != null) {
                            // Builds a synthetic search result that holds only a label and the
                            // current coordinates, so it can be passed to mAdapter.load like any
                            // other place.
                            mPlaceSelected = PlacesSearchResult()
                            val searchSrcTextView = search_view.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
                            mPlaceSelected?.formattedAddress = "Minha localização"
                            mPlaceSelected?.geometry = Geometry()
                            mPlaceSelected?.geometry?.location = LatLng(location.latitude, location.longitude)
                            // false sets the text without submitting it, so no place search runs
                            // and nothing is added to the history.
                            search_view.setQuery(mPlaceSelected?.formattedAddress, false)
                            search_view.isIconified = false
                            // Puts the cursor at position 0 so the start of a long address stays
                            // in view.
                            searchSrcTextView?.setSelection(0)
                            search_view.clearFocus()
                            fab.show()
                        }
                    }
                })
            } else {
                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 50)
            }
        }
        mAdapter.callbacks = object : LoadCallbacks {
            override fun onSuccess() {
                swipe.isRefreshing = false
                swipe.isEnabled = false
            }

            override fun onError() {
                // onError and onBack post their UI work through mHandler so it runs on the main
                // thread; onSuccess changes the views directly.
                mHandler.post {
                    swipe.isRefreshing = false
                    swipe.isEnabled = false
                    AlertDialog.Builder(this@BestRouteActivity)
                            .setMessage("Nenhuma rota foi encontrada")
                            .setNegativeButton(android.R.string.ok, null)
                            .show()
                }
            }

            override fun onBack() {
                mHandler.post {
                    swipe.isRefreshing = false
                    swipe.isEnabled = false
                }
            }

        }
        mBottomSheetAdapter.mOnBottomSheetClickListener = object : OnBottomSheetClickListener {
            override fun onClick(view: View, place: PlacesSearchResult) {
                mPlaceSelected = place
                search_view.setQuery(mPlaceSelected?.formattedAddress, false)
                val searchSrcTextView = search_view.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
                searchSrcTextView?.setSelection(0)
                fab.show()
                search_view.isIconified = false
                // The sheet must be made hideable again before it can move to STATE_HIDDEN;
                // onQueryTextSubmit turned hiding off while it was expanded.
                mBottomSheetBehavior?.isHideable = true
                mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                search_view.clearFocus()
            }
        }

        mBottomSheetBehavior = BottomSheetBehavior.from(bottom_sheet)
        // STATE_HIDDEN is only valid on a hideable sheet, so the flag is set first.
        mBottomSheetBehavior?.isHideable = true
        mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

        swipe.isRefreshing = false
        swipe.isEnabled = false

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Hides the fab while scrolling down (dy > 0) and shows it again on upward or zero
                // scroll, but only once the route list has items.
                if (mAdapter.items.size > 0) {
                    if (dy > 0 && fab.visibility == FloatingActionButton.VISIBLE) {
                        fab.hide()
                    } else if (dy <= 0 && fab.visibility == FloatingActionButton.GONE) {
                        fab.show()
                    }
                }
            }
        })
        recyclerview.setHasFixedSize(true)
        recyclerview.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerview.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerview.adapter = mAdapter
        mAdapter.mRecyclerView = recyclerview
        bottom_sheet.setHasFixedSize(true)
        bottom_sheet.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        bottom_sheet.addItemDecoration(CustomItemDecoration(this))
        bottom_sheet.adapter = mBottomSheetAdapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // finish() closes the screen, and the item is still passed on to super.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Place results arrive through a callback; the query is saved only when a response comes
        // back, so searches that fail never enter the history.
        GoogleApiSingleton.getGoogleApiSingleton(this)?.loadPlace(baseContext, query, object : PlaceResultListener {
            override fun onPlace(result: PlacesSearchResponse?) {
                if (result != null) {
                    isExpanded = true
                    fab.hide()
                    mBottomSheetAdapter.address.clear()
                    mBottomSheetAdapter.address.addAll(result.results)
                    mBottomSheetAdapter.notifyDataSetChanged()
                    // A non-hideable sheet can't be swiped away, so the user has to pick a result,
                    // which hides the sheet again.
                    mBottomSheetBehavior?.isHideable = false
                    mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                    saveSearch()
                }
            }

        })
        // Returning false lets SearchView go on with its default submit handling.
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Called when the user returns from the location settings opened by the location
            // button.
            50 -> {
                GoogleApiSingleton.getGoogleApiSingleton(this)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Typing does not filter the suggestions list; it always shows the full stored history.
    override fun onQueryTextChange(newText: String?): Boolean {
        return true
    }

}
