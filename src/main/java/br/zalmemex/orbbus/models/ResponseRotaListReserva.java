/*
 * Serializable response whose result is a flat list of RotaReserva routes.
 */
package br.zalmemex.orbbus.models;

import java.io.Serializable;
import java.util.List;

public class ResponseRotaListReserva implements Serializable {
    public Integer codigo;
    public String mensagem;
    public List<RotaReserva> resultado;
}
