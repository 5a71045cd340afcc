/*
 * Robolectric tests of the main route list, its filter screen, search, fleet mode, menu items,
 * load retry and round button, built on helpers inherited from AppTestSupport such as launch,
 * start, pumpUntil, menu, loginMaria and backend. The list is always read through the adapter of
 * the RouteListFragment found at R.id.routes. The usual path is loaded, then a user action, then
 * names. loaded waits until the adapter has rows, and names turns them into route names.
 * filterAndReturn drives ListFilterActivity and feeds its result back to the list. Tests share
 * state through the "configuracao" preferences (opc1, opc3, opc4) and the backend's failing mode,
 * so each test that changes the backend resets it in a finally block.
 */
package br.zalmemex.orbbus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import br.zalmemex.orbbus.models.Rota;
import br.zalmemex.orbbus.ui.activities.BestRouteActivity;
import br.zalmemex.orbbus.ui.activities.ListFilterActivity;
import br.zalmemex.orbbus.ui.activities.MainActivity;
import br.zalmemex.orbbus.ui.activities.MapsActivity;
import br.zalmemex.orbbus.ui.activities.adapters.RouteAdapter;
import br.zalmemex.orbbus.ui.activities.fragments.RouteListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RouteListTest extends AppTestSupport {

    /**
     * The fragment is looked up again on every call, so after a recreation the helper reads the
     * new activity's list rather than a stale adapter.
     */
    private static RouteAdapter adapter(MainActivity main) {
        return (RouteAdapter) ((RouteListFragment) main.getSupportFragmentManager().findFragmentById(R.id.routes)).getListAdapter();
    }

    /**
     * Names come in adapter order, so the List.of assertions check the order of the routes as well
     * as which routes are present.
     */
    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (Rota rota : adapter(main).getRoutes()) names.add(rota.nome);
        return names;
    }

    /**
     * Returns only once the adapter holds at least one row, so the first load has finished before
     * a test acts; the controller is returned so tests can drive the lifecycle afterwards.
     */
    private static ActivityController<MainActivity> loaded(Intent main) {
        ActivityController<MainActivity> controller = launch(MainActivity.class, main);
        pumpUntil(() -> adapter(controller.get()).getCount() > 0);
        return controller;
    }

    /**
     * Leaves and returns without destroying the activity, then pumps 300 ms so that any work
     * posted on resume runs before the assertions.
     */
    private static void comeBack(ActivityController<MainActivity> controller) {
        controller.pause().stop().restart().start().resume();
        pump(300);
    }

    /**
     * Must run before the activity starts so the first load already sees the value; apply()
     * updates the in-memory preferences at once, so later reads see it.
     */
    private static void setConfig(String key, boolean value) {
        app().getSharedPreferences("configuracao", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    @Test
    public void theListShowsTheClientsRoutesWithTimesAndStatus() {
        MainActivity main = loaded(loginMaria()).get();

        assertEquals(List.of("Linha Centro - Ida", "Linha Centro - Volta", "Linha Aeroporto", "Expresso Intersites",
                "Linha Noturna", "Linha Especial"), names(main));
        ListView list = main.findViewById(android.R.id.list);
        View row = adapter(main).getView(0, null, list);
        // Row text2 is the time window, three spaces, then the status label, for example "00:00 -
        // 23:59   Em execução" for the first route.
        assertEquals("00:00 - 23:59   Em execução", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void comingBackReusesTheLoadedRoutesAndTheFilter() {
        ActivityController<MainActivity> controller = loaded(loginMaria());
        filterAndReturn(controller.get(), Rota.ROTA_EM_EXECUCAO, 0);
        assertEquals(List.of("Linha Centro - Ida", "Linha Centro - Volta", "Expresso Intersites"), names(controller.get()));

        // With the backend failing, the list after returning can only still hold the three
        // filtered routes if returning keeps what was loaded instead of depending on a new answer.
        backend.setFailing("");
        try {
            comeBack(controller);
            assertEquals(List.of("Linha Centro - Ida", "Linha Centro - Volta", "Expresso Intersites"), names(controller.get()));
        } finally {
            // Restores normal answers even when the assertion fails.
            backend.setFailing(null);
        }
    }

    @Test
    public void concludedRoutesAreLeftOutWithOpc1AfterALoadAndAfterComingBack() {
        // With opc1 set, the concluded route is dropped: 6 routes become 5, and the same holds
        // after resume.
        setConfig("opc1", true);
        ActivityController<MainActivity> controller = loaded(loginMaria());
        assertFalse(names(controller.get()).contains("Linha Aeroporto"));
        assertEquals(5, names(controller.get()).size());

        comeBack(controller);
        assertFalse(names(controller.get()).contains("Linha Aeroporto"));
        assertEquals(5, names(controller.get()).size());
    }

    @Test
    public void searchFiltersByNameIgnoringAccentsAndCase() {
        MainActivity main = loaded(loginMaria()).get();
        SearchView search = (SearchView) menu(main).findItem(R.id.action_search).getActionView();

        // The upper-case, accented query still matches both "Linha Centro" routes; submit is
        // false, so filtering follows the text change alone.
        search.setQuery("LINHA CÉNTRO", false);
        assertEquals(List.of("Linha Centro - Ida", "Linha Centro - Volta"), names(main));

        search.setQuery("", false);
        assertEquals(6, names(main).size());
    }

    /** Opens the filter screen from the menu, chooses, applies, and hands the result back. */
    private static void filterAndReturn(MainActivity main, int status, int sentido) {
        // The menu item only asks for a result; the intent it started is read back from the shadow
        // and started for real.
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_filter));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Started from the request intent itself, so the filter screen receives the current choice
        // as extras.
        ListFilterActivity filter = start(ListFilterActivity.class, request);
        ((Spinner) filter.findViewById(R.id.status)).setSelection(status + 1);
        ((Spinner) filter.findViewById(R.id.sentido)).setSelection(sentido);
        filter.findViewById(R.id.aplicar).performClick();
        // Hands the filter's result code and intent back to main, as the system does when the
        // filter screen finishes.
        shadowOf(main).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    @Test
    public void aFilterResultReachesTheListRecreatedWhileTheFilterWasOpen() {
        Intent main = loginMaria();
        ActivityController<MainActivity> controller = loaded(main);
        controller.get().onOptionsItemSelected(menu(controller.get()).findItem(R.id.action_filter));
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Bundle state = new Bundle();
        // Saves state and destroys the list while the filter screen is still open.
        controller.pause().stop().saveInstanceState(state).destroy();

        // The system brings the list back from its saved state and hands it the result before it resumes.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, main).create(state).start().restoreInstanceState(state).postCreate(state);
        Intent result = new Intent().putExtra("status", Rota.ROTA_EM_EXECUCAO).putExtra("sentido", 0);
        shadowOf(again.get()).receiveResult(request, Activity.RESULT_OK, result);
        // There is no assertion: the test holds if taking the result before resume and the later
        // load throw nothing.
        again.resume().visible();
        pumpUntil(() -> adapter(again.get()).getCount() > 0);
        again.pause().stop().destroy();
    }

    @Test
    public void theFilterScreenStartsFromTheCurrentChoiceAndReturnsTheNewOne() {
        Intent current = intent(ListFilterActivity.class).putExtra("status", 2).putExtra("sentido", 1);
        ListFilterActivity filter = start(ListFilterActivity.class, current);
        // Status 2 is shown at spinner position 3 because position 0 stands for status -1; sentido
        // 1 stays at position 1.
        assertEquals(3, ((Spinner) filter.findViewById(R.id.status)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) filter.findViewById(R.id.sentido)).getSelectedItemPosition());

        ((Spinner) filter.findViewById(R.id.status)).setSelection(0);
        ((Spinner) filter.findViewById(R.id.sentido)).setSelection(2);
        ((CheckBox) filter.findViewById(R.id.opc1)).setChecked(true);
        ((CheckBox) filter.findViewById(R.id.opc4)).setChecked(true);
        filter.findViewById(R.id.aplicar).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // Spinner position 0 comes back as status -1, and sentido position 2 as sentido 2.
        assertEquals(-1, shadowOf(filter).getResultIntent().getIntExtra("status", 99));
        assertEquals(2, shadowOf(filter).getResultIntent().getIntExtra("sentido", 99));
        Context c = app();
        assertTrue(c.getSharedPreferences("configuracao", Context.MODE_PRIVATE).getBoolean("opc1", false));
        // opc3 was left unchecked and is read with a default of true, so false proves that
        // applying writes every option, not just the checked ones.
        assertFalse(c.getSharedPreferences("configuracao", Context.MODE_PRIVATE).getBoolean("opc3", true));
        assertTrue(c.getSharedPreferences("configuracao", Context.MODE_PRIVATE).getBoolean("opc4", false));
    }

    @Test
    public void theListShowsOnlyTheRoutesOfTheChosenStatusAndDirection() {
        MainActivity main = loaded(loginMaria()).get();

        // Status -1 with sentido 2 keeps two routes, while status -1 with sentido 0 lets all six
        // through.
        filterAndReturn(main, -1, 2);
        assertEquals(List.of("Linha Centro - Volta", "Linha Noturna"), names(main));

        filterAndReturn(main, -1, 0);
        assertEquals(6, names(main).size());
    }

    @Test
    public void fleetModeShowsTheSingleFleetRowWhichOpensTheFleetMap() {
        setConfig("opc3", true);
        // Started without loaded, since the fleet list holds its single row without waiting for
        // routes.
        MainActivity main = start(MainActivity.class, loginMaria());

        assertEquals(List.of("Carregar frota"), names(main));
        ListView list = main.findViewById(android.R.id.list);
        // Clicks row 0; the map intent carries the row's Rota as the "rota" extra.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Carregar frota", ((Rota) map.getSerializableExtra("rota")).nome);
    }

    @Test
    public void aTappedRouteOpensItsMap() {
        MainActivity main = loaded(loginMaria()).get();
        ListView list = main.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(1, ((Rota) map.getSerializableExtra("rota")).id);
        // The map for a tapped route is opened with flagCalibrada set.
        assertTrue(map.getBooleanExtra("flagCalibrada", false));
    }

    @Test
    public void theSeatItemShowsOnlyWhenTheServerAllowsReservations() {
        MainActivity maria = loaded(loginMaria()).get();
        pumpUntil(() -> menu(maria).findItem(R.id.action_seat).isVisible());

        // Clearing the Token preferences makes the next login start as a new user rather than
        // reusing the first one's session.
        app().getSharedPreferences("Token", Context.MODE_PRIVATE).edit().clear().apply();
        MainActivity joao = loaded(login("joao", "rota2024")).get();
        // The absence of the seat item cannot be waited for, so a fixed 500 ms pump gives the
        // server's answer time to arrive first.
        pump(500);
        assertFalse(menu(joao).findItem(R.id.action_seat).isVisible());
        assertEquals(List.of("Linha Industrial"), names(joao));
    }

    @Test
    public void aFailedLoadOffersARetry() {
        Intent next = loginMaria();
        // The failure is set before the start so the first load fails and the snackbar appears.
        backend.setFailing("");
        MainActivity main;
        try {
            main = start(MainActivity.class, next);
            pumpUntil(() -> texts(main.getWindow().getDecorView()).contains("Não foi possível carregar as Rotas"));
        } finally {
            // Normal answers are restored before the retry, so the retry loads all six routes.
            backend.setFailing(null);
        }
        View retry = main.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Tentar novamente", ((TextView) retry).getText().toString());
        retry.performClick();
        pumpUntil(() -> adapter(main).getCount() == 6);
    }

    @Test
    public void theRoundButtonOpensTheBestRouteOnceLocationIsGranted() {
        MainActivity main = loaded(loginMaria()).get();
        main.findViewById(R.id.floating_action_button).performClick();
        // Without the location permission the first click starts the permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.findViewById(R.id.floating_action_button).performClick();
        assertEquals(BestRouteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
