/*
 * Builds and runs one form-encoded HTTP request. with, setMethod and addParameter collect the URL,
 * the verb and the ordered parameters, and performNetworkCall hands request to a shared cached
 * thread pool. The body is read and parsed on that worker thread. The outcome is posted back
 * through a main-looper Handler, which first dismisses the optional progress dialog and then calls
 * exactly one of the callback's methods. setMethod must come before performNetworkCall, because
 * request calls method.name().
 */
package com.bratenex.panicapp.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bratenex.panicapp.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A request to the API server: the parameters go form-encoded, off the main thread, and the
 * callback answers on the main thread. The system property "panicapp.server" (for example
 * http://127.0.0.1:8080) takes the place of the scheme and host of every URL.
 */
public class Connection {

    /**
     * POST is the only verb, so every request sends a body.
     */
    public enum Method { POST }

    /**
     * Shared by all requests: the cached pool starts threads on demand and reuses idle ones, so
     * simultaneous calls run in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Context context;
    private final String url;
    private Method method;
    /**
     * Insertion order is kept in the form. Adding a name again replaces its value but keeps the
     * name's first position.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    private Connection(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public static Connection with(Context context, String url) {
        return new Connection(context, url);
    }

    public Connection setMethod(Method method) {
        this.method = method;
        return this;
    }

    public Connection addParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    /** Runs the request; with showProgress a progress dialog stays up until it answers. */
    public void performNetworkCall(final ResponseCallback callback, boolean showProgress) {
        // The dialog is shown on the calling thread before the work is queued, so it is already up
        // when the request starts.
        final ProgressDialog progress = showProgress
                ? ProgressDialog.show(context, null, context.getString(R.string.please_wait)) : null;
        final Handler mainThread = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String error = null;
                try {
                    // HttpURLConnection's getInputStream throws an IOException for an error status
                    // such as 404 or 500, so such replies reach onFailure rather than onSuccess.
                    body = request();
                } catch (IOException e) {
                    // String.valueOf turns a null message into "null", so failure is never null
                    // after an exception and onFailure is still chosen.
                    error = String.valueOf(e.getMessage());
                }
                final String failure = error;
                // An unparseable or non-object body still counts as success, with a null result.
                final JsonObject result = body == null ? null : parse(body);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        if (failure != null) {
                            callback.onFailure(failure);
                        } else {
                            callback.onSuccess(result);
                        }
                    }
                });
            }
        });
    }

    private String request() throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // The '&' goes only between pairs. For example token "a b" and guid "x" give
            // "token=a+b&guid=x", since URLEncoder writes a space as '+'.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
        }
        String server = System.getProperty("panicapp.server");
        URL target = new URL(server == null ? url : server + new URL(url).getFile());
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The output stream is closed before the response is read, which completes the request
            // body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return bytes.toString("UTF-8");
            }
        } finally {
            // In finally, the connection is released on both the success path and the throwing
            // path.
            connection.disconnect();
        }
    }

    /** The body as a JSON object, or null when it is none. */
    private static JsonObject parse(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            // A JSON array or primitive is treated like an unreadable body and yields null.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }
}
