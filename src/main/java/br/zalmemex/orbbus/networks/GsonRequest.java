/*
 * Volley request that can send a string body as UTF-8 JSON and turns the answer into an object of
 * a type chosen by the caller. The constructor stores the body, listener and Type. Volley then
 * calls getBody for the payload, parseNetworkResponse off the main thread to decode with Gson, and
 * deliverResponse to hand the result to the listener.
 */
package br.zalmemex.orbbus.networks;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Requisição Volley cuja resposta JSON é convertida pelo Gson no tipo informado.
 */
public class GsonRequest<T> extends Request<T> {

    private final Gson mGson = new Gson();
    private final Type mType;
    private final String mBody;
    private final Response.Listener<T> mListener;

    /**
     * GET sem corpo.
     */
    public GsonRequest(String url, Response.Listener<T> listener, Response.ErrorListener errorListener, Type type) {
        // A null body makes getBody return null, so a GET carries no payload.
        this(Method.GET, url, null, listener, errorListener, type);
    }

    /**
     * O corpo, quando há, é enviado como JSON.
     */
    public GsonRequest(int method, String url, String body, Response.Listener<T> listener,
                       Response.ErrorListener errorListener, Type type) {
        super(method, url, errorListener);
        mBody = body;
        mListener = listener;
        mType = type;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return mBody == null ? null : mBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the bytes with the charset named in the Content-Type header, falling back to
            // UTF-8 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T result = mGson.fromJson(json, mType);
            // The cache headers of the answer are attached so that Volley's cache can reuse the
            // result.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // Either failure becomes a ParseError, so the error listener is called instead of the
            // success listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}
