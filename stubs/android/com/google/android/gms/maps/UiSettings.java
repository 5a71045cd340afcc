/*
 * Stand-in for the Google Maps SDK: the map's own buttons.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
