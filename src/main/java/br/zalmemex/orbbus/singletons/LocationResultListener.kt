/*
 * Callback for the last known device location, which may be null.
 */
package br.zalmemex.orbbus.singletons

import android.location.Location

interface LocationResultListener {
    fun onLastLocation(location: Location?)
}
