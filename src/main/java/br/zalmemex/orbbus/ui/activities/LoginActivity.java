/*
 * Login screen and launcher. With a stored token it goes straight on to MainActivity; otherwise
 * user and password are sent to the server, and the token, the client data and the session
 * cookies of the answer are stored where the other screens read them.
 */
package br.zalmemex.orbbus.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.zalmemex.orbbus.R;
import br.zalmemex.orbbus.models.ClienteEmbarcadorModel;
import br.zalmemex.orbbus.models.OrbbusToken;
import br.zalmemex.orbbus.networks.GsonRequest;
import br.zalmemex.orbbus.singletons.AppController;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;

/**
 * The session goes into three SharedPreferences files: "Token" (the token as JSON), "User" (the
 * cliente, embarcador and passageiro ids and utilizaQrCode) and "CookieManager" (the cookies as a
 * JSON list).
 */
public class LoginActivity extends AppCompatActivity {

    public static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * One Gson instance handles the token, cookie and error-body conversions.
     */
    private final Gson mGson = new Gson();
    private EditText mUsuario;
    private EditText mSenha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any non-empty stored token skips the form, and its validity is not checked here. The
        // return keeps the layout from being inflated for an activity that is finishing.
        if (!getSharedPreferences("Token", Context.MODE_PRIVATE).getString("token", "").isEmpty()) {
            openMain();
            return;
        }

        setContentView(R.layout.activity_login);
        mUsuario = findViewById(R.id.usuario);
        mSenha = findViewById(R.id.senha);
        findViewById(R.id.entrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // The user name is trimmed, but the password is sent exactly as typed, so leading or
        // trailing spaces stay part of it.
        String usuario = mUsuario.getText().toString().trim();
        String senha = mSenha.getText().toString();
        // Blank input stops here with a toast, and no request is sent.
        if (usuario.isEmpty() || senha.isEmpty()) {
            Toast.makeText(this, "Informe o usuário e a senha", Toast.LENGTH_LONG).show();
            return;
        }

        // The session cookie of the answer is kept by the default handler, as in MainActivity.
        if (CookieHandler.getDefault() == null) {
            // Installed only once, so a second attempt keeps the cookies already received.
            CookieHandler.setDefault(new CookieManager());
        }

        // JsonObject escapes the values, so quotes in the password still produce valid JSON.
        JsonObject body = new JsonObject();
        body.addProperty("usuario", usuario);
        body.addProperty("senha", senha);
        String url = getString(R.string.url_api) + "/Account/Login";

        // Typed as JsonObject so that saveSession can take the "token" and "clienteEmbarcador"
        // members out and convert each one separately.
        GsonRequest<JsonObject> request = new GsonRequest<>(Request.Method.POST, url, body.toString(),
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        // Saved before openMain finishes this screen, so the next launch finds the
                        // token and goes straight on.
                        saveSession(response);
                        openMain();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Shown when there is no response body, for example with no connection, or
                        // when the body has no readable "mensagem" string.
                        String mensagem = "Não foi possível entrar, verifique sua conexão com a internet.";
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            try {
                                JsonObject answer = mGson.fromJson(new String(error.networkResponse.data, StandardCharsets.UTF_8), JsonObject.class);
                                // A body that is not JSON, or that lacks "mensagem" or holds a
                                // non-string there, throws here and is caught below.
                                mensagem = answer.get("mensagem").getAsString();
                            } catch (Exception e) {
                                // keeps the generic message
                            }
                        }
                        Toast.makeText(LoginActivity.this, mensagem, Toast.LENGTH_LONG).show();
                    }
                },
                new TypeToken<JsonObject>() {
                }.getType());

        // Tagged with TAG, so AppController can cancel it by that tag.
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    private void saveSession(JsonObject response) {
        // The token passes through OrbbusToken before it is stored, so the saved JSON keeps only
        // the fields that class maps.
        OrbbusToken token = mGson.fromJson(response.get("token"), OrbbusToken.class);
        ClienteEmbarcadorModel cliente = mGson.fromJson(response.get("clienteEmbarcador"), ClienteEmbarcadorModel.class);

        getSharedPreferences("Token", Context.MODE_PRIVATE).edit()
                .putString("token", mGson.toJson(token)).apply();

        SharedPreferences.Editor user = getSharedPreferences("User", Context.MODE_PRIVATE).edit();
        // The ids are stored as strings, and ReservSeatActivity parses "cliente" back into an int.
        user.putString("cliente", String.valueOf(cliente.clienteId));
        user.putString("embarcador", String.valueOf(cliente.embarcadorId));
        user.putString("passageiro", String.valueOf(cliente.passageiroId));
        user.putBoolean("utilizaQrCode", cliente.utilizaQrCode);
        user.apply();

        // Reads the cookies that the default handler collected from the login answer and saves
        // them as a JSON list.
        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
        getSharedPreferences("CookieManager", Context.MODE_PRIVATE).edit()
                .putString("cookie", mGson.toJson(cookieManager.getCookieStore().getCookies())).apply();
    }

    private void openMain() {
        // finish takes the login screen off the back stack, so Back from MainActivity does not
        // return to it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
