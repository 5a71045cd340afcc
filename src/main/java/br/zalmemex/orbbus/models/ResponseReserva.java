/*
 * Serializable response carrying a code, a message and a list of reservations.
 */
package br.zalmemex.orbbus.models;

import java.io.Serializable;
import java.util.List;

public class ResponseReserva implements Serializable {

        public Integer codigo;
        public String mensagem;
        public List<Reserva> resultado;

}
