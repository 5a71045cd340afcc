/*
 * Serializable response whose result nests the RotaReserva list one level deeper, inside a
 * ListRotas object under a rotas field.
 */
package br.zalmemex.orbbus.models;

import java.io.Serializable;
import java.util.List;

public class ResponseRotaReserva implements Serializable {
    public Integer codigo;
    public String mensagem;
    public ListRotas resultado;

    public class ListRotas implements Serializable{
        public List<RotaReserva> rotas;
    }
}
