package br.zalmemex.orbbus.models;

import java.io.Serializable;

/**
 * Model da Rota Parada utilizado a partir do APP pela BUS
 */
public class RotaParada implements Serializable {
    public String nome;
    public String titulo;
    public String descricao;
    public String horaProgramada;
    /**
     * Two pairs of coordinates, lat/lng and latitude/longitude, exist side by side.
     */
    public double lat;
    public double lng;
    public double latitude;
    public double longitude;
    public int tipo;
}
