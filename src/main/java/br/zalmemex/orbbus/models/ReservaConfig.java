/*
 * Serializable response holding a code, a message and a result string.
 */
package br.zalmemex.orbbus.models;

import java.io.Serializable;

public class ReservaConfig implements Serializable {
    public Integer codigo;
    public String mensagem;
    public String resultado;
}
