/*
 * Drives BestRouteActivity as a logged-in user. Searching a place and picking it from the bottom
 * sheet, or using the device location, reveals the round button. That button lists the routes near
 * the place below a header with shift and direction controls. The tests wait for network threads
 * with pump and pumpUntil, and they lay the recycler views out by hand before reading rows. A
 * tapped route is handed to DetailPlaceActivity, whose toolbar and map are checked as well.
 */
package br.zalmemex.orbbus;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import br.zalmemex.orbbus.models.BestRoute;
import br.zalmemex.orbbus.singletons.GoogleApiSingleton;
import br.zalmemex.orbbus.ui.activities.BestRouteActivity;
import br.zalmemex.orbbus.ui.activities.DetailPlaceActivity;
import br.zalmemex.orbbus.ui.activities.adapters.BottomSheetAdapter;
import br.zalmemex.orbbus.ui.activities.adapters.MarkerInfoWindowAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BestRouteTest extends AppTestSupport {

    @Before
    public void freshGoogleApi() throws Exception {
        // The singleton keeps the first context it was given; each test has a new application.
        Field singleton = GoogleApiSingleton.class.getDeclaredField("sGoogleApiSingleton");
        // The field is private and static, so it is opened first and then cleared by passing null
        // as the instance.
        singleton.setAccessible(true);
        singleton.set(null, null);
        // Each test starts with a stored session; loginMaria logs in only when the Token
        // preferences are empty.
        loginMaria();
    }

    private static BestRouteActivity open() {
        BestRouteActivity activity = start(BestRouteActivity.class, intent(BestRouteActivity.class));
        // Gives the screen's first requests time to answer on the main looper before the test
        // reads the screen.
        pump(200);
        return activity;
    }

    private static SearchView search(BestRouteActivity activity) {
        return activity.findViewById(R.id.search_view);
    }

    private static RecyclerView sheet(BestRouteActivity activity) {
        return activity.findViewById(R.id.bottom_sheet);
    }

    private static RecyclerView routes(BestRouteActivity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    private static View row(RecyclerView list, int position) {
        // The fixed measure and layout bind the rows before the lookup;
        // findViewHolderForAdapterPosition returns null for a position with no bound view. 720 px
        // is the configured 360 dp width at xhdpi's density of 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Searches the place and picks the first result in the bottom sheet. */
    private static void choose(BestRouteActivity activity, String query) {
        // The second argument submits the query, as the keyboard's search key would.
        search(activity).setQuery(query, true);
        pump(100);
        row(sheet(activity), 1).performClick();
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Gives an empty string before any dialog exists, so pumpUntil conditions can compare
        // messages without a null check.
        return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aSearchListsThePlacesAndIsOfferedAgainAsASuggestion() {
        BestRouteActivity activity = open();
        search(activity).setQuery("praça", true);
        pump(100);

        BottomSheetAdapter sheet = (BottomSheetAdapter) sheet(activity).getAdapter();
        // Three places come back for the query, and the sheet opens fully to show them.
        assertEquals(3, sheet.getAddress().size());
        assertEquals("Praça Dr. Pedro Ludovico Teixeira, Centro, Goiânia - GO", ((TextView) row(sheet(activity), 1).findViewById(R.id.text1)).getText().toString());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet(activity)).getState());

        // A second screen offers the earlier query as its only suggestion; column 1 of the cursor
        // holds its text.
        BestRouteActivity again = open();
        assertEquals(1, search(again).getSuggestionsAdapter().getCount());
        android.database.Cursor suggestions = search(again).getSuggestionsAdapter().getCursor();
        suggestions.moveToFirst();
        assertEquals("praça", suggestions.getString(1));
    }

    @Test
    public void aChosenPlaceOrMyLocationShowsTheRoundButton() {
        BestRouteActivity activity = open();
        View fab = activity.findViewById(R.id.fab);
        // The round button stays hidden until a place is chosen, and choosing a place replaces the
        // query with that place's full name.
        assertEquals(View.GONE, fab.getVisibility());
        choose(activity, "Tamandaré");
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals("Praça Tamandaré, Setor Oeste, Goiânia - GO", search(activity).getQuery().toString());

        BestRouteActivity located = open();
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled and given a last known fix before the tap, so a location is
        // there when the button asks for it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-16.6905);
        fix.setLongitude(-49.2755);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        located.findViewById(R.id.mylocation).performClick();
        pump(100);
        assertEquals("Minha localização", search(located).getQuery().toString());
        assertEquals(View.VISIBLE, located.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void theHeaderLoadsTheShiftsAndExpandsAndCollapses() {
        BestRouteActivity activity = open();
        View header = row(routes(activity), 0);
        Spinner turnos = header.findViewById(R.id.turnos);
        // The shifts arrive over the network, so the test waits for both before it reads the
        // first.
        pumpUntil(() -> turnos.getAdapter() != null && turnos.getAdapter().getCount() == 2);
        assertEquals("Manhã", turnos.getAdapter().getItem(0));

        // Each tap on the header toggles its extra controls.
        header.performClick();
        assertEquals(View.VISIBLE, header.findViewById(R.id.more_layout).getVisibility());
        header.performClick();
        assertEquals(View.GONE, header.findViewById(R.id.more_layout).getVisibility());

        // When the shift endpoint answers with nothing, the spinner still gets an adapter, with no
        // items.
        backend.setEmpty("/api/turno/");
        Spinner none = row(routes(open()), 0).findViewById(R.id.turnos);
        pumpUntil(() -> none.getAdapter() != null);
        assertEquals(0, none.getAdapter().getCount());
    }

    private static BestRouteActivity routesNear(String place) {
        BestRouteActivity activity = open();
        View header = row(routes(activity), 0);
        // Waits until the shift spinner is filled, so the header is loaded before the place and
        // direction are set and the button is pressed.
        pumpUntil(() -> ((Spinner) header.findViewById(R.id.turnos)).getAdapter() != null);
        choose(activity, place);
        ((RadioButton) header.findViewById(R.id.ida)).setChecked(true);
        activity.findViewById(R.id.fab).performClick();
        return activity;
    }

    @Test
    public void theRoundButtonListsTheClosestRoutesWithWalkingTimeAndDistance() {
        BestRouteActivity activity = routesNear("Tamandaré");
        // Two items: the header at position 0 and one nearby route.
        pumpUntil(() -> routes(activity).getAdapter().getItemCount() == 2);

        View route = row(routes(activity), 1);
        assertEquals("Linha Centro - Ida", ((TextView) route.findViewById(R.id.title)).getText().toString());
        assertEquals("Quantidade de pessoas: 0/40", ((TextView) route.findViewById(R.id.qtde)).getText().toString());
        // Time and distance come from the walking directions for this route.
        assertEquals("1 min", ((TextView) route.findViewById(R.id.time)).getText().toString());
        assertEquals("77 m", ((TextView) route.findViewById(R.id.distance)).getText().toString());

        // Without walking directions the row shows no time or distance, not the last ones.
        backend.setFailing("/maps/api/directions/");
        activity.findViewById(R.id.fab).performClick();
        // row lays the list out again on each check, so the text is read from the freshly bound
        // row.
        pumpUntil(() -> ((TextView) row(routes(activity), 1).findViewById(R.id.time)).getText().length() == 0);
        assertEquals("", ((TextView) row(routes(activity), 1).findViewById(R.id.distance)).getText().toString());
    }

    @Test
    public void neitherDirectionOrNoRouteNearbyIsSaid() {
        BestRouteActivity activity = open();
        row(routes(activity), 0);
        choose(activity, "Tamandaré");
        // No direction is checked, so the dialog is there at once, with no pumping.
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Selecionar ida ou volta.", dialogMessage());

        // No route runs near this place, and the screen says so in a dialog once the search
        // answers.
        routesNear("Serra Dourada");
        pumpUntil(() -> dialogMessage().equals("Nenhuma rota foi encontrada"));
    }

    @Test
    public void aTappedRouteOpensItsWalkToTheStopOnAMap() {
        BestRouteActivity activity = routesNear("Tamandaré");
        pumpUntil(() -> routes(activity).getAdapter().getItemCount() == 2);
        row(routes(activity), 1).performClick();
        // started skips the other intents the screen sent and returns the one for
        // DetailPlaceActivity; its "data" extra is the tapped route.
        Intent detail = started(activity, DetailPlaceActivity.class);
        assertEquals("Linha Centro - Ida", ((BestRoute) detail.getSerializableExtra("data")).getNome());

        DetailPlaceActivity place = start(DetailPlaceActivity.class, detail);
        pump(100);
        assertEquals("Linha Centro - Ida", place.getTitle().toString());
        // The subtitle joins the row's time and distance with a dash.
        assertEquals("1 min - 77 m", ((Toolbar) place.findViewById(R.id.toolbar)).getSubtitle().toString());
        GoogleMap map = ((MapView) place.findViewById(R.id.mapView)).getMap();
        // A start marker and a marker with the man icon, joined by a two-point line.
        assertEquals(2, map.getMarkers().size());
        assertEquals("Início", map.getMarkers().get(0).getTitle());
        assertEquals(R.drawable.man, map.getMarkers().get(1).getIcon().resourceId);
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        assertTrue(map.getInfoWindowAdapter() instanceof MarkerInfoWindowAdapter);
    }
}
