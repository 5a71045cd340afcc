/*
 * Collects requester and passenger data for a route reservation and sends it to the server.
 * onCreate reads the route, reservation date and client id from the intent and pre-fills the name
 * and GID from saved preferences. confirmationClick validates the fields and builds a ReservaEnv
 * dated yyyy-MM-dd. loadRota then fetches the route, appends the first stop's scheduled time to
 * that date, and only then does sendReserve POST the JSON. Leaving with data typed in asks for
 * confirmation first.
 */
package br.zalmemex.orbbus.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.zalmemex.orbbus.R;
import br.zalmemex.orbbus.models.ReservaEnv;
import br.zalmemex.orbbus.models.ResponseReservaEnv;
import br.zalmemex.orbbus.models.Rota;
import br.zalmemex.orbbus.models.RotaParada;
import br.zalmemex.orbbus.models.RotaReserva;
import br.zalmemex.orbbus.networks.GsonRequest;
import br.zalmemex.orbbus.singletons.AppController;
import br.zalmemex.orbbus.util.Mask;
import br.zalmemex.orbbus.util.Util;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

/***
 Tela para preenchimento dos dados do passageiro que está realizando a reserva
 ***/

public class ReservDataPassagerActivity extends AppCompatActivity {


    private Context context;

    /**
     * Only the date part of this Calendar is used, formatted in confirmationClick.
     */
    private Calendar dtReserva;//data da reserva
    /**
     * Filled by the route response in loadRota.
     */
    private Rota rota;//dados da rota
    private Integer clienteId;
    private RotaReserva rotaReserva;
    private ProgressDialog load;

    private TextInputLayout mIlName, mIlGID, mIlNamePasseger, mIlCpf;
    private Switch mSwPasseger;
    private TextWatcher cpfMask;
    private boolean isInsertedData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserv_data_passager);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        context = this;
        rotaReserva = (RotaReserva)getIntent().getSerializableExtra("rota");
        dtReserva = (Calendar)getIntent().getSerializableExtra("dataReserva");
        // Defaults to 0 when the intent carries no "clienteId".
        clienteId = getIntent().getIntExtra("clienteId",0);

        mIlName = findViewById(R.id.ilyour_name);
        mIlGID = findViewById(R.id.ilnumber_gid);
        mIlNamePasseger = findViewById(R.id.ilname_passeger);
        mIlCpf = findViewById(R.id.ilcpf_passenger);
        // The watcher returned for the CPF pattern is kept and attached to the CPF field, so every
        // edit to that field passes through it.
        cpfMask = Mask.insert("###.###.###-##", mIlCpf.getEditText());
        mIlCpf.getEditText().addTextChangedListener(cpfMask);


        mSwPasseger = findViewById(R.id.swpassegerdontrequester);
        // The passenger fields start in the switch's current state, and the click listener below
        // keeps them in step whenever it is toggled.
        mIlNamePasseger.setEnabled(mSwPasseger.isChecked());
        mIlCpf.setEnabled(mSwPasseger.isChecked());
        mSwPasseger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIlNamePasseger.setEnabled(mSwPasseger.isChecked());
                mIlCpf.setEnabled(mSwPasseger.isChecked());
            }
        });


        isInsertedData = false;


        // Name and GID are pre-filled from the "Passeger" preferences, and become empty strings
        // when nothing is saved.
        SharedPreferences prefs = getSharedPreferences("Passeger", Context.MODE_PRIVATE);
        mIlName.getEditText().setText(prefs.getString("name",""));
        mIlGID.getEditText().setText(prefs.getString("gid", ""));



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home){
           goBack();
        }

        return super.onOptionsItemSelected(item);
    }


    public void goBackClick(View v){
        goBack();
    }
    public void goBack(){


        // Closes silently only when nothing is typed. Passenger fields count only while the switch
        // is on, so a filled passenger name with the switch off still closes at once. Pre-filled
        // saved values also count as typed data and bring up the dialog.
        if(mIlName.getEditText().getText().toString().equals("")
                && mIlGID.getEditText().getText().toString().equals("")
                && (!mSwPasseger.isChecked() || mIlNamePasseger.getEditText().getText().toString().equals(""))
                && (!mSwPasseger.isChecked() || mIlCpf.getEditText().getText().toString().equals(""))){
            finish();
        }else{

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Atenção!");
            dialog.setMessage("Os dados inseridos serão apagados\n"
                    + " Deseja continuar?");
            // Only "SIM" closes the screen; "NÃO" just dismisses the dialog.
            dialog.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    finish();
                }
            });
            dialog.setNegativeButton("NÃO", null);
            dialog.show();
        }
    }

    /***
     * *Enviar a reserva ao servidor
     */
  private void sendReserve(String json){

        // The dialog cannot be cancelled by the user, so both the success and the error callbacks
        // must dismiss it.
        load = new ProgressDialog(context);
        load.setCancelable(false);
        load.setMessage("Enviando, Por Favor Aguarde...");
        load.show();

        Resources res = getResources();

        // The endpoint comes from a format resource, with url_reserva inserted as its argument.
        String url = res.getString(R.string.url_api_send_reserva, res.getString(R.string.url_reserva));

        GsonRequest<ResponseReservaEnv> requestSendReserv = new GsonRequest<ResponseReservaEnv>(Request.Method.POST, url, json, new Response.Listener<ResponseReservaEnv>() {
            @Override
            public void onResponse(ResponseReservaEnv response) {
                load.dismiss();
                // Code 200 shows the server message and closes the screen. Any other code shows
                // the message but stays open, so the user can try again.
                if(response.codigo==200) {

                    Toast.makeText(getBaseContext(), response.mensagem, Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    Toast.makeText(getBaseContext(), response.mensagem, Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                load.dismiss();
                Toast.makeText(getBaseContext(), "Erro ao enviar a reserva", Toast.LENGTH_LONG).show();
            }
        }, new TypeToken<ResponseReservaEnv>() {
        }.getType()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns the parent's headers unchanged.
                return super.getHeaders();
            }
        };
        // The timeout is 122577 ms, with Volley's default retry count and backoff multiplier.
        requestSendReserv.setRetryPolicy(new DefaultRetryPolicy(122577, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued under the tag "TAG", the same tag loadRota uses.
        AppController.getInstance().addToRequestQueue(requestSendReserv, "TAG");
    }

    /***
     para carregar a hora do primeiro ponto da rota
     */
    private void loadRota(final ReservaEnv env){

        Resources res = getResources();

        // The route URL is built from the API base and rotaReserva.idRota.
        String url = res.getString(R.string.url_api_route_id, res.getString(R.string.url_api), this.rotaReserva.idRota);

        AppController app = AppController.getInstance();

        GsonRequest<Rota> request = new GsonRequest<>(url, new Response.Listener<Rota>() {
            @Override
            public void onResponse(Rota response) {

                rota = response;
                if (rota != null) {

                    // The reservation is sent only when the first stop exists and is named
                    // "Início". Otherwise the response is dropped with no message and no request.
                    // For example, horaProgramada "07:30" turns the yyyy-MM-dd date into
                    // yyyy-MM-ddT07:30:00.
                    RotaParada rotaParadaInit = rota.paradas.get(0);
                    if (rotaParadaInit != null && rotaParadaInit.nome.equals("Início")) {

                        env.DataReserva = env.DataReserva+"T"+rotaParadaInit.horaProgramada+":00";

                        sendReserve(env.ToJson());
                    }
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, "Erro ao enviar reserva", Toast.LENGTH_LONG).show();
            }
        }, new TypeToken<Rota>() {}.getType());

        // This policy always reports a 10000 ms timeout and does not retry: the first error reaches
        // the error listener.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 10000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        app.addToRequestQueue(request, "TAG");
    }

    /**
     * Checks run in a fixed order: name, GID, then passenger name and CPF only while the switch is
     * on. The first empty field shows a dialog, takes focus and stops the method. After that the
     * request object is built.
     */
    public void confirmationClick(View view) {

        if(mIlName.getEditText().getText().toString().equals("")) {
            Util.simpleDialog(this, "Atenção", "O campo Nome é de preenchimento obrigatório!");
            mIlName.requestFocus();
            return;
        }

        if(mIlGID.getEditText().getText().toString().equals("")) {
            Util.simpleDialog(this, "Atenção", "O campo Número GID é de preenchimento obrigatório!");
            mIlGID.requestFocus();
            return;
        }
        if(mSwPasseger.isChecked() && mIlNamePasseger.getEditText().getText().toString().equals("")) {
            Util.simpleDialog(this, "Atenção", "O campo Nome do Passageiro é de preenchimento obrigatório!");
            mIlNamePasseger.requestFocus();
            return;
        }
        if(mSwPasseger.isChecked() && mIlCpf.getEditText().getText().toString().equals("")) {
            Util.simpleDialog(this, "Atenção", "O campo CPF é de preenchimento obrigatório!");
            mIlCpf.requestFocus();
            return;
        }

        final ReservaEnv env = new ReservaEnv();
        env.RotaId = this.rotaReserva.idRota;
        env.ClienteId = clienteId;
        env.RE = mIlGID.getEditText().getText().toString();
        String name = mIlName.getEditText().getText().toString();
        String namePass = mIlNamePasseger.getEditText().getText().toString();

        env.NomeSolicitante = name;

        // With the switch off, NomePassageiro and CpfPassageiro are left unset, so only the
        // requester's data is sent.
        if(mSwPasseger.isChecked()){
            env.NomePassageiro = !namePass.equals("") ? namePass : name;
            env.CpfPassageiro = mIlCpf.getEditText().getText().toString();
        }

        // Only the date is formatted here, because the time is not known until loadRota reads the
        // route's first stop.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        env.DataReserva = fmt.format(dtReserva.getTime());

        // Nothing is sent yet; sending happens inside the route response callback.
        loadRota(env);
    }
}
