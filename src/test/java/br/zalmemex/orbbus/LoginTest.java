/*
 * Covers the login screen against the test backend. A successful login stores the account's ids,
 * the token and the session cookie in separate preferences and opens MainActivity. A stored token
 * skips the form. Missing or refused input keeps the user on the screen. Logoff clears the stored
 * session and returns to login.
 */
package br.zalmemex.orbbus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.widget.EditText;

import br.zalmemex.orbbus.models.OrbbusToken;
import br.zalmemex.orbbus.ui.activities.LoginActivity;
import br.zalmemex.orbbus.ui.activities.MainActivity;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestSupport {

    @Test
    public void loginStoresTheSessionAndOpensTheRouteList() {
        Intent next = loginMaria();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The ids are stored as strings and the QR flag as a boolean, all under the User
        // preferences.
        SharedPreferences user = app().getSharedPreferences("User", Context.MODE_PRIVATE);
        assertEquals("7", user.getString("cliente", null));
        assertEquals("92", user.getString("embarcador", null));
        assertEquals("501", user.getString("passageiro", null));
        assertTrue(user.getBoolean("utilizaQrCode", false));
        // The token is kept as Gson JSON of OrbbusToken and is read back the same way.
        OrbbusToken token = new Gson().fromJson(app().getSharedPreferences("Token", Context.MODE_PRIVATE).getString("token", ""), OrbbusToken.class);
        assertEquals("maria", token.getUserName());
        assertFalse(token.getToken().isEmpty());
        assertTrue(app().getSharedPreferences("CookieManager", Context.MODE_PRIVATE).getString("cookie", "").contains("OrbSession"));
    }

    @Test
    public void aStoredTokenGoesStraightToTheRouteList() {
        // A JSON token with only its token field is enough for the screen to skip the form: it
        // finishes during setup and opens MainActivity.
        app().getSharedPreferences("Token", Context.MODE_PRIVATE).edit().putString("token", "{\"token\":\"x\"}").apply();
        LoginActivity activity = start(LoginActivity.class, intent(LoginActivity.class));

        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyFieldOrRefusedCredentialsStayOnTheLoginScreen() {
        LoginActivity activity = start(LoginActivity.class, intent(LoginActivity.class));
        ((EditText) activity.findViewById(R.id.usuario)).setText("maria");
        activity.findViewById(R.id.entrar).performClick();
        // With the password empty, the screen answers with a toast.
        pump(300);
        assertEquals("Informe o usuário e a senha", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.senha)).setText("errada");
        activity.findViewById(R.id.entrar).performClick();
        // Wrong credentials are refused by the backend, so the test waits for that toast; no token
        // may be stored afterwards.
        pumpUntil(() -> "Usuário ou senha inválidos.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(prefsEmpty("Token"));
    }

    @Test
    public void logoffClearsTheSessionAndOpensTheLoginScreen() {
        Intent next = loginMaria();
        // A settings flag is stored first, so the test can see that logoff clears the configuracao
        // preferences too.
        app().getSharedPreferences("configuracao", Context.MODE_PRIVATE).edit().putBoolean("opc1", true).apply();
        MainActivity main = start(MainActivity.class, next);

        MenuItem logoff = new RoboMenuItem(R.id.action_logoff);
        // The item goes straight to onOptionsItemSelected, so no menu has to be built.
        main.onOptionsItemSelected(logoff);

        assertTrue(prefsEmpty("Token"));
        assertTrue(prefsEmpty("CookieManager"));
        assertTrue(prefsEmpty("configuracao"));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The logoff extra tells the login screen that it follows a logoff.
        assertTrue(login.getBooleanExtra("logoff", false));
        assertTrue(main.isFinishing());
    }
}
