/*
 * Reads the device's last known location, once on construction and again on each getLocation call,
 * preferring GPS and falling back to the network provider. No updates are requested, so the value
 * is only what the system already holds. canGetLocation reports whether a provider is enabled, not
 * whether a fix was found, and the coordinate getters read the stored fix.
 */
package br.zalmemex.orbbus.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

/**
 * Última posição conhecida do aparelho, do GPS ou, sem ele, da rede.
 */
public class GPSTracker {

    private final Context mContext;
    private Location mLocation;
    private boolean mCanGetLocation;

    public GPSTracker(Context context) {
        mContext = context;
        getLocation();
    }

    public Location getLocation() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            mCanGetLocation = gps || network;
            // Cleared on each call so an earlier fix is not returned again; the network fix is
            // asked for only when GPS gave none.
            mLocation = null;
            if (gps) mLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (mLocation == null && network) mLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            mCanGetLocation = false;
        }
        return mLocation;
    }

    public boolean canGetLocation() {
        return mCanGetLocation;
    }

    /**
     * Gives 0 when there is no fix; check getLocation for null to tell that apart from a real
     * latitude of 0.
     */
    public double getLatitude() {
        return mLocation != null ? mLocation.getLatitude() : 0;
    }

    public double getLongitude() {
        return mLocation != null ? mLocation.getLongitude() : 0;
    }

    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle("Configuração do GPS")
                .setMessage("GPS não está habilitado. Você deseja ir em configurações?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
}
