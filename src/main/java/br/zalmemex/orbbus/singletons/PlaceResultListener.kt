/*
 * Callback for a Places search response, which is null when the search failed.
 */
package br.zalmemex.orbbus.singletons

import com.google.maps.model.PlacesSearchResponse

interface PlaceResultListener {
    fun onPlace(result: PlacesSearchResponse?)
}
