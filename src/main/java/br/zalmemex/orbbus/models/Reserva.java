/*
 * Serializable reservation record whose field names become the JSON keys when written through
 * Gson.
 */
package br.zalmemex.orbbus.models;

import com.google.gson.Gson;

import java.io.Serializable;

public class Reserva implements Serializable {
    public Integer id;
    public Integer poloId;
    public Integer clienteId;
    public Integer rotaId;
    public String cpfSolicitante;
    public String nomeSolicitante;
    public Integer passageiroId;
    public String cpfPassageiro;
    public String nomePassageiro;
    public String nomeRota;
    public String dataReserva;
    public String re;
    public String dataEmbarque;
    public String dataCadastro;
    public String dataCancelamento;
    public Integer embarcadorId;

    /**
     * Gson's default settings name each key after its field as written, such as poloId and
     * dataReserva, and leave out any field that is null.
     */
    public String ToJson(){ return new Gson().toJson(this); }

}
