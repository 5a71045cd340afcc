/*
 * Robolectric tests for QR boarding on the main screen. The QR items show only for clients that
 * use QR codes, and the QR item asks for camera permission, then location permission, then a GPS
 * check before opening the zxing scanner. A scanned code is checked, then stored with position and
 * speed and posted to the backend, and pending records are sent again later and listed in a
 * history screen. The @Before method fixes a GPS last known location that the stored records
 * reuse. scan() skips the permission steps by granting both permissions and enabling GPS, then
 * feeds the scanner a result.
 */
package br.zalmemex.orbbus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.zalmemex.orbbus.database.UpdateVeiculoCliRepo;
import br.zalmemex.orbbus.models.UpdateVeiculoCli;
import br.zalmemex.orbbus.ui.activities.HistoricoUpVeiculoCli;
import br.zalmemex.orbbus.ui.activities.MainActivity;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QrBoardingTest extends AppTestSupport {

    private LocationManager locationManager;

    @Before
    public void gpsFix() {
        // Kept in a field so scan() and the tests can switch the GPS provider on the same shadow.
        locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-16.6860);
        fix.setLongitude(-49.2690);
        // Speed is given in m/s; the stored record is expected to hold 36, that is 10 × 3.6 km/h.
        fix.setSpeed(10);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static MainActivity main() {
        MainActivity main = start(MainActivity.class, loginMaria());
        pump(100);
        return main;
    }

    /** The scanner answers the QR item with the code it read. */
    private void scan(MainActivity main, String code) {
        // Granting both permissions and enabling GPS before selecting the item sends it straight
        // to the scanner; without this, getNextStartedActivityForResult would find no started
        // scanner.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_qrcode));
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        // Answers the scanner request with RESULT_OK and the read text under "SCAN_RESULT", the
        // extra the zxing scanner returns.
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    private static List<UpdateVeiculoCli> records() {
        return new UpdateVeiculoCliRepo(app()).select();
    }

    @Test
    public void theQrItemsShowOnlyForClientsThatUseQrCodes() {
        MainActivity maria = main();
        assertTrue(menu(maria).findItem(R.id.action_qrcode).isVisible());
        assertTrue(menu(maria).findItem(R.id.action_list_eventos).isVisible());

        // Clearing the "Token" preferences means the second login starts without Maria's saved
        // values.
        app().getSharedPreferences("Token", Context.MODE_PRIVATE).edit().clear().apply();
        MainActivity joao = start(MainActivity.class, login("joao", "rota2024"));
        pump(100);
        assertFalse(menu(joao).findItem(R.id.action_qrcode).isVisible());
        assertFalse(menu(joao).findItem(R.id.action_list_eventos).isVisible());
    }

    @Test
    public void theQrItemAsksForCameraThenLocationThenGpsAndOpensTheScanner() {
        MainActivity main = main();
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_qrcode));
        // Camera is requested first; the request codes the screen expects are 2 for camera and 4
        // for location, as passed to onRequestPermissionsResult below.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.onRequestPermissionsResult(4, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // With location granted but GPS off, a dialog must be showing instead of the scanner
        // opening.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_qrcode));
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        // The scanner intent must use the zxing SCAN action and resolve to the journeyapps
        // CaptureActivity.
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        assertEquals(CaptureActivity.class.getName(),
                main.getPackageManager().resolveActivity(scanner, 0).activityInfo.name);
    }

    @Test
    public void aValidScanIsStoredAndSent() {
        MainActivity main = main();
        // "15;6" is vehicle 15 plus a check digit that passes; "15;7" fails the check and "15",
        // with no separator, is rejected with a generic message.
        scan(main, "15;6");
        pumpUntil(() -> "Registro enviado com sucesso!".equals(ShadowToast.getTextOfLatestToast()));

        UpdateVeiculoCli record = records().get(0);
        assertEquals(15, record.getVeiculoId());
        assertEquals("501", record.getIdPassageiro());
        assertEquals(36, record.getVelocidade());
        assertEquals(-16.6860, record.getLatitude(), 1e-9);
        assertTrue(record.isSinc());
        // The first body the backend received must carry the same vehicle id.
        assertEquals(15, backend.boardings().get(0).get("veiculoId").getAsInt());
    }

    @Test
    public void aFailedPostLeavesTheRecordPending() {
        // With the vehicle endpoint failing, the record is still stored locally but stays marked
        // as not sent.
        backend.setFailing("/api/vehicle/");
        MainActivity main = main();
        scan(main, "15;6");
        pumpUntil(() -> "Falha ao enviar o registro!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(records().get(0).isSinc());
    }

    @Test
    public void aWrongCheckDigitOrAMalformedScanStoresNothing() {
        MainActivity main = main();
        scan(main, "15;7");
        assertEquals("Código Inválido!", ShadowToast.getTextOfLatestToast());
        scan(main, "15");
        assertEquals("Não foi possível executar a ação!", ShadowToast.getTextOfLatestToast());
        // Neither rejected scan may leave a stored record.
        assertTrue(records().isEmpty());
    }

    private static UpdateVeiculoCli pending(int vehicle) {
        // The record is built with id 0 and then given the repository's id, so a later update
        // targets the stored row.
        UpdateVeiculoCli record = new UpdateVeiculoCli(0, vehicle, "501", new Date(), -16.686, -49.269, 36, false);
        record.setId((int) new UpdateVeiculoCliRepo(app()).insert(record));
        return record;
    }

    @Test
    public void pendingRecordsAreSentWhenTheRouteListOpens() {
        pending(16);
        main();
        // Only opening the main screen triggers the send; the wait ends when the first record is
        // flagged as sent.
        pumpUntil(() -> records().get(0).isSinc());
        assertEquals(16, backend.boardings().get(0).get("veiculoId").getAsInt());
    }

    @Test
    public void theHistoryListsTheRecordsAsSentOrPending() {
        pending(15);
        UpdateVeiculoCli sent = pending(16);
        sent.setSinc(true);
        new UpdateVeiculoCliRepo(app()).update(sent);

        HistoricoUpVeiculoCli history = start(HistoricoUpVeiculoCli.class, intent(HistoricoUpVeiculoCli.class));
        ListView list = history.findViewById(R.id.historico);
        // Rows are built straight from the adapter with no recycled view.
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        // The record for vehicle 16, inserted second, is expected first; only the start of text1
        // is checked, and text2 shows the speed followed by Enviado or Pendente.
        assertTrue(((TextView) first.findViewById(android.R.id.text1)).getText().toString().startsWith("Veículo 16 - "));
        assertEquals("Velocidade: 36 km/h - Enviado", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
        assertEquals("Velocidade: 36 km/h - Pendente", ((TextView) second.findViewById(android.R.id.text2)).getText().toString());
    }
}
