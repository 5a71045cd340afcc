/*
 * Robolectric tests for seat reservations. The seat screen shows today's date and the open routes
 * with their free seats, and choosing a route opens the passenger screen with the route, client id
 * and a Calendar date. Confirming sends the reservation, while a timeout or an empty required
 * field is reported and leaving with typed data asks first. "My reservations" asks for a GID,
 * lists the coming reservations and reloads them on refresh. The @Before method logs Maria in, and
 * dataScreen and reserve chain the seat screen into the passenger screen so tests can shift the
 * date and create reservations through the UI.
 */
package br.zalmemex.orbbus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.zalmemex.orbbus.models.RotaReserva;
import br.zalmemex.orbbus.ui.activities.ListReservActivity;
import br.zalmemex.orbbus.ui.activities.ReservDataPassagerActivity;
import br.zalmemex.orbbus.ui.activities.ReservSeatActivity;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReservationTest extends AppTestSupport {

    @Before
    public void session() {
        loginMaria();
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog has been shown, so callers compare strings
        // instead of failing on null.
        return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static EditText field(ReservDataPassagerActivity activity, int layout) {
        // The input fields are TextInputLayouts, and their text is read and written through the
        // wrapped EditText.
        return ((TextInputLayout) activity.findViewById(layout)).getEditText();
    }

    /** The passenger screen for the first route open on the seat screen, on the given day. */
    private static Intent dataScreen(int daysFromToday) {
        ReservSeatActivity seat = start(ReservSeatActivity.class, intent(ReservSeatActivity.class));
        ListView list = seat.findViewById(R.id.rotas_reserva);
        // Waits until the route list has loaded, because clicking position 0 needs at least one
        // item.
        pumpUntil(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent data = started(seat, ReservDataPassagerActivity.class);
        ((Calendar) data.getSerializableExtra("dataReserva")).add(Calendar.DAY_OF_MONTH, daysFromToday);
        return data;
    }

    private static void reserve(int daysFromToday, String gid) {
        ReservDataPassagerActivity data = start(ReservDataPassagerActivity.class, dataScreen(daysFromToday));
        field(data, R.id.ilyour_name).setText("Maria Silva");
        field(data, R.id.ilnumber_gid).setText(gid);
        // Confirmation is called directly with a null view instead of through a click.
        data.confirmationClick(null);
        // Success is detected by the activity finishing.
        pumpUntil(data::isFinishing);
    }

    @Test
    public void theSeatScreenShowsTodaysOpenRoutesAndOpensThePassengerData() {
        ReservSeatActivity seat = start(ReservSeatActivity.class, intent(ReservSeatActivity.class));
        String today = new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime());
        // The date label uses dd/MM/yyyy in the default locale and time zone.
        assertEquals("Data: " + today, ((TextView) seat.findViewById(R.id.data_reserva)).getText().toString());
        ListView list = seat.findViewById(R.id.rotas_reserva);
        pumpUntil(() -> list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Linha Centro - Ida", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // "40 de 40" means no seats on this route are reserved yet.
        assertEquals("Lugares disponíveis: 40 de 40", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent data = started(seat, ReservDataPassagerActivity.class);
        // The route extra must be route 1, and the client id must be 7.
        assertEquals(1, (int) ((RotaReserva) data.getSerializableExtra("rota")).idRota);
        assertEquals(7, data.getIntExtra("clienteId", 0));
        assertTrue(data.getSerializableExtra("dataReserva") instanceof Calendar);
    }

    @Test
    public void confirmingSendsTheReservationAndClosesOnSuccess() {
        // Name and GID saved under "Passeger" must fill the fields when the screen opens.
        app().getSharedPreferences("Passeger", Context.MODE_PRIVATE).edit().putString("name", "Maria Silva").putString("gid", "4455").apply();
        ReservDataPassagerActivity data = start(ReservDataPassagerActivity.class, dataScreen(1));
        assertEquals("Maria Silva", field(data, R.id.ilyour_name).getText().toString());
        assertEquals("4455", field(data, R.id.ilnumber_gid).getText().toString());

        // The CPF field starts disabled, and the switch enables it for a reservation made on
        // behalf of another passenger.
        assertFalse(data.findViewById(R.id.ilcpf_passenger).isEnabled());
        data.findViewById(R.id.swpassegerdontrequester).performClick();
        assertTrue(data.findViewById(R.id.ilcpf_passenger).isEnabled());
        field(data, R.id.ilname_passeger).setText("Joana Silva");
        field(data, R.id.ilcpf_passenger).setText("12345678901");
        // Eleven typed digits must be masked as 000.000.000-00.
        assertEquals("123.456.789-01", field(data, R.id.ilcpf_passenger).getText().toString());

        data.confirmationClick(null);
        pumpUntil(data::isFinishing);
        assertEquals("Reserva realizada com sucesso!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRouteLookupThatTimesOutIsReported() {
        ReservDataPassagerActivity data = start(ReservDataPassagerActivity.class, dataScreen(1));
        field(data, R.id.ilyour_name).setText("Maria Silva");
        field(data, R.id.ilnumber_gid).setText("4455");
        // With the network slowed, confirmation must end in an error toast and leave the screen
        // open.
        slowNetwork(10500);
        data.confirmationClick(null);
        pumpUntil(() -> "Erro ao enviar reserva".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(data.isFinishing());
    }

    @Test
    public void anEmptyRequiredFieldIsRefusedAndLeavingWithDataAsksFirst() {
        ReservDataPassagerActivity data = start(ReservDataPassagerActivity.class, dataScreen(1));
        field(data, R.id.ilyour_name).setText("Maria Silva");
        data.confirmationClick(null);
        // The name is filled but the GID is not, so the GID is the field reported.
        assertEquals("O campo Número GID é de preenchimento obrigatório!", dialogMessage());
        // The screen must still be open after a while, so the refusal does not close it.
        pump(500);
        assertFalse(data.isFinishing());

        ((Switch) data.findViewById(R.id.swpassegerdontrequester)).performClick();
        // With the switch on and the GID now filled, the passenger's name becomes the missing
        // field.
        field(data, R.id.ilnumber_gid).setText("4455");
        data.confirmationClick(null);
        assertEquals("O campo Nome do Passageiro é de preenchimento obrigatório!", dialogMessage());

        // Going back with typed data must ask first; only the positive button closes the screen.
        data.goBackClick(null);
        assertEquals("Os dados inseridos serão apagados\n Deseja continuar?", dialogMessage());
        assertFalse(data.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(50);
        assertTrue(data.isFinishing());
    }

    private static List<String> rows(ListReservActivity activity) {
        // Each row becomes text1 and text2 joined by " | ", with every position bound into a fresh
        // holder.
        RecyclerView list = activity.findViewById(R.id.act_list_reserv_rcv);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) holder.itemView.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    @Test
    public void myReservationsAsksForTheGidAndListsTheComingOnes() throws Exception {
        reserve(1, "7788");
        // One reservation for tomorrow and one for yesterday; the list must show only the coming
        // one, so its size is 1.
        reserve(-1, "7788");
        // The saved GID is what the dialog's positive button passes on as the "gid" extra.
        app().getSharedPreferences("Passeger", Context.MODE_PRIVATE).edit().putString("gid", "7788").apply();

        ReservSeatActivity seat = start(ReservSeatActivity.class, intent(ReservSeatActivity.class));
        seat.findViewById(R.id.minhas_reservas).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(50);
        Intent mine = started(seat, ListReservActivity.class);
        assertEquals("7788", mine.getStringExtra("gid"));

        ListReservActivity list = start(ListReservActivity.class, mine);
        pumpUntil(() -> rows(list).size() == 1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        // The row shows the route, the date as yyyy-MM-dd with a 07:30:00 time, and the name with
        // the GID.
        assertEquals("Linha Centro - Ida | " + day + " 07:30:00\nMaria Silva - GID 7788", rows(list).get(0));

        reserve(2, "7788");
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_to_refresh_reservas);
        // Reads SwipeRefreshLayout's private listener field to start a refresh as a swipe would;
        // this fails if the library renames the field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // After the third reservation, the refresh must reload the list to two coming rows.
        pumpUntil(() -> rows(list).size() == 2);
    }

    @Test
    public void aGidWithoutReservationsShowsTheServersMessage() {
        // GID "0000" has no reservations, so the list stays empty and the screen shows the
        // server's message as a toast.
        ListReservActivity list = start(ListReservActivity.class, intent(ListReservActivity.class).putExtra("gid", "0000"));
        pumpUntil(() -> "Nenhuma reserva encontrada para o GID informado.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(rows(list).isEmpty());
    }
}
