/*
 * Dialog click listener that restarts vehicle updating. On any button click it creates and runs a
 * fresh VehicleUpdateTask on the same MapsActivity that the given task belonged to.
 */
package br.zalmemex.orbbus.ui.activities;

import android.content.DialogInterface;

class VehicleUpdateRestartListener implements DialogInterface.OnClickListener {
    final MapsActivity.VehicleUpdateTask task;

    VehicleUpdateRestartListener(MapsActivity.VehicleUpdateTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.task.mapsActivity.new VehicleUpdateTask().execute();
    }
}
