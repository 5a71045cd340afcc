/*
 * Seat reservation: a date (today at first) and the client's routes open to reservation on that
 * day with their free seats. A tapped route opens ReservDataPassagerActivity; "Minhas reservas"
 * asks for a GID and opens ListReservActivity.
 */
package br.zalmemex.orbbus.ui.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.zalmemex.orbbus.R;
import br.zalmemex.orbbus.models.ResponseRotaReserva;
import br.zalmemex.orbbus.models.RotaReserva;
import br.zalmemex.orbbus.networks.GsonRequest;
import br.zalmemex.orbbus.singletons.AppController;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * State flows through mDataReserva: the date picker changes it, loadRotas formats it for both the
 * request and the button label, and tapping a row passes it to ReservDataPassagerActivity together
 * with the route and the client id.
 */
public class ReservSeatActivity extends AppCompatActivity {

    public static final String TAG = ReservSeatActivity.class.getSimpleName();

    /**
     * Starts at the current moment, so the first list is for today; afterwards the picker changes
     * only the year, month and day.
     */
    private final Calendar mDataReserva = Calendar.getInstance();
    /**
     * Read once in onCreate from the "User" preferences; it is 0 when no client was saved.
     */
    private int mClienteId;
    private Button mData;
    private ArrayAdapter<RotaReserva> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserv_seat);
        setTitle("Reserva de assento");

        String cliente = getSharedPreferences("User", Context.MODE_PRIVATE).getString("cliente", "0");
        // A saved empty string is mapped to "0" first, because Integer.parseInt("") throws.
        mClienteId = Integer.parseInt(cliente.isEmpty() ? "0" : cliente);

        // Starts empty and is filled by loadRotas. The list keeps this adapter, so clear and
        // addAll refresh the rows in place.
        mAdapter = new ArrayAdapter<RotaReserva>(this, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<RotaReserva>()) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // text2 shows free seats against the total: 12 free of 40 gives "Lugares
                // disponíveis: 12 de 40".
                RotaReserva rota = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(rota.nome);
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        "Lugares disponíveis: " + rota.qtdDisponivel + " de " + rota.qtdLugares);
                return view;
            }
        };
        ListView list = findViewById(R.id.rotas_reserva);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ReservSeatActivity.this, ReservDataPassagerActivity.class);
                // The route and the Calendar travel as intent extras, so both must be Serializable
                // or Parcelable; Calendar is Serializable.
                intent.putExtra("rota", mAdapter.getItem(position));
                intent.putExtra("dataReserva", mDataReserva);
                intent.putExtra("clienteId", mClienteId);
                startActivity(intent);
            }
        });

        mData = findViewById(R.id.data_reserva);
        mData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(ReservSeatActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based, like Calendar's, so they are set
                        // without conversion; the time of day stays as it was.
                        mDataReserva.set(year, month, dayOfMonth);
                        // Every date choice reloads the list, even when the same date is picked
                        // again.
                        loadRotas();
                    }
                }, mDataReserva.get(Calendar.YEAR), mDataReserva.get(Calendar.MONTH),
                        mDataReserva.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        findViewById(R.id.minhas_reservas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askGid();
            }
        });

        // This first call also sets the label of the date button, which has no text before it.
        loadRotas();
    }

    private void loadRotas() {
        // Locale.US keeps the query date in ASCII digits whatever the device locale is. The same
        // day goes to the server as yyyy-MM-dd but shows on the button as dd/MM/yyyy.
        String data = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(mDataReserva.getTime());
        mData.setText("Data: " + new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(mDataReserva.getTime()));
        // When no client was stored, client id 0 is sent as is.
        String url = getString(R.string.url_reserva) + "/ObterRotas?clienteId=" + mClienteId + "&data=" + data;

        GsonRequest<ResponseRotaReserva> request = new GsonRequest<>(url,
                new Response.Listener<ResponseRotaReserva>() {
                    @Override
                    public void onResponse(ResponseRotaReserva response) {
                        // The list is cleared before the check, so an answer without routes
                        // empties the list and shows the server's mensagem instead.
                        mAdapter.clear();
                        if (response.resultado != null && response.resultado.rotas != null) {
                            mAdapter.addAll(response.resultado.rotas);
                        } else {
                            Toast.makeText(ReservSeatActivity.this, response.mensagem, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(ReservSeatActivity.this, "Erro ao carregar as rotas", Toast.LENGTH_LONG).show();
                    }
                },
                new TypeToken<ResponseRotaReserva>() {
                }.getType());
        // Tagged with TAG so onStop can cancel it while the screen is hidden.
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    private void askGid() {
        // The last GID typed is kept in the "Passeger" preferences and filled in the next time.
        final SharedPreferences prefs = getSharedPreferences("Passeger", Context.MODE_PRIVATE);
        final EditText gid = new EditText(this);
        // Only a numeric keyboard is offered; the value is still handled as text.
        gid.setInputType(InputType.TYPE_CLASS_NUMBER);
        gid.setText(prefs.getString("gid", ""));
        new AlertDialog.Builder(this)
                .setTitle("Minhas reservas")
                .setMessage("Informe o número GID")
                .setView(gid)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The GID is saved and passed on exactly as typed, even when it is empty.
                        prefs.edit().putString("gid", gid.getText().toString()).apply();
                        Intent intent = new Intent(ReservSeatActivity.this, ListReservActivity.class);
                        intent.putExtra("gid", gid.getText().toString());
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels pending route loads tagged TAG when the screen stops, so their listeners never
        // update a hidden screen.
        AppController.getInstance().cancelPendingRequests(TAG);
    }
}
