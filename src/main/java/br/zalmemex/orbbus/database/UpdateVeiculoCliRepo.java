/*
 * Keeps a local store of vehicle events in the updateveiculocli table and tracks which of them are
 * synchronised; each event holds a vehicle id, passenger id, event time, latitude, longitude and
 * speed. insert always stores a row with sinc set to 0, and selectNaoSinc and
 * countUpdateVeiculoCliNaoSinc read back the rows still at 0. Only update can set sinc to 1, by
 * writing the model's flag. Each method opens the database through the helper made in the
 * constructor and closes it before returning, and the event time is kept as epoch milliseconds and
 * rebuilt as a Timestamp on read.
 */
package br.zalmemex.orbbus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.zalmemex.orbbus.models.UpdateVeiculoCli;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class UpdateVeiculoCliRepo {
    private Context mContext;
    private OpenDBHelper mOpenDBHelper;

    public UpdateVeiculoCliRepo(Context context){
        this.mContext = context;
        mOpenDBHelper = new OpenDBHelper(this.mContext);
    }

    /**
     * Returns all rows with the highest _id first, or an empty list when the table is empty. The
     * same mapping block appears in selectNaoSinc and selectById, so a new column must be added to
     * all three.
     */
    public List<UpdateVeiculoCli> select(){
        SQLiteDatabase db = mOpenDBHelper.getReadableDatabase();
        List<UpdateVeiculoCli> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM updateveiculocli ORDER BY _id DESC",null);
        if(cursor.moveToFirst()){
            do {
                UpdateVeiculoCli atualizacao = new UpdateVeiculoCli();
                atualizacao.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                atualizacao.setVeiculoId(cursor.getInt(cursor.getColumnIndex("veiculoId")));
                atualizacao.setIdPassageiro(cursor.getString(cursor.getColumnIndex("idPassageiro")));
                // dataEvento holds milliseconds since the epoch, as written by insert and update.
                // For example, a stored 1500 becomes a Timestamp 1.5 seconds after the epoch.
                atualizacao.setDataEvento(new Timestamp(cursor.getLong(cursor.getColumnIndex("dataEvento"))));
                atualizacao.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                atualizacao.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                atualizacao.setVelocidade(cursor.getInt(cursor.getColumnIndex("velocidade")));
                // sinc reads as true only for the value 1; 0 or any other number counts as not
                // synchronised.
                atualizacao.setSinc(cursor.getInt(cursor.getColumnIndex("sinc")) == 1);
                list.add(atualizacao);
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Uses the same mapping as select but keeps only rows still marked sinc = 0, with the highest
     * _id first.
     */
    public List<UpdateVeiculoCli> selectNaoSinc(){
        SQLiteDatabase db = mOpenDBHelper.getReadableDatabase();
        List<UpdateVeiculoCli> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM updateveiculocli WHERE sinc = 0  ORDER BY _id DESC",null);
        if(cursor.moveToFirst()){
            do {
                UpdateVeiculoCli atualizacao = new UpdateVeiculoCli();
                atualizacao.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                atualizacao.setVeiculoId(cursor.getInt(cursor.getColumnIndex("veiculoId")));
                atualizacao.setIdPassageiro(cursor.getString(cursor.getColumnIndex("idPassageiro")));
                atualizacao.setDataEvento(new Timestamp(cursor.getLong(cursor.getColumnIndex("dataEvento"))));
                atualizacao.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                atualizacao.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                atualizacao.setVelocidade(cursor.getInt(cursor.getColumnIndex("velocidade")));
                atualizacao.setSinc(cursor.getInt(cursor.getColumnIndex("sinc")) == 1);
                list.add(atualizacao);
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Counts the rows with sinc = 0 by loading them and taking the cursor's row count, and returns
     * 0 when none are pending.
     */
    public int countUpdateVeiculoCliNaoSinc(){
        SQLiteDatabase db = mOpenDBHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM updateveiculocli WHERE sinc = 0",null);
        int size = cursor.getCount();
        cursor.close();
        db.close();
        return size;
    }

    /**
     * Returns null when no row matches.
     */
    public UpdateVeiculoCli selectById(int id){
        // The id is bound as a query argument, and both return paths close the cursor and the
        // database before leaving.
        SQLiteDatabase db = mOpenDBHelper.getReadableDatabase();
        String selection = "_id = ?";
        Cursor cursor = db.rawQuery("SELECT * FROM updateveiculocli WHERE "+selection,new String[]{String.valueOf(id)});
        if(cursor.moveToFirst()){
            UpdateVeiculoCli atualizacao = new UpdateVeiculoCli();
            atualizacao.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            atualizacao.setVeiculoId(cursor.getInt(cursor.getColumnIndex("veiculoId")));
            atualizacao.setIdPassageiro(cursor.getString(cursor.getColumnIndex("idPassageiro")));
            atualizacao.setDataEvento(new Timestamp(cursor.getLong(cursor.getColumnIndex("dataEvento"))));
            atualizacao.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
            atualizacao.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
            atualizacao.setVelocidade(cursor.getInt(cursor.getColumnIndex("velocidade")));
            atualizacao.setSinc(cursor.getInt(cursor.getColumnIndex("sinc")) == 1);
            cursor.close();
            db.close();
            return atualizacao;
        }
        cursor.close();
        db.close();
        return null;
    }

    /**
     * Writes a new row with sinc forced to 0 whatever the model's flag says, so every inserted
     * event starts as pending. getDataEvento must not be null, or getTime throws. Returns the new
     * row id, or -1 if the insert fails.
     */
    public long insert(UpdateVeiculoCli atualizacao){
        SQLiteDatabase db = mOpenDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("veiculoId",atualizacao.getVeiculoId());
        values.put("idPassageiro",atualizacao.getIdPassageiro());
        values.put("dataEvento",atualizacao.getDataEvento().getTime());
        values.put("latitude",atualizacao.getLatitude());
        values.put("longitude",atualizacao.getLongitude());
        values.put("velocidade",atualizacao.getVelocidade());
        values.put("sinc",0);

        long result = db.insert("updateveiculocli",null,values);
        db.close();
        return result;
    }

    /**
     * Overwrites all columns of the row whose _id equals the model's id, writing sinc as 1 or 0
     * from isSinc, which makes this the only method that can mark a row as synchronised.
     * getDataEvento must not be null.
     */
    public void update(UpdateVeiculoCli atualizacao){
        SQLiteDatabase db = mOpenDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("_id",atualizacao.getId());
        values.put("veiculoId",atualizacao.getVeiculoId());
        values.put("idPassageiro",atualizacao.getIdPassageiro());
        values.put("dataEvento",atualizacao.getDataEvento().getTime());
        values.put("latitude",atualizacao.getLatitude());
        values.put("longitude",atualizacao.getLongitude());
        values.put("velocidade",atualizacao.getVelocidade());
        values.put("sinc",atualizacao.isSinc() ? 1 : 0);

        db.update("updateveiculocli",values,"_id = "+atualizacao.getId(),null);
        db.close();
    }

    /**
     * Deletes every row, whether synchronised or not.
     */
    public void cleanAll(){
        SQLiteDatabase db = mOpenDBHelper.getWritableDatabase();
        db.delete("updateveiculocli",null,null);
        db.close();
    }
}
