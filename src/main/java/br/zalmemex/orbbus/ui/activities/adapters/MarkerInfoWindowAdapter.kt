/*
 * Fills the map's default info-window frame with marker_info_contents, showing the marker's title
 * and snippet. getInfoWindow returns null, so the map keeps its own frame and asks getInfoContents
 * for the inside. A null title or snippet shows as empty text.
 */
package br.zalmemex.orbbus.ui.activities.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import br.zalmemex.orbbus.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class MarkerInfoWindowAdapter(private val context: Context) : GoogleMap.InfoWindowAdapter {

    override fun getInfoWindow(marker: Marker?): View? {
        return null
    }

    override fun getInfoContents(marker: Marker?): View {
        // A new view is inflated with no parent on each call, so nothing is reused between
        // markers.
        val view = LayoutInflater.from(context).inflate(R.layout.marker_info_contents, null)
        view.findViewById<TextView>(R.id.text_view_title).text = marker?.title ?: ""
        view.findViewById<TextView>(R.id.text_view_address).text = marker?.snippet ?: ""

        return view
    }
}
