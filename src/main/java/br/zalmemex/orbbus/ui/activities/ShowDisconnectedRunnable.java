/*
 * Runnable that, when run, calls showDisconnected(true) on the MapsActivity held by the given
 * VehiclesIntersitesUpdate.
 */
package br.zalmemex.orbbus.ui.activities;

class ShowDisconnectedRunnable implements Runnable {
    final MapsActivity.VehiclesIntersitesUpdate update;

    ShowDisconnectedRunnable(MapsActivity.VehiclesIntersitesUpdate update) {
        this.update = update;
    }

    @Override
    public void run() {
        this.update.mapsActivity.showDisconnected(true);
    }
}
