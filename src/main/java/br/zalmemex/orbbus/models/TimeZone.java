/*
 * Serializable time zone entry with a zone id, a uf string and an update flag.
 */
package br.zalmemex.orbbus.models;

import java.io.Serializable;

public class TimeZone implements Serializable {
    public String timeZoneId;
    public String uf;
    public boolean flgUpdate;
}
