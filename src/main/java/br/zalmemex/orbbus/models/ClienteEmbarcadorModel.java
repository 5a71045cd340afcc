/*
 * Plain holder of client, embarcador and passenger ids plus a QR-code flag.
 */
package br.zalmemex.orbbus.models;

public class ClienteEmbarcadorModel {

    //Atributos de ClienteEmbarcador
    public int clienteId;
    public int embarcadorId;
    public boolean utilizaQrCode;
    public int passageiroId;
}
