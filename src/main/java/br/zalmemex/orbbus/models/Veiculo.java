/*
 * Online vehicle snapshot stored in single-letter fields; the getters expose i as the id, lt and
 * lg as latitude and longitude, a as the update time and f as the completion flag.
 */
package br.zalmemex.orbbus.models;

/**
 * Model do veículo online
 */
public class Veiculo {
    /**
     * Fields fc, fi and s have no getter and are read directly.
     */
    public String a;
    public float d;
    public boolean f;
    public boolean fc;
    public boolean fi;
    public int i;
    public double lg;
    public double lt;
    public String s;

    /**
     * Leaves every field at its default value.
     */
    public Veiculo(){}

    public int getId() {
        return i;
    }

    public double getLatitude() {
        return lt;
    }

    public double getLongitude() {
        return lg;
    }

    public String getAtualizadoEm() {
        return a;
    }

    public boolean getFlagConcluido() { return f; }

    public float getD() {
        return d;
    }
}
