/*
 * Plain holder of a status code, a message and an estimate string.
 */
package br.zalmemex.orbbus.models;

public class Estimativa {

    public int status;

    public String message;

    public String estimativa;

}
