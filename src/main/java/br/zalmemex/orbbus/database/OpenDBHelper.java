/*
 * Creates the local "orbbus" database at schema version 2, which holds the tables defined by the
 * Notificacao and UpdateVeiculoCli models.
 */
package br.zalmemex.orbbus.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.zalmemex.orbbus.models.Notificacao;
import br.zalmemex.orbbus.models.UpdateVeiculoCli;

public class OpenDBHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "orbbus";

    public OpenDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Notificacao.CREATE_TABLE);
        db.execSQL(UpdateVeiculoCli.CREATE_TABLE);
    }

    /**
     * On a version change, the creation statements of both models run again, and no table is
     * dropped first.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
