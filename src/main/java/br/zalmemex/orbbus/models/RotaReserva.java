/*
 * Serializable bookable route with seat counts, one Boolean for each weekday it runs and the
 * reservations already attached to it.
 */
package br.zalmemex.orbbus.models;

import java.io.Serializable;
import java.util.List;

public class RotaReserva implements Serializable {
    public Integer idRota;
    public Integer poloId;
    public Integer clienteId;
    public String nome;
    public String descricao;
    public String sigla;
    public Integer qtdLugares;
    public Integer qtdDisponivel;
    public Integer qtdReservas;
    /**
     * These are boxed Booleans that stay null when absent from the source data, so unboxing them
     * directly can throw.
     */
    public Boolean flagDomingo;
    public Boolean flagSegunda;
    public Boolean flagTerca;
    public Boolean flagQuarta;
    public Boolean flagQuinta;
    public Boolean flagSexta;
    public Boolean flagSabado;
    public List<Reserva> reservas;
}
