/*
 * Lists the stored QR boarding records: vehicle, date, speed and whether each was sent.
 */
package br.zalmemex.orbbus.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import br.zalmemex.orbbus.R;
import br.zalmemex.orbbus.database.UpdateVeiculoCliRepo;
import br.zalmemex.orbbus.models.UpdateVeiculoCli;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class HistoricoUpVeiculoCli extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico);
        setTitle("Histórico de embarques");

        // Built once and captured by the anonymous adapter, which is why it is final; every row
        // reuses it.
        final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        ListView list = findViewById(R.id.historico);
        // The records are read from the repository only once, here, so new records appear only
        // when the screen is created again.
        list.setAdapter(new ArrayAdapter<UpdateVeiculoCli>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, new UpdateVeiculoCliRepo(this).select()) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // The superclass inflates or reuses the two-line row and fills text1 from the
                // item's toString; both texts are then overwritten below.
                View view = super.getView(position, convertView, parent);
                // text1 names the vehicle and the event time; text2 gives the speed and whether
                // the record is synced ("Enviado") or still waiting ("Pendente").
                UpdateVeiculoCli registro = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(
                        "Veículo " + registro.getVeiculoId() + " - " + format.format(registro.getDataEvento()));
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        "Velocidade: " + registro.getVelocidade() + " km/h - " + (registro.isSinc() ? "Enviado" : "Pendente"));
                return view;
            }
        });
    }
}
