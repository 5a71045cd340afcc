/*
 * Shows the upcoming reservations of the route group whose id arrives in the "gid" intent extra.
 * onCreate starts the network request first and only then builds the list, adapter and
 * pull-to-refresh layout; the response callbacks use the adapter and swipe layout, so they depend
 * on setListAdapter having already run. Pulling down reissues the same request. Each response is
 * flattened from routes into reservations, keeping only those whose date parses and is not earlier
 * than now, each tagged with its route name.
 */
package br.zalmemex.orbbus.ui.activities;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.zalmemex.orbbus.R;
import br.zalmemex.orbbus.models.Reserva;
import br.zalmemex.orbbus.models.ResponseRotaListReserva;
import br.zalmemex.orbbus.networks.GsonRequest;
import br.zalmemex.orbbus.singletons.AppController;
import br.zalmemex.orbbus.ui.activities.adapters.ReservasAdapter;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ListReservActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayoutManager mLayoutManager;
    private List<Reserva> listReservas;
    private ReservasAdapter adapter;
    private Context context;
    private String gid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_reserv);


        ActionBar ab = getSupportActionBar();
        this.context = this;

        /*Inicializações*/
        listReservas = new ArrayList<>();
        recyclerView = findViewById(R.id.act_list_reserv_rcv);

        // If the extra is absent this stays null, and the URL formatting below then renders it as
        // the text "null".
        gid = getIntent().getStringExtra("gid");

        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        // Volley delivers the response asynchronously on the main thread, after onCreate has
        // returned, so the adapter and swipeLayout created by setListAdapter exist by the time the
        // callbacks use them.
        getReservas();
        setListAdapter();
    }


    private void getReservas() {

        Resources res = this.getResources();
        // The format resource receives the base reservation URL as its first argument and the
        // group id as its second.
        String url = res.getString(R.string.url_api_list_reserva_re, res.getString(R.string.url_reserva), gid);

        GsonRequest<ResponseRotaListReserva> myReq = new GsonRequest<ResponseRotaListReserva>(
                url,
                new Response.Listener<ResponseRotaListReserva>() {

                    @Override
                    public void onResponse(ResponseRotaListReserva response) {
                        List<Reserva> reservas = new ArrayList<>();

                        // A null result is handled as a failure: the spinner stops, an empty list
                        // goes to the adapter and the server's message is shown.
                        if (response.resultado != null){


                            for (int i= 0; i < response.resultado.size(); i++){
                                // Routes without reservations are skipped, not treated as errors.
                                if (response.resultado.get(i).reservas == null)
                                    continue;

                                for (Reserva reserva : response.resultado.get(i).reservas){

                                    try {
                                        // The pattern has no zone, so the text is read in the
                                        // device's default time zone; parse(String) ignores
                                        // trailing text after the seconds, while text missing the
                                        // seconds fails to parse.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        Calendar c1 = Calendar.getInstance();
                                        Calendar c2 = Calendar.getInstance();

                                        c2.setTime(sdf.parse(reserva.dataReserva));

                                        long millis1 = c1.getTime().getTime();
                                        long millis2 = c2.getTime().getTime();

                                        // Skip reservations that are already in the past
                                        if (millis1 > millis2)
                                            continue;

                                    } catch (Exception e){
                                        // Any failure, including a ParseException or a null date
                                        // string, silently drops that single reservation instead
                                        // of aborting the whole list.
                                        continue;
                                    }

                                    // Tagging happens after filtering, so only kept reservations
                                    // get their route name.
                                    reserva.nomeRota = response.resultado.get(i).nome;
                                    reservas.add(reserva);
                                }
                            }

                            adapter.addAll(reservas);
                            swipeLayout.setRefreshing(false);

                        } else {

                            swipeLayout.setRefreshing(false);
                            adapter.addAll(new ArrayList<Reserva>());

                            Toast.makeText(context, response.mensagem, Toast.LENGTH_LONG).show();

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Guarded because this can run before the swipe layout is assigned.
                        if (swipeLayout != null)
                            swipeLayout.setRefreshing(false);
                        Toast.makeText(getBaseContext(), "Erro ao carregar a lista de reservas", Toast.LENGTH_LONG).show();
                    }
                }, new TypeToken<ResponseRotaListReserva>() {
        }.getType()
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Delegates unchanged, so no extra headers are added.
                return super.getHeaders();
            }
        };

        // The first argument is the initial timeout in milliseconds; one retry with the default
        // backoff means the request is sent at most twice.
        myReq.setRetryPolicy(new DefaultRetryPolicy(122577,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(myReq, "TAG");

    }


    public void setListAdapter() {

        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // The refresh listener reuses getReservas, so each pull issues a new request.
        swipeLayout = findViewById(R.id.swipe_to_refresh_reservas);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getReservas();
            }
        });

        swipeLayout.setColorSchemeResources(R.color.aquamarine);
        // The adapter starts with the empty listReservas; data only arrives through addAll in the
        // response callback.
        adapter = new ReservasAdapter(context, this, listReservas);
        recyclerView.setAdapter(adapter);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The action bar's up arrow closes this screen; the event is still passed to the
        // superclass.
        if (menuItem.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(menuItem);
    }
}
