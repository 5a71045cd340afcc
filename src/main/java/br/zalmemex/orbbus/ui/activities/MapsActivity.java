/*
 * Shows one route on a Google Map with live vehicle positions, in one of three modes picked by the
 * opc3 setting and the route's flagIntersites: a single service-order vehicle, the vehicles of an
 * intersite route, or every vehicle with a service order. Route geometry and stops come from a
 * REST call, cached in a retained fragment, and RouteLoader draws them. First vehicle positions
 * come from one-off Volley requests, and later ones arrive as UpdateVehicle messages over a
 * SignalR hub. The connectivity callbacks first build that hub and rebuild it when the network
 * returns; onResume restarts it and onStop stops it. Hub, network and worker-thread callbacks post
 * their map and view work through mHandler, which runs it on the main thread.
 */
package br.zalmemex.orbbus.ui.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import br.zalmemex.orbbus.R;
import br.zalmemex.orbbus.models.Estimativa;
import br.zalmemex.orbbus.models.OrbbusToken;
import br.zalmemex.orbbus.models.OrdemServico;
import br.zalmemex.orbbus.models.Rota;
import br.zalmemex.orbbus.models.RotaParada;
import br.zalmemex.orbbus.models.TrajetoPonto;
import br.zalmemex.orbbus.models.Veiculo;
import br.zalmemex.orbbus.models.VeiculoUpdate;
import br.zalmemex.orbbus.networks.GsonRequest;
import br.zalmemex.orbbus.singletons.AppController;
import br.zalmemex.orbbus.ui.activities.fragments.RetainedFragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;

import io.reactivex.Single;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements OnMapReadyCallback so setUpMapIfNeeded can pass itself to getMapAsync. Implements
 * OnMarkerClickListener so a marker tap on a non-intersite route records the tapped marker for the
 * estimate request; with opc3 on, onMapReady replaces this listener with one that draws the tapped
 * vehicle's route.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    public static final String TAG = MapsActivity.class.getSimpleName();
    /**
     * Both location permissions are requested together, but onRequestPermissionsResult only looks
     * at the grant for the first entry.
     */
    private static final String[] PERMISSION_LOCATION = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    /**
     * onRequestPermissionsResult matches on this code; any other request code goes to the
     * superclass.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Both provider flags are read once in onCreate. The location button checks only these stored
     * values before it centres on the device or redraws the route.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;
    /**
     * Comes from the "flagCalibrada" intent extra. When true, stop markers get their scheduled
     * time as a snippet, loadEstimate may send its request, and estimate snackbars offer a reload
     * action instead of a plain dismiss.
     */
    boolean rotaFlagCalibrada = false;
    private GoogleMap mMap;
    private Marker mVehicleMarker;
    private VehicleUpdateTask mUpdateTask;
    private Marker mStartMarker;
    private Marker mEndMarker;
    private Marker mStopMarker;
    private Polyline mPlannedRoute;
    private RetainedFragment dataFragment;
    private Rota mRota;
    private OrdemServico mOrdemServico;
    private boolean mUpdateLayoutIsVisible = false;
    /**
     * Set to false when the activity is recreated from saved state, so showAlert shows no snackbar
     * or dialog a second time after a configuration change.
     */
    private boolean mShowAlert = true;
    /**
     * Set once the service-order response has started the vehicle fetch, so a later response in
     * the same session does not start another. onStop clears it so the response that follows the
     * next resume fetches again.
     */
    private boolean mIsTaskExecuting = false;
    /**
     * Main-thread code writes this flag, in onDestroy, and the LastUpdateTimeThread loop reads it.
     * Being volatile, the write is seen by the loop, which then ends within about one second.
     */
    private volatile boolean mLastUpdateTimeIsUpdate = false;
    private LastUpdateTimeThread mLastUpdateTimeThread;
    private Handler mHandler = new Handler();
    private TextView mTextViewLastUpdate;
    private Snackbar mSnackEstimate;
    /**
     * Latest server timestamp for the followed vehicle, taken from getA or getAtualizadoEm.
     * LastUpdateTimeThread formats it for the label and getDelayMinutes measures its age. While it
     * is null or empty the thread never shows the label.
     */
    private String mLastUpdateText;
    /**
     * Maps a stop marker's id to its stop. RouteLoader fills it, the info window adapter reads it
     * for the popup text, and loadEstimate reads it for the scheduled time.
     */
    private HashMap<String, RotaParada> mStops = new HashMap<>();
    /**
     * Keyed by the digits of a vehicle marker's id and holding the latest update for that marker.
     * The opc3 marker-click listener reads it to draw that vehicle's route and stops.
     */
    private SparseArray<VeiculoUpdate> mMarkerStops = new SparseArray<>();
    /**
     * Stop markers now on the map. Each route redraw, opc3 vehicle tap or opc3 map tap removes
     * them from the map before this list is cleared or refilled.
     */
    private ArrayList<Marker> mStopsMarker = new ArrayList<>();
    /**
     * One marker per getI value in the multi-vehicle modes. An intersite update for an id with no
     * entry here is ignored.
     */
    private SparseArray<Marker> mVehcilesMarker = new SparseArray<>();
    private SharedPreferences mSharedPreferences;
    /**
     * True until the first batch of non-intersite vehicles has fitted the camera to them, so later
     * batches move markers without moving the camera.
     */
    private boolean isShowMarkers = true;
    /**
     * Makes the green bus icon get applied once per activity, by whichever single-vehicle update
     * path reaches that code first.
     */
    private boolean isIconVehicleChange;
    private boolean isPause = false;
    private View mDisconnected;
    private HubConnection mHubConnection;
    /**
     * Gate for the hub's reconnect logic in onClosed. onResume sets it, while onStop and route
     * completion clear it so a deliberate stop is not followed by a reconnect.
     */
    private boolean isUpdateVehicle = true;
    /**
     * Connectivity state as last reported by the network callback or broadcast receiver. A closed
     * hub is rebuilt or restarted only while this is true.
     */
    private boolean isNetWork;
    private LocationManager mLocationManager;
    private ImageButton mBTNLocation;
    private ImageButton mBTNDirections;
    private boolean isShowInfo = false;
    private CookieManager mCookieManager;
    private boolean mIsStopping;
    /**
     * 38×38 circle built in onMapReady and used as the stop icon on intersite routes. It is set
     * before mMap, so RouteLoader, which draws only when mMap is set, always finds it ready.
     */
    private Bitmap mCircleIcon;
    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * Used only below API 24. CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers
     * the current state at once, and on those versions that first delivery is what builds the
     * first hub. A connected network drops any old hub and builds a new one; no network, or a
     * disconnected one, shows the banner.
     */
    private BroadcastReceiver mInternetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && !action.isEmpty() && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                final NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
                if (netInfo != null) {
                    if (netInfo.isConnected()) {
                        if (mHubConnection != null) {
                            mHubConnection.stop();
                        }
                        mHubConnection = null;
                        isNetWork = true;

                        // Mode choice for the new hub: with opc3 on, or on an intersite route, the
                        // all-vehicles hub is used; otherwise the single-vehicle hub follows the
                        // service-order vehicle.
                        if (!mSharedPreferences.getBoolean("opc3", false)) {
                            if (!mRota.flagIntersites) {
                                initHubVehicleConnection();
                            } else {
                                initHubVehiclesConnection();
                            }
                        } else {
                            initHubVehiclesConnection();
                        }

                    } else {
                        isNetWork = false;
                        // The banner is a view, so the change is posted through mHandler to the
                        // main thread.
                        mHandler.post(() -> showDisconnected(true));
                    }
                } else {
                    isNetWork = false;
                    mHandler.post(() -> showDisconnected(true));
                }
            }
        }
    };
    /**
     * Shared Gson used for the stored token, the hub payload round trip in updateVehicle and the
     * saved cookie list.
     */
    private Gson mGson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Location manager used below to read, once, whether the GPS and network providers are
        // enabled.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        mBTNLocation = findViewById(R.id.buttonLocation);
        mBTNDirections = findViewById(R.id.buttonEstimate);

        mSharedPreferences = getSharedPreferences("configuracao",
                MODE_PRIVATE);

        // getting GPS status
        try {
            gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            //do nothing...
        }

        // getting network status
        try {
            network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            //do nothing...
        }

        mBTNLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's alpha stores its state. At 0.6 a click moves it to 0.8 with a gray
                // background and centres the camera on the device. At any other value it goes back
                // to 0.6 with a white background and reloads the route, which fits the camera to
                // the route again. The exact float comparison holds because the same 0.6f literal
                // is written back.
                if (mBTNLocation.getAlpha() == 0.6f) {
                    mBTNLocation.setAlpha(0.8f);
                    int rsColor = getResources().getColor(android.R.color.darker_gray);
                    mBTNLocation.setBackgroundColor(rsColor);
                    if (!gps_enabled && !network_enabled) {
                        // notify user
                        AlertDialog.Builder dialog = new AlertDialog.Builder(MapsActivity.this);
                        dialog.setTitle("Localização");
                        dialog.setMessage("Por favor habilitar sua localização");
                        dialog.setPositiveButton("Ok", null);
                        dialog.create();
                        dialog.show();
                    } else {
                        myLocation();
                    }

                } else {

                    mBTNLocation.setAlpha(0.6f);
                    int rsColor = getResources().getColor(android.R.color.white);
                    mBTNLocation.setBackgroundColor(rsColor);

                    if (!gps_enabled && !network_enabled) {
                        // notify user
                        AlertDialog.Builder dialog = new AlertDialog.Builder(MapsActivity.this);
                        dialog.setTitle("Localização");
                        dialog.setMessage("Por favor habilitar sua localização");
                        dialog.setPositiveButton("Ok", null);
                        dialog.create();
                        dialog.show();
                    } else {
                        // With the route already cached in the retained fragment, loadRota only
                        // runs RouteLoader again, which redraws the stops and animates the camera
                        // back onto the route.
                        loadRota();
                    }
                }

            }
        });
        mBTNDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first, because loadEstimate sends a network request built
                // from the last tapped stop and the current vehicle position.
                new AlertDialog.Builder(MapsActivity.this).setMessage("Deseja carregar estimativa ?")
                        .setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadEstimate();
                            }
                        }).setNegativeButton("NÃO", null).show();
            }
        });

        mDisconnected = findViewById(R.id.disconnected);
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is found by the "data" tag after a recreation, so the downloaded Rota and
        // the last vehicle position and rotation survive. A new one is added only on the first
        // creation.
        dataFragment = (RetainedFragment) fm.findFragmentByTag("data");

        if (dataFragment == null) {
            dataFragment = new RetainedFragment();
            fm.beginTransaction().add(dataFragment, "data").commit();
        }

        mIsStopping = false;
        // The "rota" extra is required, because mRota is used throughout this class without a null
        // check.
        mRota = (Rota) getIntent().getSerializableExtra("rota");
        rotaFlagCalibrada = getIntent().getBooleanExtra("flagCalibrada", false);
        // GONE removes the button on intersite routes, while INVISIBLE keeps its space in the
        // layout.
        mBTNLocation.setVisibility(mRota.flagIntersites ? View.GONE : View.INVISIBLE);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(mRota.nome);
            ab.setDisplayHomeAsUpEnabled(true);  // Habilita botão "up"
        }

        if (savedInstanceState != null) {
            // A non-null bundle means recreation, so the route-state alerts shown the first time
            // are not shown again.
            mShowAlert = false;
        }

        mTextViewLastUpdate = findViewById(R.id.lastUpdate);

        // Only in single-vehicle mode: the last-update label reacts to taps, and the thread that
        // refreshes it every second is started.
        if (!mSharedPreferences.getBoolean("opc3", false) && !mRota.flagIntersites) {
            findViewById(R.id.update_time_layout).setOnClickListener(view -> {
                int time = (int) getDelayMinutes();
                // Exactly one minute of delay is the mild case; 2 or more is the severe case, and
                // 0 or negative counts as no delay.
                if (time == 1) {
                    Toast.makeText(this, "As informações do rastreador estão com atraso de 1 minuto", Toast.LENGTH_LONG).show();
                } else if (time >= 2) {
                    Toast.makeText(this, "As informações do rastreador estão com atraso de 2 minutos ou mais", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Informações sem atraso", Toast.LENGTH_SHORT).show();
                }
            });

            mLastUpdateTimeThread = new LastUpdateTimeThread();
            mLastUpdateTimeThread.start();
        }

        // The all-vehicles and intersite modes load every vehicle's position once here; later
        // positions come from the hub. Only opc3 shows the spinner, which the task's
        // onProgressUpdate hides.
        if (mSharedPreferences.getBoolean("opc3", false) || mRota.flagIntersites) {
            if (mSharedPreferences.getBoolean("opc3", false)) {
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            }
            new GetAllVehiclesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Registering the connectivity listener also leads to the first hub connection, since both
        // the default network callback and the sticky broadcast report the current network
        // straight away.
        initConnectivityManager();

        // Logs, then hands the error on to the handler set before, which ends the app as usual.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            Log.d("%s", "ERROR GLOBAL EXCEPTION");
            if (previousHandler != null) previousHandler.uncaughtException(thread, ex);
        });
    }

    private void initConnectivityManager() {
        // Without a ConnectivityManager no listener is registered, and then no hub is ever built.
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager == null) return;

        // Above API 23 the default network callback is used; on older versions the broadcast
        // receiver is registered. onDestroy unregisters whichever was registered.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // registerDefaultNetworkCallback calls onAvailable right away when a default network
            // exists. These callbacks run on a ConnectivityManager thread, not the main thread, so
            // view changes are posted through mHandler.
            mConnectivityManager.registerDefaultNetworkCallback(mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);

                    // Any earlier hub is stopped and dropped before a new one is built, so at most
                    // one hub per network change stays referenced. onClosed then sees that the
                    // field no longer points at the old hub and does not reconnect it.
                    if (mHubConnection != null) {
                        mHubConnection.stop();
                    }
                    mHubConnection = null;
                    if (!mSharedPreferences.getBoolean("opc3", false)) {
                        if (!mRota.flagIntersites) {
                            initHubVehicleConnection();
                        } else {
                            initHubVehiclesConnection();
                        }
                    } else {
                        initHubVehiclesConnection();
                    }

                    isNetWork = true;
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    mHandler.post(() -> showDisconnected(true));
                    isNetWork = false;
                }
            });
        } else {
            try {
                IntentFilter internetIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(mInternetBroadcastReceiver, internetIntentFilter);
            } catch (Exception ex) {

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
        // Cookies are restored before loadRota and loadOrdemServico queue requests that may rely
        // on them.
        setCookieHandler();
        setUpMapIfNeeded();

        // With opc3 on, no single route is drawn. Otherwise the route is loaded on every resume,
        // and in single-vehicle mode the service order and the route-state alert follow.
        if (!mSharedPreferences.getBoolean("opc3", false)) {
            loadRota();
            if (!mRota.flagIntersites) {
                loadOrdemServico();
                showAlert();
            }
        }

        // Restarts a hub that onStop stopped. On the first resume the field can still be null,
        // since the connectivity callback builds the hub.
        try {
            isUpdateVehicle = true;
            if (mHubConnection != null) {
                mHubConnection.start();
            }
        } catch (NullPointerException ex) {
            //do nothing...
        }
    }

    @Override
    protected void onStop() {
        // Marks the screen as stopped and clears mIsTaskExecuting, so the service-order response
        // after the next resume fetches the vehicle again.
        super.onStop();
        isPause = true;
        mIsStopping = true;
        mIsTaskExecuting = false;

        try {
            if (mHubConnection != null) {
                // Cleared before stop so onClosed, which runs when the connection closes, does not
                // reconnect.
                isUpdateVehicle = false;
                mHubConnection.stop();
            }
        } catch (NullPointerException ex) {

        }

        // Cancels every queued Volley request tagged with TAG, so no route, service-order or
        // vehicle response arrives while the activity is stopped.
        AppController.getInstance().cancelPendingRequests(TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_maps, menu);

        // The map-type items are hidden until the map exists. When it does, the type saved by
        // changeMapType is checked in the menu and applied again, with normal as the default.
        final boolean mapIsReady = mMap != null;
        final int mapType = mapIsReady ? getPreferences(MODE_PRIVATE).getInt("mapType", GoogleMap.MAP_TYPE_NORMAL) : GoogleMap.MAP_TYPE_NONE;

        final MenuItem normal = menu.findItem(R.id.action_map_normal).setVisible(mapIsReady);
        final MenuItem hybrid = menu.findItem(R.id.action_map_hybrid).setVisible(mapIsReady);
        final MenuItem satellite = menu.findItem(R.id.action_map_satellite).setVisible(mapIsReady);

        if (mapIsReady) {
            switch (mapType) {
                case GoogleMap.MAP_TYPE_NORMAL:
                    normal.setChecked(true);
                    break;
                case GoogleMap.MAP_TYPE_HYBRID:
                    hybrid.setChecked(true);
                    break;
                case GoogleMap.MAP_TYPE_SATELLITE:
                    satellite.setChecked(true);
                    break;
            }

            changeMapType(mapType);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checked before the switch, so the chosen map-type item shows as selected even though
        // each case returns at once.
        if (item.isCheckable()) {
            item.setChecked(true);
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent i = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, i)) {
                    // Esse activity é parte de uma task diferente da activity pai,
                    // logo deve ser criada uma nova task ao navegar "up".
                    // Quando ocorrer isso é importante preservar a navegação agregando a mesma hierarquia de menu.
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(i)
                            .startActivities();
                } else {
                    // Esse activity está na mesma Task do activity pai, logo a navegação
                    // deve ser feita preservando a task atual e então finalizando o activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    NavUtils.navigateUpTo(this, i);
                }
                return true;
            case R.id.action_map_normal:
                changeMapType(GoogleMap.MAP_TYPE_NORMAL);
                return true;
            case R.id.action_map_hybrid:
                changeMapType(GoogleMap.MAP_TYPE_HYBRID);
                return true;
            case R.id.action_map_satellite:
                changeMapType(GoogleMap.MAP_TYPE_SATELLITE);
                return true;
                default:
                    return super.onOptionsItemSelected(item);

        }
    }

    private void setUpMapIfNeeded() {
        // getMapAsync delivers the map later through onMapReady, so mMap is normally still null
        // right after it. In that case setUpMap runs from onMapReady instead.
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    private boolean canMakeSmores() {
        // True from API 23, where location permission must be granted at runtime.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Needs mMap set; onMapReady calls it as its last step.
     */
    private void setUpMap() {

        // setMyLocationEnabled needs a granted location permission, so on API 23 and up it is
        // enabled only once the permission is held; otherwise the grant handler enables it.
        if (canMakeSmores()) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Snackbar.make(findViewById(R.id.map), "Necessitamos de sua localização para exibi-lo no mapa", Snackbar.LENGTH_INDEFINITE)
                            .setAction(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPermissions(PERMISSION_LOCATION, REQUEST_CODE_ASK_PERMISSIONS);
                                }
                            }).show();
                } else {
                    requestPermissions(PERMISSION_LOCATION, REQUEST_CODE_ASK_PERMISSIONS);
                }
            } else {
                mMap.setMyLocationEnabled(true);
                // Shows the device's dot but hides the built-in button, since the activity has its
                // own location button.
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        } else {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }

        // Created empty and hidden; RouteLoader later sets its points and makes it visible.
        mPlannedRoute = mMap.addPolyline(new PolylineOptions()
                .color(Color.BLACK)
                .width(6)
                .visible(false));

        // The opc4 setting turns on the map's traffic layer.
        final boolean trafficMap = mSharedPreferences.getBoolean("opc4", false);
        mMap.setTrafficEnabled(trafficMap);

        // In opc3 mode no route is loaded, so the camera starts from a fixed wide view at zoom 4
        // instead.
        if (mSharedPreferences.getBoolean("opc3", false)) {
            CameraUpdate cameraUpdate = CameraUpdateFactory
                    .newLatLngZoom(new LatLng(-16.706532, -48.427211), 4);
            mMap.animateCamera(cameraUpdate);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty grant array, which a cancelled request gives, is treated as a denial.
                // If the map is not ready yet, setUpMap checks the permission again later.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mMap != null) {
                        mMap.setMyLocationEnabled(true);
                        mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds the all-vehicles hub, used with opc3 on or on an intersite route. The token provider
     * is deferred, so the stored token is read and parsed at each connection start instead of once
     * when the hub is built. Incoming UpdateVehicle messages are typed as VeiculoUpdate and handed
     * to updateVehicles.
     */
    private void initHubVehiclesConnection() {
        final SharedPreferences pref = getSharedPreferences("Token", MODE_PRIVATE);
        mHubConnection = HubConnectionBuilder.create("https://api.bustracker.example/vehiclehub/")
                .withAccessTokenProvider(Single.defer(() -> {
                    Type type = new TypeToken<OrbbusToken>() {
                    }.getType();
                    OrbbusToken token = mGson.fromJson(pref.getString("token", ""), type);
                    return Single.just(token.getToken());
                }))
                .build();

        // The local copy lets onClosed and the delayed restart tell whether this hub is still the
        // screen's current one.
        final HubConnection hub = mHubConnection;
        mHubConnection.onClosed(error -> {
            if (!isFinishing()) {
                // Reconnects only while the activity is alive, updates are wanted, the network
                // is up and this is still the screen's hub (a replaced one just closes); onStop and
                // completion clear isUpdateVehicle to stop this loop.
                if (mHubConnection == hub && isUpdateVehicle && isNetWork) {
                    HubConnectionState hubConnectionState = mHubConnection.getConnectionState();
                    if (hubConnectionState != null && hubConnectionState == HubConnectionState.DISCONNECTED) {
                        // A plain disconnect is retried after 5 s on the same connection, unless it
                        // was replaced or cleared meanwhile; any other closed state builds a fresh
                        // connection.
                        mHandler.postDelayed(() -> {
                            if (mHubConnection == hub) hub.start();
                        }, 5000);
                    } else {
                        mHubConnection = null;
                        initHubVehiclesConnection();
                    }
                }
            }
        });

        // If nothing arrives from the server for 100 seconds, the client closes the connection
        // itself, and onClosed then decides whether to reconnect.
        mHubConnection.setServerTimeout(100000);
        mHubConnection.start();

        mHubConnection.on("UpdateVehicle", update -> {
            updateVehicles(update);
        }, VeiculoUpdate.class);
    }

    /**
     * Builds the single-vehicle hub. It skips the negotiate request, which in the SignalR client
     * means connecting over WebSockets directly. Its reconnect rules match the all-vehicles hub,
     * but a rebuild calls this method again. Payloads are taken as plain Object and handed to
     * updateVehicle.
     */
    private void initHubVehicleConnection() {
        SharedPreferences pref = getSharedPreferences("Token", MODE_PRIVATE);
        mHubConnection = HubConnectionBuilder.create("https://api.bustracker.example/vehiclehub/")
                .withAccessTokenProvider(Single.defer(() -> {
                    Type type = new TypeToken<OrbbusToken>() {
                    }.getType();
                    OrbbusToken token = mGson.fromJson(pref.getString("token", ""), type);
                    return Single.just(token.getToken());
                }))
                .shouldSkipNegotiate(true)
                .build();

        final HubConnection hub = mHubConnection;
        mHubConnection.onClosed(error -> {
            if (!isFinishing()) {
                if (mHubConnection == hub && isUpdateVehicle && isNetWork) {
                    HubConnectionState hubConnectionState = mHubConnection.getConnectionState();
                    if (hubConnectionState != null && hubConnectionState == HubConnectionState.DISCONNECTED) {
                        mHandler.postDelayed(() -> {
                            if (mHubConnection == hub) hub.start();
                        }, 5000);
                    } else {
                        mHubConnection = null;
                        initHubVehicleConnection();
                    }
                }
            }
        });

        mHubConnection.setServerTimeout(100000);
        mHubConnection.start();

        // Object.class leaves the conversion to updateVehicle, which maps the payload onto
        // VeiculoUpdate through Gson.
        mHubConnection.on("UpdateVehicle", this::updateVehicle, Object.class);
    }

    /**
     * Runs on the hub's thread. The payload is converted there, and everything that touches the
     * map or views is posted to the main thread. Only an update for the service order's vehicle is
     * used, and nothing happens while the route waits to start. A completion report ends tracking;
     * otherwise the vehicle marker is moved while the route runs and removed in any other state.
     */
    private void updateVehicle(Object payload) {

        Log.d("ID VEICULO - ", mGson.toJson(payload));

        try {
             // Serialising the generic payload back to JSON and parsing it as VeiculoUpdate turns
             // whatever shape the hub client produced into the typed model. A conversion failure
             // is caught below and the update is dropped.
             VeiculoUpdate update = mGson.fromJson(mGson.toJson(payload), VeiculoUpdate.class);

            Log.d("TESTE - ", String.valueOf(update.getFcda()));
            Log.d("ID VEICULO - ", String.valueOf(update.getI()));

            mHandler.post(() -> {
                showDisconnected(false);
                if (update == null) return;

                if (mOrdemServico == null) return;

                if (mRota == null) return;
                if (update.getI() == mOrdemServico.getVeiculoId()) {
                    int status = checkRouteStatus(mRota);
                    if (status == Rota.ROTA_AGUARDANDO_INICIO) {
                        return;
                    }

                    // Handled once, since FlagConcluida is set here. Clearing isUpdateVehicle and
                    // isNetWork, and dropping the hub, makes sure onClosed does not reconnect
                    // after completion.
                    if (update.getFcda() && !mRota.FlagConcluida) {
                        mRota.FlagConcluida = true;
                        isUpdateVehicle = false;
                        if (mHubConnection != null) {
                            mHubConnection.stop();
                            mHubConnection = null;
                        }

                        if (mVehicleMarker != null) {
                            mVehicleMarker.remove();
                        }

                        hideLastUpdateLayout();
                        showAlert();
                        isNetWork = false;
                    } else {

                        // The first position hides the spinner that loadOrdemServico showed.
                        View progressBar = findViewById(R.id.progress_bar);
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }

                        LatLng currentLatLng = new LatLng(update.getLat(), update.getLng());
                        // The marker is moved only while the route runs. Concluded or unscheduled
                        // routes have their marker removed instead.
                        if (status == Rota.ROTA_EM_EXECUCAO) {
                            dataFragment.setVehicleLatLng(currentLatLng);
                            dataFragment.setDirecao(update.getD());
                            if (mVehicleMarker == null) {
                                MarkerOptions markerOptions = new MarkerOptions()
                                        .position(currentLatLng)
                                        .rotation(update.getD())
                                        .visible(true)
                                        .draggable(false);
                                mVehicleMarker = mMap.addMarker(markerOptions);
                                mVehicleMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_green));
                            }

                            if (mVehicleMarker != null) {
                                // Feeds the last-update label and the delay colouring done by
                                // LastUpdateTimeThread.
                                mLastUpdateText = update.getA();
                                if (mOrdemServico.getVeiculoId() == update.getI()) {
                                    if (!mVehicleMarker.isVisible()) {
                                        mVehicleMarker.setVisible(true);
                                        dataFragment.setIsVehicleVisible(true);
                                    }

                                    animateMarker(mVehicleMarker, currentLatLng, false);
                                    mVehicleMarker.setTitle(mOrdemServico.getVeiculo());
                                    mVehicleMarker.setAnchor(0.5f, 0.5f);
                                    mVehicleMarker.setInfoWindowAnchor(0.5f, 0.5f);
                                    mVehicleMarker.setFlat(true);
                                    mVehicleMarker.setRotation(update.getD());
                                    if(!isIconVehicleChange){
                                        isIconVehicleChange = true;
                                        mVehicleMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_green));
                                    }
                                }
                            }
                        } else {
                            if (mVehicleMarker != null) {
                                mVehicleMarker.remove();
                            }
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handler for the all-vehicles hub. Any message, even a null one, hides the disconnected
     * banner, since it proves the hub is delivering.
     */
    private void updateVehicles(VeiculoUpdate update){
        mHandler.post(() -> showDisconnected(false));

        if (update == null) return;

        mHandler.post(() -> {
            // Intersite routes only move markers that GetAllVehiclesAsyncTask already created; an
            // update for an unknown id is ignored.
            if (mRota.flagIntersites) {
                Marker marker = mVehcilesMarker.get(update.getI());
                LatLng latLng = new LatLng(update.getLat(), update.getLng());

                if(marker != null) {
                    marker.setVisible(true);
                    marker.setDraggable(false);
                    marker.setTitle(update.getS());
                    marker.setRotation(update.getD());

                    marker.setAnchor(0.55f, 0.5f);
                    marker.setInfoWindowAnchor(0.5f, 0.3f);

                    // Gray only when getF is false and getD is exactly 0; for example getF false
                    // with getD 90 gives the green icon.
                    if (!update.getF() && update.getD() == 0) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_gray));
                    } else {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_green));
                    }

                    animateMarker(marker, latLng, false);
                }

            } else {
                // In the other modes getW decides presence. A non-null value creates or updates
                // the marker and records the update for tap handling; a null value removes the
                // marker and its entries.
                if(update.getW() != null) {
                    Marker marker = mVehcilesMarker.get(update.getI());
                    LatLng latLng = new LatLng(update.getLat(), update.getLng());
                    if (marker == null) {
                        marker = mMap.addMarker(new MarkerOptions()
                                .visible(true)
                                .title(update.getS())
                                .position(latLng)
                                .rotation(update.getD())
                                .draggable(false));

                        mVehcilesMarker.append(update.getI(), marker);
                    } else {
                        marker.setVisible(true);
                        marker.setDraggable(false);
                        marker.setTitle(update.getS());
                        marker.setRotation(update.getD());
                    }

                    // Marker ids contain a number, for example m12 becomes 12. That number keys
                    // the update, so a later tap on the same marker finds the vehicle's latest
                    // data.
                    int markerId = Integer.parseInt(marker.getId().replaceAll("[^\\d]", ""));
                    mMarkerStops.append(markerId, update);

                    marker.setAnchor(0.55f, 0.5f);
                    marker.setInfoWindowAnchor(0.5f, 0.3f);

                    if (!update.getF() && update.getD() == 0) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_gray));
                    } else {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_green));
                    }

                    animateMarker(marker, latLng, false);
                } else {
                    Marker marker = mVehcilesMarker.get(update.getI());
                    mVehcilesMarker.remove(update.getI());
                    if (marker != null) {
                        int markerId = Integer.parseInt(marker.getId().replaceAll("[^\\d]", ""));
                        mMarkerStops.remove(markerId);
                        marker.remove();
                    }
                }
            }
        });
    }

    /**
     * The cancel button only closes the dialog; only OK runs the given listener.
     */
    private void showMessageOKCancel(String mensagem, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(mensagem)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Uses the Rota kept in the retained fragment when there is one, so recreation or a resume
     * only redraws it. Otherwise the route is downloaded and rotaListener caches it before
     * drawing.
     */
    private void loadRota() {
        final Resources res = getResources();
        final String url = res.getString(R.string.url_api_route_id,
                res.getString(R.string.url_api), mRota.id);

        AppController app = AppController.getInstance();
        if (dataFragment.getRota() == null) {

            GsonRequest<Rota> jsonObjectRequest = new GsonRequest<Rota>(url, rotaListener, errorListener,
                    new TypeToken<Rota>() {
                    }.getType());

            // This policy keeps a fixed 10 s timeout and does not retry, so the first error
            // reaches errorListener.
            jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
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

            // Tagged with TAG so onStop can cancel it.
            app.addToRequestQueue(jsonObjectRequest, TAG);

        } else {
            new RouteLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataFragment.getRota());
        }
    }

    /**
     * Downloads the route's service order. Its vehicle id, number and completion flag drive the
     * single-vehicle fetch, the estimate request and the completion alert.
     */
    private void loadOrdemServico() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        final Resources res = getResources();
        final String url = res.getString(R.string.url_api);
        AppController app = AppController.getInstance();
        final String urlOS = res.getString(R.string.url_api_service_order_api, url,
                mRota.id);

        Type type = new TypeToken<OrdemServico>() {
        }.getType();

        GsonRequest<OrdemServico> jsonObjectRequest = new GsonRequest<OrdemServico>(urlOS,
                new Response.Listener<OrdemServico>() {
                    @Override
                    public void onResponse(OrdemServico response) {
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        mOrdemServico = response;

                        if (mOrdemServico != null) {

                            String veiculo = mOrdemServico.getVeiculo();
                            String motorista = mOrdemServico.getMotorista();

                            // The service order's flag overrides FlagConcluida, so
                            // checkRouteStatus reports the route as concluded even if the route
                            // itself says otherwise.
                            mRota.FlagConcluida = mOrdemServico.getFlagConcluido();

                            if (veiculo != null && motorista != null) {
                                ActionBar ab = getSupportActionBar();
                                if (ab != null) {
                                    ab.setSubtitle(String.format("%s - %s", veiculo, motorista));
                                }
                            }

                            // The guard makes the vehicle fetch start once per resume, however
                            // many times this response arrives.
                            if (!mIsTaskExecuting) {
                                int status = checkRouteStatus(mRota);
                                // A waiting route also calls getUpdateVehicle, which only sends
                                // its request while the route runs, so for a waiting route nothing
                                // is fetched but the guard is still set.
                                if (status == Rota.ROTA_AGUARDANDO_INICIO || status == Rota.ROTA_EM_EXECUCAO) {
                                    getUpdateVehicle();
                                    mIsTaskExecuting = true;
                                } else if (status == Rota.ROTA_CONCLUIDA) {
                                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                    showAlert();
                                }
                            }
                        }
                    }
                }, errorListener,
                type);

        app.addToRequestQueue(jsonObjectRequest, TAG);
    }

    private void changeMapType(int mapType) {
        // Needs mMap set. Re-selecting the current type does not write the preference again.
        if (mapType == mMap.getMapType()) {
            return;
        }

        mMap.setMapType(mapType);
        // Saved in the activity's own preferences, and onCreateOptionsMenu reads it back to
        // restore the type.
        getPreferences(MODE_PRIVATE)
                .edit()
                .putInt("mapType", mapType)
                .apply();
    }

    // Retorna 0 se a rota ainda não começou, 1 em andamento, 2 concluída e 4 sem horários definidos
    private int checkRouteStatus(Rota rota) {
        // Starts as in execution and is overridden by the checks below: concluded first, then
        // missing schedule, then waiting for a start later today.
        int status = Rota.ROTA_EM_EXECUCAO;

        Calendar currentTime = Calendar.getInstance();
        Calendar startTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();

        // A route the service order or the vehicle reported as concluded counts as concluded too.
        if (rota.status == Rota.ROTA_CONCLUIDA || rota.FlagConcluida) {
            status = Rota.ROTA_CONCLUIDA;
        } else if (TextUtils.isEmpty(rota.horaInicio) || TextUtils.isEmpty(rota.horaTermino)) {
            status = Rota.ROTA_SEM_PROGRAMACAO;
        } else {
            // Hours and minutes are read from fixed positions of an HH:mm string, for example
            // "07:30" gives 7 and 30; a string shorter than five characters throws here.
            int hourStart = Integer.valueOf(rota.horaInicio.substring(0, 2));
            int minuteStart = Integer.valueOf(rota.horaInicio.substring(3, 5));

            int hourEnd = Integer.valueOf(rota.horaTermino.substring(0, 2));
            int minuteEnd = Integer.valueOf(rota.horaTermino.substring(3, 5));

            // The start time is built on today's date in the device calendar, with seconds set to
            // zero.
            startTime.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH),
                    currentTime.get(Calendar.DATE), hourStart, minuteStart, 0);

            TimeZone timeZone;
            if (rota.timeZone == null) {
                timeZone = TimeZone.getDefault();
            } else if (rota.timeZone.timeZoneId == null) {
                timeZone = TimeZone.getDefault();
            } else {
                timeZone = TimeZone.getTimeZone(rota.timeZone.timeZoneId);
            }

            endTime.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH),
                    currentTime.get(Calendar.DATE), hourEnd, minuteEnd, 0);

            currentTime.setTimeZone(timeZone);

            // The route is waiting whenever the current time is not after today's start. For a
            // 07:30 start, 07:15 gives waiting, while 09:00 keeps the in-execution status.
            if (currentTime.before(startTime) || !currentTime.after(startTime)) {
                status = Rota.ROTA_AGUARDANDO_INICIO;
            }
        }

        return status;
    }

    public void showAlert() {
        // Does nothing after a recreation or while the activity is finishing, so no dialog is
        // attached to a closing window.
        if (mShowAlert) {
            if (isFinishing()) {
                return;
            }

            int status = checkRouteStatus(mRota);
            // A running route needs no message. Concluded and cancelled routes get both a snackbar
            // and a dialog, and a route with no schedule gets a dialog only.
            switch (status) {
                case Rota.ROTA_AGUARDANDO_INICIO:
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    final Snackbar snackbar = Snackbar.make(findViewById(R.id.map),
                            "Aguardando início da rota", Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();
                    break;
                case Rota.ROTA_EM_EXECUCAO:

                    break;
                case Rota.ROTA_CONCLUIDA:
                case Rota.ROTA_CANCELADA:
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    final Snackbar snckbar = Snackbar.make(findViewById(R.id.map),
                            "Essa rota já foi concluída", Snackbar.LENGTH_INDEFINITE);
                    snckbar.setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snckbar.dismiss();
                        }
                    });
                    snckbar.show();
                    new AlertDialog.Builder(this)
                            .setMessage("Essa rota já foi concluída.")
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    break;
                case Rota.ROTA_SEM_PROGRAMACAO:
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    new AlertDialog.Builder(this)
                            .setMessage("O ônibus designado para essa rota não foi definido pelo embarcador.")
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Must be called on the main thread, which is why callers post it through mHandler. It only
     * acts when the banner is not already in the requested state, so repeated calls do nothing.
     */
    public void showDisconnected(final boolean show) {
        if ((show && mDisconnected.getVisibility() == View.GONE) ||
                (!show && mDisconnected.getVisibility() == View.VISIBLE)) {
            // The visibility is switched when the fade ends, so a fade-out stays visible until it
            // finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Animation loadAnimation = AnimationUtils.loadAnimation(this,
                        show ? R.anim.fade_in : R.anim.fade_out);
                loadAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mDisconnected.setVisibility(show ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mDisconnected.startAnimation(loadAnimation);
            } else {
                mDisconnected.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Decodes the circle drawable, passes it through a PNG encode and decode, and scales it to
        // 38×38 without filtering for the intersite stop markers.
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.circle);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        Bitmap iconBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        mCircleIcon = Bitmap.createScaledBitmap(iconBitmap, 38, 38, false);

        mMap = googleMap;
        // Top padding moves the map controls and the camera's centre 110 pixels down from the top
        // edge.
        mMap.setPadding(0, 110, 0, 0);

        // A map tap hides the estimate button. In opc3 mode it also clears the vehicle route and
        // stops drawn by the last vehicle tap, and hides the info layout.
        mMap.setOnMapClickListener((latLng) -> {
            if (mBTNDirections != null) {
                mBTNDirections.setVisibility(View.GONE);
            }

            if (mSharedPreferences.getBoolean("opc3", false)) {
                if(mPlannedRoute != null) {
                    mPlannedRoute.remove();
                }

                for(Marker marker: mStopsMarker){
                    marker.remove();
                }

                mStopsMarker.clear();
                hideLastUpdateLayout();
            }
        });

        // Non-intersite routes use this activity as the marker-click listener. With opc3 off they
        // also use a custom info window showing the stop's name, scheduled time and description.
        if (!mRota.flagIntersites) {
            mMap.setOnMarkerClickListener(this);

            if (!mSharedPreferences.getBoolean("opc3", false)) {
                mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        // Start, end and vehicle markers have no entry in mStops, so their window
                        // keeps the layout's empty fields.
                        RotaParada rotaParada = mStops.get(marker.getId());
                        LayoutInflater layoutInflater = LayoutInflater.from(MapsActivity.this);
                        View view = layoutInflater.inflate(R.layout.item_window, null, false);

                        if (rotaParada != null) {
                            TextView textView = view.findViewById(R.id.text1);
                            TextView textView2 = view.findViewById(R.id.text2);
                            TextView textView3 = view.findViewById(R.id.text3);

                            textView.setText(rotaParada.nome);
                            textView2.setText(rotaParada.horaProgramada != null ?
                                    "Horário: " + rotaParada.horaProgramada : "");
                            textView3.setText(rotaParada.descricao);
                        }

                        // For the vehicle marker, null makes the map fall back to its default
                        // window with the title alone.
                        if (mVehicleMarker != null && marker.getId().equals(mVehicleMarker.getId())) {
                            return null;
                        }
                        return view;
                    }
                });
            }
        }

        if (mSharedPreferences.getBoolean("opc3", false)) {
            // In opc3 mode this listener replaces the one set above. Tapping a vehicle draws the
            // route and stops found in its latest update; tapping anything else returns false at
            // once.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    int markerId = Integer.parseInt(marker.getId().replaceAll("[^\\d]", ""));
                    VeiculoUpdate vehicleUpdate = mMarkerStops.get(markerId);
                    if(vehicleUpdate == null) return false;

                    if(mPlannedRoute != null) {
                        mPlannedRoute.remove();
                    }

                    for(Marker stopMarker: mStopsMarker){
                        stopMarker.remove();
                    }
                    mStopsMarker.clear();

                    ArrayList<LatLng> path = new ArrayList<>();
                    // The object returned by getY supplies the path points, stop list and name
                    // used to draw this vehicle's route.
                    for (TrajetoPonto point : vehicleUpdate.getY().getRotaTrajeto()) {
                        path.add(new LatLng(point.latitude, point.longitude));
                    }

                    for (RotaParada stop : vehicleUpdate.getY().getRotaParada()) {
                        MarkerOptions options = new MarkerOptions()
                                .title(stop.titulo)
                                .draggable(false)
                                .position(new LatLng(stop.lat, stop.lng))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stop))
                                .anchor(0.38f, 0.75f);

                        mStopsMarker.add(mMap.addMarker(options));
                    }

                    // The new polyline replaces the reference from setUpMap and uses the map's
                    // default line style.
                    mPlannedRoute = mMap.addPolyline(new PolylineOptions().addAll(path));

                    mTextViewLastUpdate.setText(vehicleUpdate.getY().getNome());

                    showLastUpdateLayout();
                    // Returning false keeps the map's default tap handling, which opens the info
                    // window and centres on the marker.
                    return false;
                }
            });
        }

        setUpMap();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        final SharedPreferences pref = getSharedPreferences("User",
                MODE_PRIVATE);
        String embarcador = pref.getString("embarcador", "-1");
        final int embId = Integer.parseInt(embarcador);

        if (mBTNDirections != null && embId == 92 || embId == 94) {
            mBTNDirections.setVisibility(View.VISIBLE);
        }

        // Any tapped marker becomes the estimate target. If it is not a stop, loadEstimate finds
        // no entry in mStops and shows its failure message.
        mStopMarker = marker;
        return false;
    }

    /**
     * The local flag does not change the action. A calibrated route gets an action that reloads
     * the estimate, and any other route gets one that dismisses the bar. Each call replaces
     * mSnackEstimate, and showing the new bar replaces the one on screen.
     */
    private void loadSnackbar(String message, String actionMessage, boolean local) {

        mSnackEstimate = Snackbar.make(findViewById(R.id.mainLayout),
                message,
                Snackbar.LENGTH_INDEFINITE);

        if (local && rotaFlagCalibrada) {
            mSnackEstimate.setAction(actionMessage, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadEstimate();
                }
            });
        }else if(!local && rotaFlagCalibrada) {
            mSnackEstimate.setAction(actionMessage, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadEstimate();
                }
            });
        }else{
            mSnackEstimate.setAction(actionMessage, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSnackEstimate.dismiss();
                }
            });
        }
        mSnackEstimate.show();
    }


    /**
     * Needs mStopMarker set by an earlier marker tap. The estimate request needs the vehicle
     * marker, the service order, a calibrated route and a stop for the tapped marker; otherwise
     * only the failure message is shown.
     */
    private void loadEstimate() {

        loadSnackbar("Carregando estimativa...", "", false);

        RotaParada rotaParada = mStops.get(mStopMarker.getId());

        if (mVehicleMarker != null && mOrdemServico != null && rotaFlagCalibrada && rotaParada != null) {
            final Resources res = getResources();

            LatLng vehiclePosition = mVehicleMarker.getPosition();
            LatLng stopPosition = mStopMarker.getPosition();

            // The estimate URL template takes, in order, the vehicle's position, the stop's
            // scheduled time, the stop's position, the service order number and the route id.
            final String url = String.format(res.getString(R.string.url_ordem_servico),
                    //Latitude Atual do veículo
                    String.valueOf(vehiclePosition.latitude),
                    //Longitude Atual do veículo
                    String.valueOf(vehiclePosition.longitude),
                    //Hora Programada
                    rotaParada.horaProgramada,
                    //Latitude para o ponto de parada
                    String.valueOf(stopPosition.latitude),
                    //Longitude para o ponto de parada
                    String.valueOf(stopPosition.longitude),
                    //Número da ordem de serviço
                    String.valueOf(mOrdemServico.getNumero()),
                    //Id da rota
                    String.valueOf(mRota.id));

            Response.Listener<Estimativa> listener = new Response.Listener<Estimativa>() {
                @Override
                public void onResponse(Estimativa response) {
                    if (response != null) {
                        // Status 0 shows the server's message and status 1 the estimated time. Any
                        // other status leaves the loading bar on screen.
                        switch (response.status) {
                            case 0:
                                loadSnackbar(response.message, "atualizar", true);
                                break;
                            case 1:
                                loadSnackbar(String.format("Tempo estimado: %s",
                                        response.estimativa), "atualizar", true);
                                break;
                            default:
                                break;
                        }
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadSnackbar("Não foi possível carregar estimativa.", "tentar novamente", false);
                }
            };


            Type type = new TypeToken<Estimativa>() {
            }.getType();
            GsonRequest<Estimativa> estimativaGsonRequest = new GsonRequest<>(url, listener
                    , errorListener, type);

            AppController.getInstance().addToRequestQueue(estimativaGsonRequest);
        } else {

            loadSnackbar("Não foi possível carregar estimativa, Rota não está calibrada.", "fechar", false);

        }
    }

    private void showLastUpdateLayout() {
        // Slides the update layout down from 100 pixels above into place and records that it is
        // shown.
        isShowInfo = true;
        ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.update_time_layout),
                "translationY", -100f, 0f);
        animator.setDuration(500);
        animator.start();
    }

    private void hideLastUpdateLayout() {
        // Does nothing unless the layout was shown, then slides it 1000 pixels up, out of view.
        if(!isShowInfo) return;
        ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.update_time_layout),
                "translationY", 0f, -1000f);
        animator.setDuration(500);
        animator.start();
        isShowInfo = false;
    }

    /**
     * Turns a server timestamp into local HH:mm:ss. A missing trailing Z is added so the UTC
     * pattern matches; for example 12:00:00 in UTC shows as 09:00:00 on a device at UTC−3. A parse
     * failure returns an empty string, and the input must be non-null and non-empty.
     */
    private String formateDate(String date) {
        if (!date.substring(date.length() - 1).equals("Z")) {
            date += "Z";
        }
        DateFormat formateOld = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        DateFormat formateNew = new SimpleDateFormat("HH:mm:ss");

        formateOld.setTimeZone(TimeZone.getTimeZone("UTC"));
        formateNew.setTimeZone(TimeZone.getDefault());

        try {
            return formateNew.format(formateOld.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    //Receber a ultima atualização e testar para mudar a cor quando estiver com muito delay.
    private long getDelayMinutes() {
        // Returns how many whole minutes mLastUpdateText lies in the past. The string is read as
        // UTC, written and read back in the device zone, which keeps the same instant, and then
        // compared with now.
        SimpleDateFormat formateOld = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        SimpleDateFormat formateNew = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        formateOld.setTimeZone(TimeZone.getTimeZone("UTC"));
        formateNew.setTimeZone(TimeZone.getDefault());
        try {
            Date date1 = formateNew.parse(formateNew.format(formateOld.parse(mLastUpdateText)));
            Date date2 = new Date();
            // Division truncates toward zero and the sign is flipped. For example 90 s ago gives
            // -90000 ms, then -90 s, then -1 min, then 1; 150 s gives 2; 59 s gives 0. A null or
            // unparseable text gives 0 below.
            return ((date1.getTime() - date2.getTime()) / 1000L / 60L) * -1;
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Parses both strings with the same pattern in the device's zone and returns true only when
     * the first is strictly later. Equal times or any parse failure give false.
     */
    private boolean checkDateIsAfter(String dateWithZone, String dateNoZone) {
        SimpleDateFormat formateZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        SimpleDateFormat formateNoZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        try {
            Date date1 = formateZone.parse(dateWithZone);
            Date date2 = formateNoZone.parse(dateNoZone);
            Log.d("TESTE", "TESTE");
            return date1.after(date2);
        } catch (Exception ex) {}

        return false;
    }

    public void setCookieHandler() {
        // Reuses the process-wide cookie handler when one exists, so every HTTP client in the
        // process shares the same store. Otherwise it installs a new CookieManager. A handler of
        // another class fails the cast, and the catch below swallows that.
        try {
            if (CookieHandler.getDefault() == null) {
                mCookieManager = new CookieManager();
                CookieHandler.setDefault(mCookieManager);
            } else {
                mCookieManager = (CookieManager) CookieHandler.getDefault();
            }

            SharedPreferences pref = getSharedPreferences("CookieManager",
                    MODE_PRIVATE);

            // Restores cookies saved as a JSON list under the "cookie" key, filing each under a
            // URI built from its domain.
            String cookie = pref.getString("cookie", "");
            if (!cookie.isEmpty()) {
                Type type = new TypeToken<List<HttpCookie>>() {
                }.getType();
                List<HttpCookie> cookies = mGson.fromJson(cookie, type);
                for (HttpCookie item : cookies) {
                    mCookieManager.getCookieStore().add(URI.create(item.getDomain()), item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-off request for the service-order vehicle's current position, sent only while the route
     * runs; a concluded route gets the alert instead. It returns at once when the service order
     * has not loaded.
     */
    public void getUpdateVehicle() {
        mIsStopping = false;
        if (mOrdemServico == null) return;

        String url = String.format("https://www.bustracker.example/api/Mobile/GetVehicle"
                        + "?vehicleid=%1$d"
                        + "&ordemServicoId=%2$d"
                        + "&primeiraConsulta=true",
                mOrdemServico.getVeiculoId(), mOrdemServico.getId());

        int status = checkRouteStatus(mRota);
        if (status == Rota.ROTA_EM_EXECUCAO) {
            AppController app = AppController.getInstance();
            Response.Listener<Veiculo> listener = new Response.Listener<Veiculo>() {
                @Override
                public void onResponse(Veiculo response) {
                    mUpdateTask = null;
                    if (response != null) {
                        mRota.FlagConcluida = response.getFlagConcluido();
                        // Volley calls this listener on the main thread. The label is set here at
                        // once and again in the posted block, which also moves the marker and
                        // hides the spinner.
                        mTextViewLastUpdate.setText(String.format("Última atualização: %s",
                                formateDate(response.a)));
                        mHandler.post(() -> {
                            if (response == null) return;
                            mTextViewLastUpdate.setText(String.format("Última atualização: %s",
                                    formateDate(response.a)));

                            LatLng curLatLng = new LatLng(response.getLatitude(), response.getLongitude());
                            dataFragment.setVehicleLatLng(curLatLng);
                            dataFragment.setDirecao(response.getD());
                            if (mVehicleMarker == null) {
                                MarkerOptions markerOptions = new MarkerOptions()
                                        .position(curLatLng)
                                        .rotation(response.getD())
                                        .visible(true)
                                        .draggable(false);
                                mVehicleMarker = mMap.addMarker(markerOptions);

                                mVehicleMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_green));
                            }

                            if (mVehicleMarker != null) {
                                mLastUpdateText = response.getAtualizadoEm();
                                if (mOrdemServico.getVeiculoId() == response.getId()) {
                                    if (!mVehicleMarker.isVisible()) {
                                        mVehicleMarker.setVisible(true);
                                        dataFragment.setIsVehicleVisible(true);
                                    }

                                    animateMarker(mVehicleMarker, curLatLng, false);
                                    mVehicleMarker.setTitle(mOrdemServico.getVeiculo());
                                    mVehicleMarker.setAnchor(0.5f, 0.5f);
                                    mVehicleMarker.setInfoWindowAnchor(0.5f, 0.5f);
                                    mVehicleMarker.setFlat(true);
                                    mVehicleMarker.setRotation(response.getD());
                                    if (!isIconVehicleChange) {
                                        isIconVehicleChange = true;
                                        mVehicleMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_green));
                                    }
                                }
                            }

                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                            showDisconnected(false);
                        });
                    }
                }
            };

            Response.ErrorListener errorListener = error -> {
                // 400, 401 and 404 responses are only logged. Any other failure, including no
                // response at all, offers a retry that calls this method again.
                if (error.networkResponse == null ||
                        (error.networkResponse.statusCode != 401 &&
                                error.networkResponse.statusCode != 404 &&
                                error.networkResponse.statusCode != 400)) {
                    new AlertDialog.Builder(MapsActivity.this)
                            .setMessage("Não foi possível carregar o veículo, verifique sua conexão com a internet.")
                            .setNeutralButton(android.R.string.ok, null)
                            .setPositiveButton("Tentar novamente", (dialog, which) -> getUpdateVehicle())
                            .show();
                }

                String message = error.getLocalizedMessage();
                if (!TextUtils.isEmpty(message)) {
                    Log.e(TAG, message);
                }
            };

            Type type = new TypeToken<Veiculo>() {
            }.getType();

            GsonRequest<Veiculo> jsonObjectRequest = new GsonRequest<Veiculo>(url, listener,
                    errorListener, type);

            // A 10-second timeout per attempt, with Volley's default retry count and backoff.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            app.addToRequestQueue(jsonObjectRequest, TAG);

        } else if (status == Rota.ROTA_CONCLUIDA) {
            mHandler.post(() -> showAlert());
        }
    }

    /**
     * Moves a marker in a straight line to the target over 2 seconds, one step every 16 ms on the
     * main thread. The start is read through a screen projection round trip, so it snaps to the
     * nearest screen pixel. Every caller in this class passes false for hideMarker, which leaves
     * the marker visible at the end.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 2000;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // The interpolator is linear, so t is the elapsed fraction of the 2000 ms; for
                // example at 500 ms t is 0.25, and the position is a quarter of the way from start
                // to target.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    private void myLocation() {

        // Needs one of the location permissions; without either it returns quietly and leaves the
        // camera where it is.
        FusedLocationProviderClient locationClient = new FusedLocationProviderClient(getBaseContext());

        if (ActivityCompat.checkSelfPermission(MapsActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(MapsActivity.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The last fix arrives when the task completes, not when it is asked for.
        locationClient.getLastLocation().addOnSuccessListener(location -> {
            // A device with no cached fix yields null, and the camera stays put. A fix zooms the
            // camera to 15 around it.
            if (location != null) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                LatLng latLng = new LatLng(lat, lng);

                CameraUpdate update = CameraUpdateFactory
                        .newLatLngZoom(latLng, 15);
                mMap.animateCamera(update);
            }
        });
    }

    /**
     * Caches the downloaded route in the retained fragment before drawing, so a later loadRota or
     * a recreation skips the download.
     */
    private Response.Listener<Rota> rotaListener = new Response.Listener<Rota>() {
        @Override
        public void onResponse(Rota response) {
            dataFragment.setRota(response);
            new RouteLoader()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
        }
    };

    /**
     * Error handler shared by the route and service-order requests. It logs every failure, stays
     * silent for 400, 401 and 404, and otherwise offers a retry that calls loadRota.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("OrbBus", "onErrorResponse");
            error.printStackTrace();

            if (error.networkResponse == null || (error.networkResponse.statusCode != 401
                    && error.networkResponse.statusCode != 404 && error.networkResponse.statusCode != 400)) {
                new AlertDialog.Builder(MapsActivity.this)
                        .setMessage("Não foi possível carregar a rota, verifique sua conexão com a internet.")
                        .setNeutralButton(android.R.string.ok, null)
                        .setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadRota();
                            }
                        })
                        .show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Flipping the flag ends LastUpdateTimeThread's loop, which had set it to true when it
        // started.
        mLastUpdateTimeIsUpdate = !mLastUpdateTimeIsUpdate;
        mLastUpdateTimeThread = null;
        // Unregisters whichever listener initConnectivityManager registered: the receiver before
        // API 24, the network callback from API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                unregisterReceiver(mInternetBroadcastReceiver);
            } catch (Exception ex) {

            }
        } else if (mNetworkCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }
        super.onDestroy();
    }

    /**
     * Once a second, while the flag stays true, posts a refresh of the last-update label: its
     * formatted time, orange at 1 minute of delay, red at 2 or more, gray otherwise, and a
     * one-time slide-in of the layout. It sets the flag on start and stops within a second of
     * onDestroy clearing it.
     */
    private class LastUpdateTimeThread extends Thread {
        @Override
        public void run() {
            super.run();
            mLastUpdateTimeIsUpdate = !mLastUpdateTimeIsUpdate;

            while (mLastUpdateTimeIsUpdate) {
                if (!TextUtils.isEmpty(mLastUpdateText)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mTextViewLastUpdate.setText(String.format("Última atualização: %s",
                                    formateDate(mLastUpdateText)));
                            int i = (int) getDelayMinutes();
                            if (i == 1) {
                                mTextViewLastUpdate.setTextColor(ContextCompat.getColor(MapsActivity.this, android.R.color.holo_orange_light));
                            } else if (i >= 2) {
                                mTextViewLastUpdate.setTextColor(ContextCompat.getColor(MapsActivity.this, android.R.color.holo_red_light));
                            } else {
                                mTextViewLastUpdate.setTextColor(ContextCompat.getColor(MapsActivity.this, android.R.color.darker_gray));
                            }

                            if (!mUpdateLayoutIsVisible) {
                                showLastUpdateLayout();
                                mUpdateLayoutIsVisible = !mUpdateLayoutIsVisible;
                            }
                        }
                    });
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns a Rota into map data off the main thread, then draws it on the main thread. The
     * "stops" and "paradas" lists share indexes, so the i-th marker is filed in mStops under the
     * i-th stop. The route must have at least one path point, because the start and end markers
     * read the first and last of them.
     */
    private class RouteLoader extends AsyncTask<Rota, Void, Map<String, ArrayList>> {
        @Override
        protected Map<String, ArrayList> doInBackground(Rota... rotas) {
            Map<String, ArrayList> data = new HashMap<>();
            Rota response = rotas[0];

            ArrayList<LatLng> path = new ArrayList<>(response.trajeto.size());
            ArrayList<MarkerOptions> stopsOptions = new ArrayList<>(response.paradas.size());

            int length = response.trajeto.size();
            for (int i = 0; i < length; i++) {
                TrajetoPonto point = response.trajeto.get(i);
                path.add(new LatLng(point.latitude, point.longitude));
            }

            length = response.paradas.size();
            for (int i = 0; i < length; i++) {
                RotaParada stop = response.paradas.get(i);
                MarkerOptions options = new MarkerOptions()
                        .position(new LatLng(stop.latitude, stop.longitude))
                        .title(stop.nome)
                        .draggable(false);

                // The scheduled time is shown as the marker snippet only on calibrated routes.
                if(rotaFlagCalibrada){
                    options.snippet(stop.horaProgramada);
                }

                stopsOptions.add(options);
            }

            data.put("path", path);
            data.put("stops", stopsOptions);
            data.put("paradas", response.paradas);

            return data;
        }

        @Override
        protected void onPostExecute(Map<String, ArrayList> map) {
            // Runs only once the map exists. By then onMapReady has finished on the same thread,
            // so mPlannedRoute and mCircleIcon are set.
            if (mMap != null) {
                ArrayList<LatLng> path = map.get("path");
                ArrayList<MarkerOptions> stopsOptions = map.get("stops");
                ArrayList<RotaParada> paradas = map.get("paradas");

                // A redraw, as on each resume, replaces the stop markers drawn before.
                for (Marker old : mStopsMarker) {
                    old.remove();
                }
                mStopsMarker.clear();
                mStops.clear();

                // Intersite stops use the scaled circle, centred; other routes use the stop pin,
                // anchored near its point.
                for (int i = 0; i < stopsOptions.size(); i++) {
                    MarkerOptions options = stopsOptions.get(i);
                    if (mRota.flagIntersites) {
                        options.icon(BitmapDescriptorFactory.fromBitmap(mCircleIcon));
                        options.anchor(0.5f, 0.5f);
                    } else {
                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stop));
                        options.anchor(0.38f, 0.75f);
                    }
                    Marker marker = mMap.addMarker(options);
                    mStopsMarker.add(marker);
                    mStops.put(marker.getId(), paradas.get(i));
                }

                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (LatLng point : path) {
                    builder.include(point);
                }

                mPlannedRoute.setVisible(true);
                mPlannedRoute.setPoints(path);

                if (mStartMarker != null) {
                    mStartMarker.remove();
                }

                if (mEndMarker != null) {
                    mEndMarker.remove();
                }

                mStartMarker = mMap.addMarker(new MarkerOptions()
                        .title("Início da rota")
                        .position(path.get(0))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_start))
                        .draggable(false));

                mEndMarker = mMap.addMarker(new MarkerOptions()
                        .title("Fim da rota")
                        .position(path.get(path.size() - 1))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_end))
                        .draggable(false));

                LatLng currentPosition = dataFragment.getVehicleLatLng();
                if (currentPosition == null) {
                    currentPosition = path.get(0);
                }

                if (!mRota.flagIntersites) {
                    dataFragment.getDirecao();
                }

                // Fits the camera to every path point with 16 pixels of padding.
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 16);
                mMap.animateCamera(update);
            }
        }
    }

    /**
     * AsyncTask form of the single-vehicle fetch. doInBackground only queues the Volley request
     * and returns, and the response feeds onProgressUpdate through publishProgress. An error other
     * than 400, 401 or 404 offers a retry that starts a new task.
     */
    public class VehicleUpdateTask extends AsyncTask<Void, Veiculo, Void> {
        boolean isExecuting = true;
        final MapsActivity mapsActivity = MapsActivity.this;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mIsStopping = false;
            if (mOrdemServico == null) return null;

            String url = String.format("https://www.bustracker.example/api/Mobile/GetVehicle"
                            + "?vehicleid=%1$d"
                            + "&ordemServicoId=%2$d"
                            + "&primeiraConsulta=true",
                    mOrdemServico.getVeiculoId(), mOrdemServico.getId());
            int status = checkRouteStatus(mRota);
            if (status == Rota.ROTA_EM_EXECUCAO) {
                AppController app = AppController.getInstance();
                Response.Listener<Veiculo> listener = response -> {
                    mUpdateTask = null;
                    if (response == null) {
                        isExecuting = false;
                        return;
                    }

                    mRota.FlagConcluida = response.getFlagConcluido();

                    publishProgress(response);

                    mHandler.post(() -> showDisconnected(false));
                };

                Response.ErrorListener errorListener = error -> {
                        if (error.networkResponse == null ||
                                (error.networkResponse.statusCode != 401 &&
                                        error.networkResponse.statusCode != 404 &&
                                        error.networkResponse.statusCode != 400)) {
                            new AlertDialog.Builder(MapsActivity.this)
                                    .setMessage("Não foi possível carregar o veículo, verifique sua conexão com a internet.")
                                    .setNeutralButton(android.R.string.ok, null)
                                    .setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            VehicleUpdateTask asyncTask = new VehicleUpdateTask();
                                            asyncTask.execute();
                                        }
                                    })
                                    .show();
                        }

                        String message = error.getLocalizedMessage();
                        if (!TextUtils.isEmpty(message)) {
                            Log.e(TAG, message);
                        }
                    };

                Type type = new TypeToken<Veiculo>() {
                }.getType();

                GsonRequest<Veiculo> jsonObjectRequest = new GsonRequest<Veiculo>(url, listener,
                        errorListener, type);

                app.addToRequestQueue(jsonObjectRequest, TAG);

            } else if (status == Rota.ROTA_CONCLUIDA) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAlert();
                    }
                });
                isExecuting = false;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Veiculo... values) {
            // Same marker handling as the other single-vehicle paths: cache the position and
            // rotation in the retained fragment, create the marker if needed, then animate it, and
            // hide the spinner.
            Veiculo vehicle = values[0];
            LatLng curLatLng = new LatLng(vehicle.getLatitude(), vehicle.getLongitude());
            dataFragment.setVehicleLatLng(curLatLng);
            dataFragment.setDirecao(vehicle.getD());
            if (mVehicleMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(curLatLng)
                        .rotation(vehicle.getD())
                        .visible(true)
                        .draggable(false);
                mVehicleMarker = mMap.addMarker(markerOptions);

                mVehicleMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_green));
            }

            if (mVehicleMarker != null) {
                mLastUpdateText = vehicle.getAtualizadoEm();
                if (mOrdemServico.getVeiculoId() == vehicle.getId()) {
                    if (!mVehicleMarker.isVisible()) {
                        mVehicleMarker.setVisible(true);
                        dataFragment.setIsVehicleVisible(true);
                    }

                    animateMarker(mVehicleMarker, curLatLng, false);
                    mVehicleMarker.setTitle(mOrdemServico.getVeiculo());
                    mVehicleMarker.setAnchor(0.5f, 0.5f);
                    mVehicleMarker.setInfoWindowAnchor(0.5f, 0.5f);
                    mVehicleMarker.setFlat(true);
                    mVehicleMarker.setRotation(vehicle.getD());
                    if (!isIconVehicleChange) {
                        isIconVehicleChange = true;
                        mVehicleMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_green));
                    }
                }
            }

            MapsActivity.this.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void v) {
        }
    }

    /**
     * Loads every vehicle once for the all-vehicles and intersite modes. Intersite routes POST
     * with the route id and other modes GET every vehicle with a service order. A failure shows a
     * snackbar whose action starts a new task.
     */
    private class GetAllVehiclesAsyncTask extends AsyncTask<Void, ArrayList<VeiculoUpdate>, Void> {

        Snackbar snackbar;

        @Override
        protected Void doInBackground(Void... params) {
            String routeUrl = "https://www.bustracker.example/api/Mobile/GetVehicleByRouteIntersites?routeID=" + mRota.id;
            String _url = !mRota.flagIntersites ? "https://www.bustracker.example/api/Veiculo/GetVehiclesStatusWithOs" : routeUrl;

            Type type = new TypeToken<ArrayList<VeiculoUpdate>>() {
            }.getType();

            GsonRequest<ArrayList<VeiculoUpdate>> request = new GsonRequest<>(
                    mRota.flagIntersites ? Request.Method.POST : Request.Method.GET,
                    _url, "",
                    response -> {
                        publishProgress(response);

                        mHandler.post(() -> {
                            if (snackbar != null && snackbar.isShown()) {
                                snackbar.dismiss();
                            }
                        });
                    },
                    error -> mHandler.post(() -> {
                        snackbar = Snackbar.make(findViewById(R.id.mainLayout), "ERRO AO CONECTAR", Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("TENTAR NOVAMENTE", view -> {
                            GetAllVehiclesAsyncTask asyncTask = new GetAllVehiclesAsyncTask();
                            asyncTask.execute();
                            snackbar.dismiss();
                            snackbar = null;
                        });

                        snackbar.show();
                    }),
                    type);

            // 40-second timeout per attempt with Volley's default retries, since this request can
            // return many vehicles.
            request.setRetryPolicy(new DefaultRetryPolicy(40000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            AppController.getInstance().addToRequestQueue(request, TAG);
            return null;
        }

        @Override
        protected void onProgressUpdate(ArrayList<VeiculoUpdate>... values) {
            super.onProgressUpdate(values);

            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            if (values.length > 0) {
                LatLngBounds.Builder builder = null;
                if (isShowMarkers) {
                    builder = new LatLngBounds.Builder();
                }

                for (VeiculoUpdate vehicle : values[0]) {
                    // Intersite vehicles use getLt and getLg for position and are always shown.
                    // Other vehicles use getLat and getLng and are shown or removed according to
                    // getW.
                    if (mRota.flagIntersites) {
                        Marker marker = mVehcilesMarker.get(vehicle.getI());
                        LatLng latLng = new LatLng(vehicle.getLt(), vehicle.getLg());
                        if (marker == null) {
                            marker = mMap.addMarker(new MarkerOptions()
                                    .visible(true)
                                    .title(vehicle.getS())
                                    .position(latLng)
                                    .rotation(vehicle.getD())
                                    .draggable(false));

                            mVehcilesMarker.append(vehicle.getI(), marker);
                        } else {
                            marker.setVisible(true);
                            marker.setDraggable(false);
                            marker.setTitle(vehicle.getS());
                            marker.setRotation(vehicle.getD());
                        }

                        marker.setAnchor(0.55f, 0.5f);
                        marker.setInfoWindowAnchor(0.5f, 0.3f);

                        if (!vehicle.getF() && vehicle.getD() == 0) {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_gray));
                        } else {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_green));
                        }

                        animateMarker(marker, latLng, false);

                    } else {
                        if(vehicle.getW() != null) {
                            if (isShowMarkers) {
                                builder.include(new LatLng(vehicle.getLat(), vehicle.getLng()));
                            }

                            Marker marker = mVehcilesMarker.get(vehicle.getI());
                            LatLng latLng = new LatLng(vehicle.getLat(), vehicle.getLng());

                            if (marker == null) {
                                marker = mMap.addMarker(new MarkerOptions()
                                        .visible(true)
                                        .title(vehicle.getS())
                                        .position(latLng)
                                        .rotation(vehicle.getD())
                                        .draggable(false));

                                mVehcilesMarker.append(vehicle.getI(), marker);
                            } else {
                                marker.setVisible(true);
                                marker.setDraggable(false);
                                marker.setTitle(vehicle.getS());
                                marker.setRotation(vehicle.getD());
                            }

                            int markerId = Integer.parseInt(marker.getId().replaceAll("[^\\d]", ""));
                            mMarkerStops.append(markerId, vehicle);

                            marker.setAnchor(0.55f, 0.5f);
                            marker.setInfoWindowAnchor(0.5f, 0.3f);

                            if (!vehicle.getF() && vehicle.getD() == 0) {
                                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_gray));
                            } else {
                                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_green));
                            }

                            animateMarker(marker, latLng, false);
                        } else {
                            Marker marker = mVehcilesMarker.get(vehicle.getI());
                            mVehcilesMarker.remove(vehicle.getI());
                            if (marker != null) {
                                int markerId = Integer.parseInt(marker.getId().replaceAll("[^\\d]", ""));
                                mMarkerStops.remove(markerId);
                                marker.remove();
                            }
                        }
                    }
                }

                // The first non-intersite batch fits the camera to the shown vehicles. With none
                // shown, the bounds builder has no points and build throws IllegalStateException,
                // so the toast reports that no vehicle has a service order.
                if (isShowMarkers && !mRota.flagIntersites) {
                    isShowMarkers = false;
                    try {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 15));
                    } catch (IllegalStateException ex) {
                        mHandler.post(() -> Toast.makeText(MapsActivity.this, "Não há veículos com OS", Toast.LENGTH_LONG).show());
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Polls every vehicle with a service order every 5 seconds until cancelled, each poll with an
     * 8-second timeout. A response hides the disconnected banner and an error shows it. Updates
     * are handled like the non-intersite path of GetAllVehiclesAsyncTask, including the one-time
     * camera fit.
     */
    private class VehiclesUpdate extends AsyncTask<Void, ArrayList<VeiculoUpdate>, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Type type = new TypeToken<ArrayList<VeiculoUpdate>>() {
            }.getType();
            while (!isCancelled()) {
                GsonRequest<ArrayList<VeiculoUpdate>> request = new GsonRequest<>(Request.Method.GET,
                        "https://www.bustracker.example/api/Veiculo/GetVehiclesStatusWithOs", "",
                        response -> {
                            publishProgress(response);
                            mHandler.post(() -> showDisconnected(false));
                        },
                        error -> mHandler.post(() -> showDisconnected(true)),
                        type);

                request.setRetryPolicy(new DefaultRetryPolicy(8000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                AppController.getInstance().addToRequestQueue(request, TAG);

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ArrayList<VeiculoUpdate>... values) {
            super.onProgressUpdate(values);

            if (values.length > 0) {
                LatLngBounds.Builder builder = null;
                if (isShowMarkers) {
                    builder = new LatLngBounds.Builder();
                }

                for (VeiculoUpdate vehicle : values[0]) {
                    if(vehicle.getW() != null) {
                        if (isShowMarkers) {
                            builder.include(new LatLng(vehicle.getLat(), vehicle.getLng()));
                        }

                        Marker marker = mVehcilesMarker.get(vehicle.getI());
                        LatLng latLng = new LatLng(vehicle.getLat(), vehicle.getLng());

                        if (marker == null) {
                            marker = mMap.addMarker(new MarkerOptions()
                                    .visible(true)
                                    .title(vehicle.getS())
                                    .position(latLng)
                                    .rotation(vehicle.getD())
                                    .draggable(false));

                            mVehcilesMarker.append(vehicle.getI(), marker);
                        } else {
                            marker.setVisible(true);
                            marker.setDraggable(false);
                            marker.setTitle(vehicle.getS());
                            marker.setRotation(vehicle.getD());
                        }

                        int markerId = Integer.parseInt(marker.getId().replaceAll("[^\\d]", ""));
                        mMarkerStops.append(markerId, vehicle);

                        marker.setAnchor(0.55f, 0.5f);
                        marker.setInfoWindowAnchor(0.5f, 0.3f);

                        if (!vehicle.getF() && vehicle.getD() == 0) {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_gray));
                        } else {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_green));
                        }

                        animateMarker(marker, latLng, false);
                    } else {
                        Marker marker = mVehcilesMarker.get(vehicle.getI());
                        mVehcilesMarker.remove(vehicle.getI());
                        if (marker != null) {
                            int markerId = Integer.parseInt(marker.getId().replaceAll("[^\\d]", ""));
                            mMarkerStops.remove(markerId);
                            marker.remove();
                        }
                    }
                }

                if (isShowMarkers) {
                    isShowMarkers = false;
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 15));
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Polls the intersite route's vehicles by POST every 5 seconds until cancelled, each poll with
     * a 16-second timeout. A vehicle whose fc field is true is created or updated on the map; one
     * whose fc is false has its marker removed. The icon is gray when fi is false and getD is
     * exactly 0.
     */
    class VehiclesIntersitesUpdate extends AsyncTask<Void, ArrayList<Veiculo>, Void> {
        final MapsActivity mapsActivity = MapsActivity.this;

        private VehiclesIntersitesUpdate() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String url = "https://www.bustracker.example/api/Mobile/GetVehicleByRouteIntersites?routeID=" + mRota.id;
            Type type = new TypeToken<ArrayList<Veiculo>>() {
            }.getType();
            while (!isCancelled()) {
                GsonRequest<ArrayList<Veiculo>> request = new GsonRequest<>(Request.Method.POST,
                        url, "",
                        response -> {
                            publishProgress(response);
                            mHandler.post(() -> showDisconnected(false));
                        },
                        error -> mHandler.post(() -> showDisconnected(true)),
                        type);

                request.setRetryPolicy(new DefaultRetryPolicy(16000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                AppController.getInstance().addToRequestQueue(request, TAG);

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(ArrayList<Veiculo>... values) {
            super.onProgressUpdate(values);

            if (values.length > 0) {
                for (Veiculo vehicle : values[0]) {
                    Marker marker = mVehcilesMarker.get(vehicle.i);
                    LatLng latLng = new LatLng(vehicle.getLatitude(), vehicle.getLongitude());

                    if (vehicle.fc) {
                        if (marker == null) {
                            marker = mMap.addMarker(new MarkerOptions()
                                    .visible(true)
                                    .title(vehicle.s)
                                    .position(latLng)
                                    .rotation(vehicle.getD())
                                    .draggable(false));
                            mVehcilesMarker.append(vehicle.i, marker);
                        } else {
                            marker.setVisible(true);
                            marker.setDraggable(false);
                            marker.setTitle(vehicle.s);
                            marker.setRotation(vehicle.getD());
                        }

                        marker.setAnchor(0.55f, 0.5f);
                        marker.setInfoWindowAnchor(0.5f, 0.3f);

                        if (!vehicle.fi && vehicle.getD() == 0) {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_gray));
                        } else {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_green));
                        }

                        animateMarker(marker, latLng, false);
                    } else {
                        if (marker != null) {
                            marker.remove();
                        }
                        mVehcilesMarker.remove(vehicle.i);
                    }
                }
            }
        }
    }
}
