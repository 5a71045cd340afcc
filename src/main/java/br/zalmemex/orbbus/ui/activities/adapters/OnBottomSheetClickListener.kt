/*
 * Receives the tapped row view and the PlacesSearchResult shown in it.
 */
package br.zalmemex.orbbus.ui.activities.adapters

import android.view.View
import com.google.maps.model.PlacesSearchResult

interface OnBottomSheetClickListener {

    fun onClick(view: View, place: PlacesSearchResult)
}
