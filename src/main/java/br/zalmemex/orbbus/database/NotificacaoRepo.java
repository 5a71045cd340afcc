/*
 * Stores and reads notification records in the notificacao table of the local SQLite database.
 * Each method gets a database from the helper built in the constructor, runs one statement and
 * closes the database before returning, so no connection or cursor outlives a call. Rows are
 * mapped field by field into Notificacao objects, and the visualizado flag reads back as true only
 * when its column holds 1.
 */
package br.zalmemex.orbbus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.zalmemex.orbbus.models.Notificacao;

import java.util.ArrayList;
import java.util.List;

public class NotificacaoRepo {
    private Context mContext;
    private OpenDBHelper mOpenDBHelper;

    public NotificacaoRepo(Context context){
        this.mContext = context;
        mOpenDBHelper = new OpenDBHelper(this.mContext);
    }

    /**
     * Returns every notification with the highest _id first, or an empty list when the table has
     * no rows. The do-while runs only after moveToFirst has found a row.
     */
    public List<Notificacao> select(){
        SQLiteDatabase db = mOpenDBHelper.getReadableDatabase();
        List<Notificacao> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM notificacao ORDER BY _id DESC",null);
        if(cursor.moveToFirst()){
            do {
                Notificacao not = new Notificacao();
                not._id = cursor.getInt(cursor.getColumnIndex("_id"));
                not.embarcador =  cursor.getInt(cursor.getColumnIndex("embarcador"));
                not.mensagem =  cursor.getString(cursor.getColumnIndex("mensagem"));
                not.titulo =  cursor.getString(cursor.getColumnIndex("titulo"));
                not.visualizado =  cursor.getInt(cursor.getColumnIndex("visualizado")) == 1;
                not.site =  cursor.getString(cursor.getColumnIndex("site"));
                list.add(not);
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Counts unseen notifications, meaning rows whose visualizado column is 0, by loading the
     * matching rows and taking the cursor's row count.
     */
    public int newNotificacao(){
        SQLiteDatabase db = mOpenDBHelper.getReadableDatabase();
        String selection = "visualizado = 0";
        Cursor cursor = db.rawQuery("SELECT * FROM notificacao WHERE "+selection,null);
        int result = cursor.getCount();
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Looks up one notification by its _id, passed as a bound query argument, and returns null
     * when no row matches.
     */
    public Notificacao selectById(int cod){
        SQLiteDatabase db = mOpenDBHelper.getReadableDatabase();
        String selection = "_id = ?";
        Cursor cursor = db.rawQuery("SELECT * FROM notificacao WHERE "+selection,new String[]{String.valueOf(cod)});
        Notificacao not = null;
        if(cursor.moveToFirst()){
            not = new Notificacao();
            not._id = cursor.getInt(cursor.getColumnIndex("_id"));
            not.embarcador =  cursor.getInt(cursor.getColumnIndex("embarcador"));
            not.mensagem =  cursor.getString(cursor.getColumnIndex("mensagem"));
            not.titulo =  cursor.getString(cursor.getColumnIndex("titulo"));
            not.visualizado =  cursor.getInt(cursor.getColumnIndex("visualizado")) == 1;
            not.site =  cursor.getString(cursor.getColumnIndex("site"));
        }
        cursor.close();
        db.close();
        return not;
    }

    /**
     * Inserts a new row without an _id, so the database assigns it. Returns the new row id, or -1
     * if the insert fails.
     */
    public long insert(Notificacao notificacao){
        SQLiteDatabase db = mOpenDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("embarcador",notificacao.embarcador);
        values.put("titulo",notificacao.titulo);
        values.put("mensagem",notificacao.mensagem);
        values.put("visualizado",notificacao.visualizado);
        values.put("site",notificacao.site);

        long result = db.insert("notificacao",null,values);
        db.close();
        return result;
    }

    /**
     * Rewrites every column of the row whose _id equals the model's _id. A model whose _id matches
     * no row changes nothing.
     */
    public void update(Notificacao notificacao){
        SQLiteDatabase db = mOpenDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("_id",notificacao._id);
        values.put("embarcador",notificacao.embarcador);
        values.put("titulo",notificacao.titulo);
        values.put("mensagem",notificacao.mensagem);
        values.put("visualizado",notificacao.visualizado);
        values.put("site",notificacao.site);

        db.update("notificacao",values,"_id = "+notificacao._id,null);
        db.close();
    }

    /**
     * Deletes all notifications but keeps the table itself.
     */
    public void cleanAll(){
        SQLiteDatabase db = mOpenDBHelper.getWritableDatabase();
        db.delete("notificacao",null,null);
        db.close();
    }
}
