/*
 * Opens MapsActivity the way a user does, by tapping a row of the route list. It then checks what
 * the map shows: the route line, its stops and camera, the bus and its moves, state messages,
 * estimates, map options, fleet mode and retries after failed loads. The backend moves vehicles
 * only when advance is called, and the tests let the screen see those moves only after connectHub
 * has brought about a hub handshake. Markers are found by title or by the green bus icon.
 */
package br.zalmemex.orbbus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;

import br.zalmemex.orbbus.models.Rota;
import br.zalmemex.orbbus.ui.activities.MainActivity;
import br.zalmemex.orbbus.ui.activities.MapsActivity;
import br.zalmemex.orbbus.ui.activities.adapters.RouteAdapter;
import br.zalmemex.orbbus.ui.activities.fragments.RouteListFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapsTest extends AppTestSupport {

    private static final String ROUTE_1 = "Linha Centro - Ida";

    /** Logs in, loads the route list and taps the named route, as a user does. */
    private static MapsActivity openRoute(String nome) {
        MainActivity main = start(MainActivity.class, loginMaria());
        ListView list = main.findViewById(android.R.id.list);
        // The list belongs to the RouteListFragment in the routes container; its adapter fills
        // once the routes load.
        RouteAdapter adapter = (RouteAdapter) ((RouteListFragment) main.getSupportFragmentManager().findFragmentById(R.id.routes)).getListAdapter();
        pumpUntil(() -> adapter.getCount() > 0);
        // Walks the adapter until the name matches, so the name has to be in the list.
        int position = 0;
        while (!adapter.getItem(position).nome.equals(nome)) position++;
        // The click reaches onListItemClick, which builds the MapsActivity intent. Robolectric
        // only records that intent, so started picks it up and the screen is launched here.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        MapsActivity maps = start(MapsActivity.class, started(main, MapsActivity.class));
        pump(100);
        return maps;
    }

    private static GoogleMap map(MapsActivity maps) {
        return ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) if (title.equals(marker.getTitle())) return marker;
        return null;
    }

    private static Marker busOf(GoogleMap map) {
        for (Marker marker : map.getMarkers()) {
            // The bus is told apart from the stops by its green bus icon; markers with no icon are
            // skipped.
            if (marker.getIcon() != null && marker.getIcon().resourceId == R.drawable.ic_bus_green) return marker;
        }
        return null;
    }

    private static boolean near(LatLng a, double lat, double lng) {
        // A tolerance of 1e-5 degrees, about a meter, absorbs floating point error in the
        // positions.
        return Math.abs(a.latitude - lat) < 1e-5 && Math.abs(a.longitude - lng) < 1e-5;
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The device reports that its network is up (or lost) to every registered callback. */
    private static void network(boolean available) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // The callbacks are called directly, as the system would call them on a network
            // change.
            if (available) callback.onAvailable(ShadowNetwork.newInstance(1));
            else callback.onLost(ShadowNetwork.newInstance(1));
        }
    }

    /** The network comes up and the screen's hub connection completes its handshake. */
    private static void connectHub() {
        // The count is read before the network comes up, so only a handshake after it ends the
        // wait.
        int before = backend.hubHandshakes();
        network(true);
        pumpUntil(() -> backend.hubHandshakes() > before);
    }

    @Test
    public void theRouteIsDrawnWithItsStopsAndTheCameraFitsIt() {
        GoogleMap map = map(openRoute(ROUTE_1));
        // The end marker is the sign that the route has been drawn.
        pumpUntil(() -> marker(map, "Fim da rota") != null);

        Polyline path = map.getPolylines().get(0);
        assertTrue(path.isVisible());
        assertEquals(8, path.getPoints().size());
        assertTrue(near(marker(map, "Início da rota").getPosition(), -16.6900, -49.2750));
        assertTrue(near(marker(map, "Fim da rota").getPosition(), -16.6770, -49.2550));
        // The bounds run from the start of this route at the southwest corner to its end at the
        // northeast corner.
        assertTrue(near(map.getCamera().bounds.southwest, -16.6900, -49.2750));
        assertTrue(near(map.getCamera().bounds.northeast, -16.6770, -49.2550));

        // A stop's info window shows its time and whether it is covered.
        View window = map.getInfoWindowAdapter().getInfoContents(marker(map, "Praça Cívica"));
        assertEquals("Horário: 07:50", ((TextView) window.findViewById(R.id.text2)).getText().toString());
        assertEquals("Ponto coberto", ((TextView) window.findViewById(R.id.text3)).getText().toString());
    }

    @Test
    public void aRunningRouteShowsItsBusWhichTheHubMovesUntilArrival() {
        MapsActivity maps = openRoute(ROUTE_1);
        GoogleMap map = map(maps);
        pumpUntil(() -> busOf(map) != null);
        assertEquals("ONB-015 - Carlos Souza", maps.getSupportActionBar().getSubtitle().toString());
        assertTrue(((TextView) maps.findViewById(R.id.lastUpdate)).getText().toString().startsWith("Última atualização: "));
        // Before any hub connection, the bus is still at the start of the route after this wait.
        pump(2500);
        assertTrue(near(busOf(map).getPosition(), -16.6900, -49.2750));

        connectHub();
        // One advance moves the bus to the next position. Six more bring it to the end of the
        // route, where its marker is removed and the finished dialog shows.
        backend.advance();
        pumpUntil(() -> near(busOf(map).getPosition(), -16.6880, -49.2720));

        for (int i = 0; i < 6; i++) backend.advance();
        pumpUntil(() -> busOf(map) == null);
        assertEquals("Essa rota já foi concluída.", dialogMessage());
    }

    @Test
    public void theRouteStateDecidesTheMessage() {
        openRoute("Linha Aeroporto");
        pumpUntil(() -> dialogMessage().equals("Essa rota já foi concluída."));

        // Clears the recorded dialogs so the next wait cannot see the first screen's dialog.
        ShadowDialog.reset();
        openRoute("Linha Especial");
        pumpUntil(() -> dialogMessage().equals("O ônibus designado para essa rota não foi definido pelo embarcador."));

        MapsActivity waiting = openRoute("Linha Noturna");
        pumpUntil(() -> texts(waiting.getWindow().getDecorView()).contains("Aguardando início da rota"));
        // On a route that has not started, tapping the update time says the information is not
        // delayed.
        waiting.findViewById(R.id.update_time_layout).performClick();
        assertEquals("Informações sem atraso", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void losingTheConnectionShowsTheBannerAndAnUpdateHidesIt() {
        MapsActivity maps = openRoute(ROUTE_1);
        pumpUntil(() -> busOf(map(maps)) != null);
        View banner = maps.findViewById(R.id.disconnected);
        assertEquals(View.GONE, banner.getVisibility());

        network(false);
        // Losing the network shows the banner within this wait; a hub update after reconnecting
        // hides it.
        pump(600);
        assertEquals(View.VISIBLE, banner.getVisibility());

        connectHub();
        backend.advance();
        pumpUntil(() -> banner.getVisibility() == View.GONE);
    }

    @Test
    public void theNetworkComingBackReplacesTheHubOnceAndAClosedScreenStopsListening() {
        GoogleMap map = map(openRoute(ROUTE_1));
        pumpUntil(() -> busOf(map) != null);
        connectHub();
        // A second network availability replaces the hub connection with a new handshake, and the
        // count after it is the baseline.
        pump(500);
        connectHub();
        int handshakes = backend.hubHandshakes();
        for (int i = 0; i < 7; i++) backend.advance();
        pumpUntil(() -> busOf(map) == null);
        // The replaced hub's close neither builds another hub nor restarts the one the route's end cleared.
        pump(300);
        // Six seconds of main looper time let any delayed reconnect run before the count is
        // compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(handshakes, backend.hubHandshakes());

        // Closing the screens must leave no network callback registered.
        closeScreens();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void anErrorNoOneCatchesStillReachesTheSystemsHandler() throws InterruptedException {
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        // The recorder is set before the screen opens, so any handler installed during startup
        // finds it as the default to pass errors on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            openRoute(ROUTE_1);
            Thread failing = new Thread(() -> {
                throw new IllegalStateException("falha");
            });
            failing.start();
            failing.join();
            // The error thrown on a plain thread must reach the recorder exactly once.
            assertEquals(1, crashes.size());
        } finally {
            // Restores the previous handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    private static void askEstimate(MapsActivity maps, String stop) {
        GoogleMap map = map(maps);
        pumpUntil(() -> busOf(map) != null && marker(map, stop) != null);
        ImageButton estimate = maps.findViewById(R.id.buttonEstimate);
        // The estimate button shows only after a stop marker is tapped, and the estimate is asked
        // for through the dialog's positive button.
        assertEquals(View.GONE, estimate.getVisibility());
        map.performMarkerClick(marker(map, stop));
        assertEquals(View.VISIBLE, estimate.getVisibility());
        estimate.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aShipperWithEstimatesGetsTheTimeToATappedStop() {
        MapsActivity maps = openRoute(ROUTE_1);
        askEstimate(maps, "Praça Cívica");
        pumpUntil(() -> texts(maps.getWindow().getDecorView()).contains("Tempo estimado: "));
    }

    @Test
    public void anUncalibratedRouteSaysItHasNoEstimate() {
        // The route row passes its calibration flag to the screen, and this route gets the
        // not-calibrated message instead of a time.
        MapsActivity maps = openRoute("Linha Centro - Volta");
        askEstimate(maps, "Praça Cívica");
        pumpUntil(() -> texts(maps.getWindow().getDecorView()).contains("Rota não está calibrada"));
    }

    @Test
    public void trafficMapTypeLocationButtonAndUp() {
        // The opc4 setting is stored before the screen opens, and with it the map starts with
        // traffic on.
        app().getSharedPreferences("configuracao", Context.MODE_PRIVATE).edit().putBoolean("opc4", true).apply();
        MapsActivity maps = openRoute(ROUTE_1);
        GoogleMap map = map(maps);
        assertTrue(map.isTrafficEnabled());

        maps.onOptionsItemSelected(new RoboMenuItem(R.id.action_map_hybrid));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        // The chosen map type is kept in the activity's own preferences under mapType.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, maps.getPreferences(Context.MODE_PRIVATE).getInt("mapType", 0));

        ImageButton location = maps.findViewById(R.id.buttonLocation);
        // Each tap toggles the location button's alpha, first to 0.8 and then to 0.6.
        location.performClick();
        assertEquals(0.8f, location.getAlpha(), 0.001);
        location.performClick();
        assertEquals(0.6f, location.getAlpha(), 0.001);

        // Up is handled, and MainActivity is the declared parent.
        assertTrue(maps.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(maps).getComponent().getClassName());
    }

    @Test
    public void fleetModeShowsTheVehiclesWithAServiceOrderAndTheTappedOnesRoute() {
        // The opc3 setting turns the screen to fleet mode.
        app().getSharedPreferences("configuracao", Context.MODE_PRIVATE).edit().putBoolean("opc3", true).apply();
        MapsActivity maps = openRoute("Carregar frota");
        GoogleMap map = map(maps);
        // Six vehicles show, and the one checked here has no marker.
        pumpUntil(() -> map.getMarkers().size() == 6);
        assertNull(marker(map, "ONB-021"));
        assertNotNull(map.getCamera().bounds);

        // Tapping a vehicle draws its route as the newest line and adds three markers, so six
        // become nine. The update line then shows the route's name.
        map.performMarkerClick(marker(map, "ONB-016"));
        List<Polyline> lines = map.getPolylines();
        assertEquals(4, lines.get(lines.size() - 1).getPoints().size());
        assertEquals(9, map.getMarkers().size());
        assertEquals("Linha Centro - Volta", ((TextView) maps.findViewById(R.id.lastUpdate)).getText().toString());

        // A tap on empty map removes that route again, leaving six markers.
        map.performMapClick(new LatLng(-16.7, -49.2));
        assertEquals(6, map.getMarkers().size());
    }

    @Test
    public void anIntersitesRouteShowsItsVehiclesMovedByTheHubAndCircleStops() {
        MapsActivity maps = openRoute("Expresso Intersites");
        GoogleMap map = map(maps);
        pumpUntil(() -> marker(map, "ONB-018") != null && marker(map, "ONB-019") != null && marker(map, "Unidade Sul") != null);
        // This stop's icon is a drawn bitmap rather than a resource.
        assertNotNull(marker(map, "Unidade Sul").getIcon().bitmap);

        connectHub();
        // A hub update moves a vehicle of this route too.
        backend.advance();
        pumpUntil(() -> near(marker(map, "ONB-018").getPosition(), -16.6950, -49.2450));
    }

    @Test
    public void aFailedRouteLoadOffersARetry() {
        backend.setFailing("/api/mobile/getrota/");
        MapsActivity maps = openRoute(ROUTE_1);
        pumpUntil(() -> dialogMessage().startsWith("Não foi possível carregar a rota"));

        backend.setFailing(null);
        // An answer delayed past the app's timeouts makes the retry fail again, shown in a new
        // dialog rather than the first one.
        slowNetwork(10500);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pumpUntil(() -> ShadowDialog.getLatestDialog() != failed && dialogMessage().startsWith("Não foi possível carregar a rota"));

        // A short delay lets the second retry succeed and draw the route.
        slowNetwork(150);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pumpUntil(() -> marker(map(maps), "Fim da rota") != null);
    }

    @Test
    public void aFailedVehicleLoadOffersARetry() {
        // Same flow for the vehicle request: the retry succeeds once the backend answers again.
        backend.setFailing("/api/mobile/getvehicle");
        MapsActivity maps = openRoute(ROUTE_1);
        pumpUntil(() -> dialogMessage().startsWith("Não foi possível carregar o veículo"));

        backend.setFailing(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pumpUntil(() -> busOf(map(maps)) != null);
    }

    @Test
    public void aFleetWithNoServiceOrderSaysSo() {
        app().getSharedPreferences("configuracao", Context.MODE_PRIVATE).edit().putBoolean("opc3", true).apply();
        // Logs in another account, whose fleet has no vehicle with a service order.
        Intent main = login("joao", "rota2024");
        // The screen is started directly, skipping the list, with a route that carries only the
        // fleet row's name.
        MapsActivity maps = start(MapsActivity.class, intent(MapsActivity.class).putExtra("rota", fleetRow()));
        pumpUntil(() -> "Não há veículos com OS".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(map(maps).getMarkers().size() > 0);
        // Only checks that the login opened a next screen.
        assertNotNull(main);
    }

    /**
     * A route with only its name set, named like the fleet row of the list.
     */
    private static Rota fleetRow() {
        Rota frotas = new Rota();
        frotas.nome = "Carregar frota";
        return frotas;
    }
}
