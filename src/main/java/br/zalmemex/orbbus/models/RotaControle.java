/*
 * Parcelable latitude/longitude pair. writeToParcel and the private constructor must handle the
 * two doubles in the same order, and Android rebuilds instances through CREATOR.
 */
package br.zalmemex.orbbus.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model do controle de rotas
 */
public class RotaControle implements Parcelable {
    public double latitude;
    public double longitude;

    /**
     * Reachable only through CREATOR; reads latitude then longitude, the same order writeToParcel
     * writes them, otherwise the two values would swap.
     */
    private RotaControle(Parcel in) {

        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);

    }

    public static final Parcelable.Creator<RotaControle> CREATOR
            = new Parcelable.Creator<RotaControle>() {
        public RotaControle createFromParcel(Parcel in) {
            return new RotaControle(in);
        }

        public RotaControle[] newArray(int size) {
            return new RotaControle[size];
        }
    };
}
