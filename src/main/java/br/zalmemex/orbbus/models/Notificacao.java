/*
 * Defines the SQL table for stored notifications and the column names used to query it, plus a
 * plain record whose fields mirror those columns one by one.
 */
package br.zalmemex.orbbus.models;

/**
 * Model da mensagem visualizadas no APP para as BUS
 */
public class Notificacao {

    /**
     * IF NOT EXISTS lets this run on every start without failing when the table already exists;
     * embarcador is the only column required to be non-null.
     */
    public static String CREATE_TABLE ="CREATE TABLE IF NOT EXISTS notificacao(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "embarcador INTEGER NOT NULL, " +
            "titulo TEXT, " +
            "mensagem TEXT, " +
            "site TEXT, " +
            "visualizado INTEGER)";

    // Tabela Notificacao
    public static final String TABLE_NAME = "notificacao";
    /**
     * These names must match the column names written in CREATE_TABLE exactly, or queries built
     * from them will point at columns that do not exist.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_EMBACADOR = "embarcador";
    public static final String COLUMN_TITLE = "titulo";
    public static final String COLUMN_MESSAGE = "mensagem";
    public static final String COLUMN_SITE = "site";
    public static final String COLUMN_VISUALIZADO = "visualizado";

    public int _id;
    public int embarcador;
    public String titulo;
    public String mensagem;
    public String site;
    /**
     * The matching column is INTEGER, so this boolean must be converted to and from a number when
     * rows are read or written.
     */
    public boolean visualizado;


}
