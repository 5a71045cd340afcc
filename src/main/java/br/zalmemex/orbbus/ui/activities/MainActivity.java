/*
 * Shows the route list screen. It adds the list and a retained data fragment on first creation,
 * loads routes over HTTP with the activity itself as the Volley listener, and on each resume
 * either reuses the routes held by the retained fragment or fetches them again. The options menu
 * opens filters, notifications, seat reservation and a QR scan flow. A scan must pass camera
 * permission, location permission and a GPS check before the scanner opens; its result is then
 * checked, stored locally and posted by an AsyncTask. Records not yet synced are resent in the
 * background at creation.
 */
package br.zalmemex.orbbus.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import br.zalmemex.orbbus.R;
import br.zalmemex.orbbus.database.NotificacaoRepo;
import br.zalmemex.orbbus.database.UpdateVeiculoCliRepo;
import br.zalmemex.orbbus.models.ReservaConfig;
import br.zalmemex.orbbus.models.Rota;
import br.zalmemex.orbbus.models.UpdateVeiculoCli;
import br.zalmemex.orbbus.networks.GsonRequest;
import br.zalmemex.orbbus.notificationhub.NotificationSettings;
import br.zalmemex.orbbus.singletons.AppController;
import br.zalmemex.orbbus.ui.activities.adapters.RouteAdapter;
import br.zalmemex.orbbus.ui.activities.fragments.RetainedFragment;
import br.zalmemex.orbbus.ui.activities.fragments.RouteListFragment;
import br.zalmemex.orbbus.util.GPSTracker;
import br.zalmemex.orbbus.util.Util;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.microsoft.windowsazure.messaging.NotificationHub;

import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Activity Principal, onde será listado todos os percursos.
 */
public class MainActivity extends AppCompatActivity implements Response.Listener<ArrayList<Rota>>, Response.ErrorListener {

    /**
     * Set to the most recently created activity in onCreate and returned by getInstance; the send
     * task also uses it as the Toast context.
     */
    private static MainActivity instance;
    /**
     * Tag for every Volley request this screen queues, so that onStop can cancel them all at once.
     */
    public static final String TAG = MainActivity.class.getSimpleName();
    public SharedPreferences mSharedPreferences;

    //List Filter
    private int filtroStatus = -1;
    /**
     * The defaults -1 and 0 match the fallbacks read back in onActivityResult, so a filter result
     * missing an extra resets to the same unfiltered state.
     */
    private int filtroSentido = 0;

    /**
     * Local copy of the last loaded or filtered routes; onResume re-adds it to the adapter when
     * the retained fragment already holds routes, instead of fetching again.
     */
    private List<Rota> mRotas = new ArrayList<>();
    private NotificacaoRepo mNotificacaoRepo;
    private NotificationHub mNotificationHub;

    private MenuItem menuReservaAssentos;

    private CookieManager mCookieManager;
    private Gson mGson = new Gson();


    /**
     * Both flags are reloaded from the "configuracao" preferences on every resume; mConfigVehicles
     * is also reread when a filter result arrives.
     */
    private boolean mConfigAutoRota;
    private boolean mConfigVehicles;


    /**
     * The permission request codes and the activity result codes must stay distinct, because
     * onRequestPermissionsResult and onActivityResult branch on them.
     */
    private static final int CODE_PERMISSION_CAMERA = 2;
    private static final int CODE_PERMISSION_GPS = 4;
    private static final int CODE_RESULT_CAMERA = 3;
    /**
     * Result code for ListFilterActivity; CODE_RESULT_CAMERA is the one for the QR scanner.
     */
    private static final int REQUEST_CODE = 56;

    private FloatingActionButton mFab;

    /**
     * Set in onCreate before the sync task is built, since that task's repository field is
     * initialised with it at construction.
     */
    private Context context;
    private ProgressDialog load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        context = this;

        // Created before initNotificacao, whose background thread registers the template through
        // this field.
        mNotificationHub = new NotificationHub(NotificationSettings.HubName, NotificationSettings.HubListenAccess, this);

        initNotificacao();

        // Must run before any fragment lookup, because onResume and onResponse find the list by
        // R.id.routes and the data fragment by the "data" tag.
        fragmentListDesign(savedInstanceState);

        Bundle aExtras = getIntent().getExtras();
        if (aExtras != null) {
            if (aExtras.getBoolean("notification_from")) {
                Intent aNotificacao = new Intent(this, DetalheNotificacaoActivity.class);
                // The id arrives as a long extra and is narrowed to int for
                // DetalheNotificacaoActivity, so values beyond the int range would wrap.
                aNotificacao.putExtra("_id", (int) aExtras.getLong("notification_id"));
                startActivity(aNotificacao);
            }
        }

        mFab = findViewById(R.id.floating_action_button);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(MainActivity.this, BestRouteActivity.class);
                    startActivity(intent);
                } else {
                    // Uses request code 100, which onRequestPermissionsResult does not match, so a
                    // grant here does not open BestRouteActivity; the next tap on the button does.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                }
            }
        });

        // Must be assigned before the options menu is built, because onCreateOptionsMenu reads the
        // notification count from it.
        mNotificacaoRepo = new NotificacaoRepo(MainActivity.this);

        // Resends every locally stored scan record not yet synced; each send runs on the task's
        // background thread.
        new enviarListaUpdateVeiculoClitask().execute();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // From Android 13 on, notifications need a runtime grant; the result arrives with
            // request code 1, which onRequestPermissionsResult ignores.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before any request is queued in this method, so getRotas and getConfigSeat go out
        // with the saved session cookies loaded.
        setCookieHandler();


        mFab.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fab_appear));
        mFab.setVisibility(View.VISIBLE);


        //Recupera configuração da shared
        mSharedPreferences = getSharedPreferences("configuracao",
                Context.MODE_PRIVATE);
        //Carregar automaticamente a rota
        mConfigAutoRota = mSharedPreferences.getBoolean("opc1", false);
        //Utiliza carregamento de frotas
        mConfigVehicles = mSharedPreferences.getBoolean("opc3", false);


        FragmentManager fm = getSupportFragmentManager();
        RetainedFragment dataFragment = (RetainedFragment) fm.findFragmentByTag("data");
        // Both fragments exist by now, because fragmentListDesign added them on first creation and
        // the fragment manager restores them on recreation.
        RouteListFragment listFragment = (RouteListFragment) getSupportFragmentManager().findFragmentById(R.id.routes);

        // In route mode the adapter is cleared and either refilled or left empty until a fetch
        // returns; in vehicle mode it gets only a single placeholder Rota whose name is "Carregar
        // frota".
        if (!mConfigVehicles) {
            ((RouteAdapter) listFragment.getListAdapter()).clearAll();
            // A count of zero means no response has been stored yet, so a fetch is started and
            // onResponse later fills the list.
            if (dataFragment.getRotasCount() == 0) {
                getRotas();


            } else {

                // The filter is applied again before mRotas is re-added, so the saved filter also
                // holds after returning from another screen.
                listFragment.applyFilter(filtroStatus, filtroSentido);
                ((RouteAdapter) listFragment.getListAdapter()).newAddAll(mRotas);
                ((RouteAdapter) listFragment.getListAdapter()).refreshSharedPreferences();
            }

            listFragment.setListShown(true);
        } else {
            ((RouteAdapter) listFragment.getListAdapter()).clearAll();
            Rota frotas = new Rota();
            frotas.nome = "Carregar frota";
            ((RouteAdapter) listFragment.getListAdapter()).newAdd(frotas);
        }

        //Consultar parâmetro de configuração, pra verificar se exibe ou não o botão reserva de assento
        getConfigSeat();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mFab.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fab_disappear));
        mFab.setVisibility(View.GONE);

        // getRotas and getConfigSeat both queue under TAG, so this drops their pending requests
        // while the screen is not visible.
        AppController.getInstance().cancelPendingRequests(TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchView searchView;
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // The search view is stretched to the full width only when the menu item actually has an
        // action view.
        searchView = (SearchView) searchMenuItem.getActionView();

        if (searchView != null) {
            searchView.setMaxWidth(Integer.MAX_VALUE);
        }

        MenuItem menuItemNotify = menu.findItem(R.id.action_notify);
        // The notification icon is redrawn as a bitmap with the unread count from
        // mNotificacaoRepo; a count of 0 hides the badge.
        menuItemNotify.setIcon(buildCounterDrawable(mNotificacaoRepo.newNotificacao(), R.drawable.ic_notifications_white_24dp));

        // Kept in a field so that the getConfigSeat response can show or hide the seat reservation
        // item later.
        menuReservaAssentos = menu.findItem(R.id.action_seat);

        SharedPreferences sp = getSharedPreferences("User", Context.MODE_PRIVATE);
        String embarcador = sp.getString("embarcador", "0");


        MenuItem qrCode = menu.findItem(R.id.action_qrcode);

        MenuItem inserirQrCode = menu.findItem(R.id.action_list_eventos);

        // Both QR items are shown only when the "User" preferences hold true for "utilizaQrCode";
        // they stay hidden when the key is absent.
        boolean isCliente = sp.getBoolean("utilizaQrCode", false);

        qrCode.setVisible(isCliente);
        inserirQrCode.setVisible(isCliente);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Logoff clears the token, the saved cookies and the screen configuration, then opens the
        // login screen with a "logoff" flag; finish removes this screen from the back stack.
        if (id == R.id.action_logoff) {
            SharedPreferences aSharedPreferences = getSharedPreferences("Token", Context.MODE_PRIVATE);
            aSharedPreferences.edit().clear().apply();

            SharedPreferences sharedPreferences = getSharedPreferences("CookieManager", Context.MODE_PRIVATE);
            sharedPreferences.edit().clear().apply();


            SharedPreferences filterSharedPreferences = getSharedPreferences("configuracao", Context.MODE_PRIVATE);
            filterSharedPreferences.edit().clear().apply();

            Intent aLoginActivity = new Intent(getBaseContext(), LoginActivity.class);
            aLoginActivity.putExtra("logoff", true);

            startActivity(aLoginActivity);
            finish();
            return true;
        }
        if (id == R.id.action_filter) {
            Intent aFiltrosActivity = new Intent(getBaseContext(), ListFilterActivity.class);


            aFiltrosActivity.putExtra("status", filtroStatus);
            // The current filter is passed in so that the filter screen can start from it; the
            // chosen values come back through onActivityResult under the same keys.
            aFiltrosActivity.putExtra("sentido", filtroSentido);

            startActivityForResult(aFiltrosActivity, REQUEST_CODE);
            return true;
        } else if (id == R.id.action_notify) {
            Intent aNotificacao = new Intent(this, NotificationActivity.class);
            startActivity(aNotificacao);
        } else if (id == R.id.action_seat) {
            Intent aNotificacao = new Intent(this, ReservSeatActivity.class);
            startActivity(aNotificacao);
        } else if (id == R.id.action_qrcode) {

            // Opens the scanner only after the permission and GPS chain in checkAndOpenCamera
            // passes; otherwise it stops at the first step that fails.
            checkAndOpenCamera();

        } else if (id == R.id.action_list_eventos) {

            Intent aReservaAssento = new Intent(getBaseContext(), HistoricoUpVeiculoCli.class);
            startActivity(aReservaAssento);
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Filter results count only in route mode; in vehicle mode the list holds the fleet
        // placeholder, so the result is ignored.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            mConfigVehicles = getSharedPreferences("configuracao", Context.MODE_PRIVATE).getBoolean("opc3", false);
            if (!mConfigVehicles) {
                //Recuperar status
                filtroStatus = data.getIntExtra("status", -1);
                //Recuprera sentido
                filtroSentido = data.getIntExtra("sentido", 0);


                RouteListFragment aListaFragment = (RouteListFragment) getSupportFragmentManager().findFragmentById(R.id.routes);
                aListaFragment.applyFilter(filtroStatus, filtroSentido);

                mRotas.clear();
                // After filtering, the adapter's routes are copied into mRotas, and onResume
                // re-adds them to the adapter when it runs next after this result.
                mRotas.addAll(((RouteAdapter) aListaFragment.getListAdapter()).getRoutes());
            }
        } else if (requestCode == CODE_RESULT_CAMERA && resultCode == RESULT_OK) {
            String resultado = data.getStringExtra("SCAN_RESULT");

            try {
                // The scan text is split on semicolons; for example "15;6" gives the vehicle id
                // "15" and the check value "6".
                List<String> resultList = Arrays.asList(resultado.split(";"));

                // Util.somarDigitos is applied to the parsed first field and its result compared
                // with the second field; on a mismatch only a Toast is shown and nothing is
                // stored. A scan without a semicolon or with non-numeric fields throws and reaches
                // the catch below.
                if (Util.somarDigitos(Integer.parseInt(resultList.get(0))) != Integer.parseInt(resultList.get(1))) {
                    Toast.makeText(context, "Código Inválido!", Toast.LENGTH_LONG).show();
                    return;
                }

                GPSTracker gps = new GPSTracker(context);
                // With no location available the settings alert is shown, but the record is still
                // built from whatever GPSTracker returns.
                if (!gps.canGetLocation()) gps.showSettingsAlert();

                SharedPreferences sp = getSharedPreferences("User", Context.MODE_PRIVATE);
                UpdateVeiculoCli up = new UpdateVeiculoCli();
                up.setLongitude(gps.getLongitude());
                up.setLatitude(gps.getLatitude());
                // Location speed is in metres per second, and multiplying by 3.6 gives km/h; for
                // example 10 m/s becomes 36 after rounding.
                up.setVelocidade(Math.round(gps.getLocation().getSpeed() * 3.6f));
                up.setDataEvento(new Date());
                up.setVeiculoId(Integer.valueOf(resultList.get(0)));
                up.setIdPassageiro(sp.getString("passageiro", "0"));

                // The record is stored before sending, and the row id returned here is set on it
                // so that the send task can update that same row after a successful post.
                long id = new UpdateVeiculoCliRepo(this).insert(up);

                up.setId((int) id);

                enviarUpdateVeiculoClitask task = new enviarUpdateVeiculoClitask();
                task.up = up;
                task.execute();

            } catch (Exception e) {
                // Any failure while parsing, locating or storing ends here with a generic message
                // and skips the send.
                Toast.makeText(context, "Não foi possível executar a ação!", Toast.LENGTH_LONG).show();
                return;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        View rootLayout = findViewById(R.id.routes);
        // The message stays until the user acts on it, and its action simply repeats getRotas with
        // this activity as both listeners again.
        Snackbar.make(rootLayout, "Não foi possível carregar as Rotas", Snackbar.LENGTH_INDEFINITE).setAction("Tentar novamente", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getRotas();
            }
        }).show();
    }

    @Override
    public void onResponse(ArrayList<Rota> response) {
        FragmentManager fm = getSupportFragmentManager();
        RouteListFragment listFragment = (RouteListFragment) fm.findFragmentById(R.id.routes);
        listFragment.setListShown(true);
        RetainedFragment retainedFragment = (RetainedFragment) fm.findFragmentByTag("data");

        // The full response goes to the retained fragment, so that a later onResume sees a
        // non-zero count and does not fetch again.
        retainedFragment.setRotas(response);

        mRotas.clear();
        mRotas.addAll(response);
        //Carregar automaticamente a rota

        if (mConfigAutoRota) {

            ArrayList<Rota> rotas = new ArrayList<>();
            for (int i = 0; i < response.size(); i++)
                if (response.get(i).status != Rota.ROTA_CONCLUIDA)
                    rotas.add(response.get(i));


            ((RouteAdapter) listFragment.getListAdapter()).clear();
            ((RouteAdapter) listFragment.getListAdapter()).addAll(rotas);
        } else {
            ((RouteAdapter) listFragment.getListAdapter()).clear();
            ((RouteAdapter) listFragment.getListAdapter()).addAll(response);
        }
    }

    /**
     * Renders the counter layout into a bitmap so that it can serve as a menu icon: the view is
     * measured unconstrained, laid out at its measured size, and its drawing cache is copied.
     */
    private Drawable buildCounterDrawable(int count, int backgroundImageId) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.counter_menuitem_layout, null);
        view.setBackgroundResource(backgroundImageId);
        // With count 0 the counter panel is hidden so that only the background icon shows; with
        // count 3 the text reads "3".
        if (count == 0) {
            View counterTextPanel = view.findViewById(R.id.counterValuePanel);
            counterTextPanel.setVisibility(View.GONE);
        } else {
            TextView textView = view.findViewById(R.id.count);
            textView.setText("" + count);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Without a layout the view has zero size and the drawing cache would be empty.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The cache is copied before the cache is turned off, since turning it off releases it.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return new BitmapDrawable(getResources(), bitmap);
    }

    public static MainActivity getInstance() {
        return instance;
    }

    private void initNotificacao() {
        SharedPreferences aSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The push token is read from the default preferences; when it is missing an empty string
        // is passed to the registration.
        final String token = aSharedPreferences.getString("token", "");

        final String templateBodyAPNS = "{\"message\":{\"android\":{\"data\":{\"message\":\"{$(messageParam)}\"}}}}";

        // Tags are built from the "User" preferences; an embarcador value of "7" gives
        // "orbbuspassageiro:Embarcador:7", and a missing value leaves the part after the last
        // colon empty.
        final String tagEmbarcador = String.format("orbbuspassageiro:Embarcador:%s", getSharedPreferences("User", Context.MODE_PRIVATE).getString("embarcador", ""));
        final String tagCliente = String.format("orbbuspassageiro:Cliente:%s", getSharedPreferences("User", Context.MODE_PRIVATE).getString("cliente", ""));
        // The registration is a network call and runs off the main thread; a failure is only
        // printed, so the screen works on without push registration.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.this.mNotificationHub.registerTemplate(token, "orbbustemplate", templateBodyAPNS, tagEmbarcador, tagCliente);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }).start();
    }


    private void getConfigSeat() {

        // The client id comes from the "User" preferences and is appended as a query parameter; it
        // is empty when no client is stored.
        final String url = "https://www.bus-app.example/api/Reserva/ObterConfiguracao?clienteId=" + getSharedPreferences("User", Context.MODE_PRIVATE).getString("cliente", "");

        GsonRequest<ReservaConfig> reservaConfigRequest = new GsonRequest<ReservaConfig>(
                url,
                new Response.Listener<ReservaConfig>() {
                    @Override
                    public void onResponse(ReservaConfig response) {
                        // Boolean.parseBoolean yields true only for "true" in any letter case, so
                        // any other value, null included, hides the seat reservation item.
                        menuReservaAssentos.setVisible(Boolean.parseBoolean(response.resultado));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getBaseContext(), "Erro ao carregar as configurações", Toast.LENGTH_LONG).show();
                    }
                },
                new TypeToken<ReservaConfig>() {
                }.getType()) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }

        };

        // The first argument is the initial timeout in milliseconds, combined with Volley's
        // default retry count and backoff multiplier.
        reservaConfigRequest.setRetryPolicy(new DefaultRetryPolicy(
                122577,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );

        AppController.getInstance().addToRequestQueue(reservaConfigRequest, TAG);

    }

    public void getRotas() {
        Resources aResource = getResources();
        String aUrl = aResource.getString(R.string.url_api);
        // The routes URL is built by formatting the url_api_routes string resource with the base
        // url_api value.
        aUrl = aResource.getString(R.string.url_api_routes, aUrl);

        // The activity itself is the success and error listener, so the results arrive in
        // onResponse and onErrorResponse.
        GsonRequest<ArrayList<Rota>> aRotasRequest = new GsonRequest<ArrayList<Rota>>(aUrl, MainActivity.this, MainActivity.this, new TypeToken<ArrayList<Rota>>() {
        }.getType()) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };

        aRotasRequest.setRetryPolicy(new DefaultRetryPolicy(122577, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(aRotasRequest, TAG);
    }

    private void getAccess() {
        getResources().getString(R.string.url_api);
    }


    public void fragmentListDesign(Bundle savedInstanceState) {
        // Fragments are added only on a fresh start, because on recreation the fragment manager
        // restores the ones already added and adding again would duplicate them.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.routes, new RouteListFragment())
                    .add(new RetainedFragment(), "data")
                    .commit();
        }
    }

    public void setCookieHandler() {

        try {


            // Cria o gerenciador de cookies se o mesmo não existir
            if (CookieHandler.getDefault() == null) {
                mCookieManager = new CookieManager();
                CookieHandler.setDefault(mCookieManager);
            } else mCookieManager = (CookieManager) CookieHandler.getDefault();


            SharedPreferences sharedPreferences = getSharedPreferences("CookieManager", Context.MODE_PRIVATE);
            // Cookies are stored as a JSON list of HttpCookie under "cookie"; an empty value, as
            // after logoff, restores nothing.
            String cookieList = sharedPreferences.getString("cookie", "");

            if (!cookieList.isEmpty()) {
                Type collectionType = new TypeToken<List<HttpCookie>>() {
                }.getType();
                List<HttpCookie> cookies = mGson.fromJson(cookieList, collectionType);

                for (HttpCookie cookie : cookies) {
                    // Each cookie is added under a URI built from its own domain; one malformed
                    // domain throws and stops the loop, and the exception is only printed.
                    mCookieManager.getCookieStore().add(URI.create(cookie.getDomain()), cookie);
                }

            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    private void checkPermissionCamera() {

        // Requests the camera permission when it is missing; the outcome arrives in
        // onRequestPermissionsResult with CODE_PERMISSION_CAMERA.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CAMERA)) {
                Toast.makeText(MainActivity.this, "Não há permissão para utilizar a camera!", Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, CODE_PERMISSION_CAMERA);
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, CODE_PERMISSION_CAMERA);
            }
        }

    }

    public void checkPermissionGPS() {
        // Same pattern for fine location, answered with CODE_PERMISSION_GPS.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(this, "Não há permissão para utilizar a localizacao!", Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CODE_PERMISSION_GPS);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CODE_PERMISSION_GPS);
            }
        }
    }

    /**
     * Checks only the GPS provider; when it is off the settings alert is shown and false is
     * returned so that the caller stops.
     */
    public boolean isGPSAtivo() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!statusOfGPS) {
            showSettingsAlert();
            return false;
        }
        return true;
    }


    //Função para criar alerta de configurações do GPS
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Configuração do GPS");
        alertDialog.setMessage("GPS não está habilitado. Você deseja ir em configurações?");
        alertDialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Sends the user to the system location settings; nothing here checks the provider
                // again after they return.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * Each step returns early while its permission is missing; a grant comes back through
     * onRequestPermissionsResult, which calls this method again, so the chain continues with
     * camera, then location, then GPS, then the scanner.
     */
    private void checkAndOpenCamera() {
        checkPermissionCamera();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;

        checkPermissionGPS();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        if (!isGPSAtivo()) return;

        openCamera();
    }

    private void openCamera() {
        // The scanner intent is limited to this app's own package, so only an activity inside the
        // app that handles this action can answer it.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        intent.setPackage(getPackageName());
        startActivityForResult(intent, CODE_RESULT_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when a request is interrupted, is ignored.
        if (grantResults.length == 0) return;
        // Both grants call the same chain again, which now passes the granted step and moves on to
        // the next check.
        if (requestCode == CODE_PERMISSION_CAMERA && grantResults[0] != PackageManager.PERMISSION_DENIED) {
            checkAndOpenCamera();
        } else if (requestCode == CODE_PERMISSION_GPS && grantResults[0] != PackageManager.PERMISSION_DENIED) {
            checkAndOpenCamera();
        }
    }


    /**
     * Posts one scan record; up must be set before execute, and the dialog blocks input until the
     * post finishes.
     */
    public class enviarUpdateVeiculoClitask extends AsyncTask<Void, Void, Integer> {

        UpdateVeiculoCli up;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            MainActivity.this.load = new ProgressDialog(context);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it on success or
            // failure.
            MainActivity.this.load.setCancelable(false);
            load.setMessage("Enviando, Por Favor Aguarde...");
            load.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Util.setJSONFromAPI returns the HTTP status, and only 200 counts as sent.
            return Util.setJSONFromAPI("https://www.bus-app.example/api/Vehicle/UpdateVehicle", up.toJson());
        }

        @Override
        protected void onPostExecute(Integer status) {

            // On 200 the record's sinc flag is set and saved to its stored row; otherwise the row
            // stays as stored, for the resend task to pick up.
            if (status == 200) {
                MainActivity.this.load.dismiss();
                UpdateVeiculoCliRepo repo = new UpdateVeiculoCliRepo(context);
                up.setSinc(true);
                repo.update(up);
                Toast.makeText(instance, "Registro enviado com sucesso!", Toast.LENGTH_LONG).show();
            } else {
                MainActivity.this.load.dismiss();
                Toast.makeText(instance, "Falha ao enviar o registro!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Resends every stored record that the repository reports as not synced; it is started once
     * from onCreate.
     */
    public class enviarListaUpdateVeiculoClitask extends AsyncTask<Void, Void, Integer> {

        /**
         * Built on the main thread when the task is created, using the context that onCreate set
         * just before.
         */
        UpdateVeiculoCliRepo repo = new UpdateVeiculoCliRepo(context);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            List<UpdateVeiculoCli> selected = repo.selectNaoSinc();

            if (selected.size() > 0) {
                for (UpdateVeiculoCli up : selected) {
                    Integer status = Util.setJSONFromAPI("https://www.bus-app.example/api/Vehicle/UpdateVehicle", up.toJson());

                    // Only records posted with status 200 are marked synced; the others stay for
                    // the next run, and the loop goes on through the rest.
                    if (status == 200) {
                        up.setSinc(true);
                        repo.update(up);
                    }
                }
            }


            // The return value is always 0, and onPostExecute ignores it.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer status) {
        }
    }


}
