/*
 * Serializable wrapper holding a list of items, each carrying one RotaReserva.
 */
package br.zalmemex.orbbus.models;

import java.io.Serializable;
import java.util.List;

public class ObjRotaReserva implements Serializable {
    public List<ObjRota> lista;

    public class ObjRota implements Serializable{
        public RotaReserva rota;
    }
}
