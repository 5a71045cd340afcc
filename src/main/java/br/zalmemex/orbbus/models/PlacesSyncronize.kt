/*
 * Models a routing result as nested Serializable classes: routes hold legs, legs hold steps, each
 * with distance or duration, addresses and coordinates.
 */
package br.zalmemex.orbbus.models

import java.io.Serializable

class PlacesSyncronize : Serializable {

    /**
     * Null until assigned, so readers must handle a missing list.
     */
    var routes: List<PlacesRoute>?= null

    class PlacesRoute(var legs: List<PlacesLegs>) : Serializable
    class PlacesLegs(var distance: PlacesDistance, var duration: PlacesDuration,
                          var start_address: String,
                          var end_address: String,
                          var start_location: PlacesStartAddress,
                          var end_location: PlacesEndAddress,
                          var steps: List<PlacesSteps>) : Serializable
    // distance is accepted but not stored
    class PlacesSteps(distance: PlacesDistance, duration: PlacesDuration,
                           start_address: String,
                           end_address: String,
                           start_location: PlacesStartAddress,
                           end_location: PlacesEndAddress) : Serializable {
        /**
         * Each step copies its constructor arguments into mutable properties that can be
         * reassigned later.
         */
        var duration: PlacesDuration = duration
        var start_address: String = start_address
        var end_address: String = end_address
        var start_location: PlacesStartAddress = start_location
        var end_location: PlacesEndAddress = end_location
    }
    /**
     * Distance and duration each pair a text with an Int value.
     */
    class PlacesDistance(var text: String, var value: Int) : Serializable
    class PlacesDuration(var text: String, var value: Int) : Serializable
    /**
     * Start and end locations are distinct types with identical lat/lng fields, so the compiler
     * rejects swapping them.
     */
    class PlacesStartAddress(var lat: Double, var lng: Double) : Serializable
    class PlacesEndAddress(var lat: Double, var lng: Double) : Serializable
}
