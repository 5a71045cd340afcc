/*
 * Gson type token that captures OrbbusToken as a generic type and also keeps a reference to its
 * MapsActivity.
 */
package br.zalmemex.orbbus.ui.activities;

import br.zalmemex.orbbus.models.OrbbusToken;

import com.google.gson.reflect.TypeToken;

class OrbbusTokenTypeB extends TypeToken<OrbbusToken> {
    final MapsActivity mapsActivity;

    OrbbusTokenTypeB(MapsActivity mapsActivity) {
        this.mapsActivity = mapsActivity;
    }
}
