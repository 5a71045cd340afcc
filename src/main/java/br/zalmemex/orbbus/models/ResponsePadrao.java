/*
 * Generic serializable response carrying only a code and a message.
 */
package br.zalmemex.orbbus.models;

import java.io.Serializable;

public class ResponsePadrao implements Serializable {
        public Integer codigo;
        public String mensagem;
}
