/*
 * Serializable response carrying a code, a message and a reservation id.
 */
package br.zalmemex.orbbus.models;

import java.io.Serializable;

public class ResponseReservaEnv implements Serializable {

    public Integer codigo;
    public String mensagem;
    public Integer reservaId;

}
