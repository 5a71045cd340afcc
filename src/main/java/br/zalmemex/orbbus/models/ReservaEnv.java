/*
 * Serializable reservation request body with capitalized field names, turned into JSON through
 * Gson.
 */
package br.zalmemex.orbbus.models;

import com.google.gson.Gson;

import java.io.Serializable;

public class ReservaEnv implements Serializable {

    public Integer ClienteId;
    public String CpfSolicitante;
    public String NomeSolicitante;
    public Integer PassageiroId;
    public String CpfPassageiro;
    public String NomePassageiro;
    public String RE;
    public Integer RotaId;
    public String DataReserva;

    /**
     * Gson keys follow the field names, so the JSON carries ClienteId, RE and the other
     * capitalized names exactly; null fields are left out.
     */
    public String ToJson(){ return new Gson().toJson(this); }

}
