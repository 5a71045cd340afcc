/*
 * Runnable that, when run, calls showDisconnected(false) on the MapsActivity held by the given
 * VehiclesIntersitesUpdate.
 */
package br.zalmemex.orbbus.ui.activities;

class ShowConnectedRunnable implements Runnable {
    final MapsActivity.VehiclesIntersitesUpdate update;

    ShowConnectedRunnable(MapsActivity.VehiclesIntersitesUpdate update) {
        this.update = update;
    }

    @Override
    public void run() {
        this.update.mapsActivity.showDisconnected(false);
    }
}
