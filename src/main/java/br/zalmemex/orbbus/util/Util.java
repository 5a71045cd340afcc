/*
 * Static helpers: a digit sum, a blocking JSON POST that reports only the status code, and a
 * dialog with a single OK button.
 */
package br.zalmemex.orbbus.util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Util {

    /**
     * Soma dos dígitos: 15 dá 6.
     */
    public static int somarDigitos(int numero) {
        int soma = 0;
        // 0 gives 0. Integer.MIN_VALUE stays negative after Math.abs, so the loop never runs and
        // the result is also 0.
        numero = Math.abs(numero);
        while (numero > 0) {
            soma += numero % 10;
            numero /= 10;
        }
        return soma;
    }

    /**
     * Envia o JSON por POST e devolve o status HTTP; 0 quando não houve resposta.
     */
    public static Integer setJSONFromAPI(String url, String json) {
        HttpURLConnection connection = null;
        try {
            // Blocks for the whole exchange, up to 15 s to connect and 15 s to read. On the main
            // thread Android throws NetworkOnMainThreadException, which the catch turns into 0.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Error statuses such as 404 are returned, not thrown, and the response body is never
            // read.
            return connection.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static void simpleDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
