/*
 * Parcelable latitude/longitude point of a route path. writeToParcel and the private constructor
 * must handle the two doubles in the same order, and Android rebuilds instances through CREATOR.
 */
package br.zalmemex.orbbus.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model do trajeto anterior da rota feito com a BUS
 */
public class TrajetoPonto implements Parcelable {
    public double latitude;
    public double longitude;

    /**
     * Reachable only through CREATOR; reads latitude then longitude, the same order writeToParcel
     * writes them, otherwise the values would come back swapped.
     */
    private TrajetoPonto(Parcel in) {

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

    public static final Parcelable.Creator<TrajetoPonto> CREATOR
            = new Parcelable.Creator<TrajetoPonto>() {
        public TrajetoPonto createFromParcel(Parcel in) {
            return new TrajetoPonto(in);
        }

        public TrajetoPonto[] newArray(int size) {
            return new TrajetoPonto[size];
        }
    };
}
