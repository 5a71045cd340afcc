/*
 * Defines a local table of vehicle position events and a record mirroring one row: vehicle id,
 * passenger id, event time, coordinates, speed and a sync flag. CREATE_TABLE and the COLUMN_
 * constants must stay in step with each other. toJson builds a JSON string by hand from the event
 * fields, leaving out the row id and the sync flag.
 */
package br.zalmemex.orbbus.models;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Model do MobileAppUpdateVeiculoCli online
 */
public class UpdateVeiculoCli {

    /**
     * dataEvento is declared TIMESTAMP and sinc INTEGER, while the Java fields are a Date and a
     * boolean, so both need conversion whenever rows are read or written.
     */
    public static String CREATE_TABLE ="CREATE TABLE IF NOT EXISTS updateveiculocli(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "veiculoId INTEGER , " +
            "idPassageiro TEXT, " +
            "dataEvento TIMESTAMP, " +
            "latitude DOUBLE, " +
            "longitude DOUBLE, " +
            "velocidade INTEGER,"+
            "sinc INTEGER)";

    // Tabela UpdateVeiculoCli
    public static final String TABLE_NAME = "updateveiculocli";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_VEICULOID = "veiculoId";
    public static final String COLUMN_IDPASSAGEIRO = "idPassageiro";
    public static final String COLUMN_DATAEVENTO = "dataEvento";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_VELOCIDADE = "velocidade";
    public static final String COLUMN_SINC = "sinc";

    /**
     * Holds the table's _id; toJson does not include it.
     */
    private int id;
    private int veiculoId;
    private String idPassageiro;
    private Date dataEvento;
    private double latitude;
    private double longitude;
    private int velocidade;
    private boolean sinc;


    /**
     * Stores every argument as given with no checks, so a null dataEvento is accepted here but
     * makes toJson throw later.
     */
    public UpdateVeiculoCli(int id, int veiculoId, String idPassageiro, Date dataEvento, double latitude, double longitude, int velocidade, boolean sinc) {
        this.id = id;
        this.veiculoId = veiculoId;
        this.idPassageiro = idPassageiro;
        this.dataEvento = dataEvento;
        this.latitude = latitude;
        this.longitude = longitude;
        this.velocidade = velocidade;
        this.sinc = sinc;
    }

    /**
     * Leaves dataEvento and idPassageiro null and all numbers zero; dataEvento must be set before
     * toJson is called.
     */
    public UpdateVeiculoCli() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVeiculoId() {
        return veiculoId;
    }

    public void setVeiculoId(int veiculoId) {
        this.veiculoId = veiculoId;
    }

    public String getIdPassageiro() {
        return idPassageiro;
    }

    public void setIdPassageiro(String idPassageiro) {
        this.idPassageiro = idPassageiro;
    }

    public Date getDataEvento() {
        return dataEvento;
    }

    public void setDataEvento(Date dataEvento) {
        this.dataEvento = dataEvento;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getVelocidade() {
        return velocidade;
    }

    public void setVelocidade(int velocidade) {
        this.velocidade = velocidade;
    }

    public boolean isSinc() {
        return sinc;
    }

    public void setSinc(boolean sinc) {
        this.sinc = sinc;
    }

    /**
     * Produces text such as {"veiculoId": 7,"idPassageiro": "12","dataEvento":
     * "yyyy-MM-ddTHH:mm:ss","latitude": -23.5,"longitude": -46.6,"velocidade": 40 }.
     */
    public String toJson(){

        // The pattern has no zone offset, so the time is written in the device's default time zone
        // with no marker of which zone it is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Throws if dataEvento is null.
        String dtCadastro = sdf.format(dataEvento);

        // idPassageiro goes between quotes exactly as stored, so null appears as the quoted text
        // null; doubles use Java's toString, so 0.0001 is written 1.0E-4, which JSON still accepts
        // as a number.
        String json = "{\"veiculoId\": "+veiculoId+"," +
                "\"idPassageiro\": \""+idPassageiro+"\"," +
                "\"dataEvento\": \""+dtCadastro+"\"," +
                "\"latitude\": "+latitude+"," +
                "\"longitude\": "+longitude+"," +
                "\"velocidade\": "+velocidade+" }";

        return json;
    }

}
