/*
 * The views of layout activity_best_route as properties of the activity, found by id.
 */
package kotlinx.android.synthetic.main.activity_best_route

import android.app.Activity
import android.widget.ImageButton
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.zalmemex.orbbus.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Each property calls findViewById on every read and caches nothing. It works only after the
 * content view is set, and it searches the view tree again each time.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.search_view: SearchView get() = findViewById(R.id.search_view)
val Activity.mylocation: ImageButton get() = findViewById(R.id.mylocation)
val Activity.fab: FloatingActionButton get() = findViewById(R.id.fab)
val Activity.swipe: SwipeRefreshLayout get() = findViewById(R.id.swipe)
val Activity.recyclerview: RecyclerView get() = findViewById(R.id.recyclerview)
/**
 * This view is a RecyclerView with a bottom sheet behavior; BestRouteTest reads its state through
 * BottomSheetBehavior.from.
 */
val Activity.bottom_sheet: RecyclerView get() = findViewById(R.id.bottom_sheet)
