/*
 * Gson type token that captures OrbbusToken as a generic type and keeps a reference to its
 * MapsActivity.
 */
package br.zalmemex.orbbus.ui.activities;

import br.zalmemex.orbbus.models.OrbbusToken;

import com.google.gson.reflect.TypeToken;

class OrbbusTokenTypeA extends TypeToken<OrbbusToken> {
    final MapsActivity mapsActivity;

    OrbbusTokenTypeA(MapsActivity mapsActivity) {
        this.mapsActivity = mapsActivity;
    }
}
