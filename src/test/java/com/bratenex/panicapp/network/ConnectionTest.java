/*
 * Tests how `Connection` turns replies into callbacks, using a throwaway local `HttpServer` whose
 * reply text is set before each call. `call` points the app at the server through the
 * "panicapp.server" property, sends a POST and polls until a callback fills `answer`. The checks
 * cover three cases: path and form encoding, null for bodies that aren't JSON objects, and a
 * failure once the server has stopped.
 */
package com.bratenex.panicapp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The answers the screens tell apart: a JSON object, null for any other body, and a failure. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * A one-element array lets the anonymous callback write the result; "none" means no callback
     * has run yet.
     */
    private final Object[] answer = new Object[1];

    private void call(String server) throws InterruptedException {
        // The property is read when the call is made, so it must be set first. It is cleared in
        // `finally` so that it doesn't leak into other tests.
        System.setProperty("panicapp.server", server);
        try {
            answer[0] = "none";
            Connection.with(RuntimeEnvironment.getApplication(), "https://admin.panic-alerts.example/api/index.php/user/login")
                    .setMethod(Connection.Method.POST)
                    .addParameter("email", "a b&c")
                    .performNetworkCall(new ResponseCallback() {
                        @Override
                        public void onSuccess(JsonObject result) {
                            answer[0] = result;
                        }

                        @Override
                        public void onFailure(String error) {
                            answer[0] = new Exception(error);
                        }
                    }, false);
            // Polls at most 250 times at 20 ms each, about five seconds, idling the main looper
            // every time so that a callback posted there can run. The loop stops as soon as
            // `answer` changes.
            for (int i = 0; i < 250 && "none".equals(answer[0]); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            System.clearProperty("panicapp.server");
        }
    }

    @Test
    public void answersTheBodyNullOrAFailure() throws Exception {
        String[] reply = new String[1];
        // Port 0 makes the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The handler echoes the raw request body and path by substituting them for $BODY and
            // $PATH in the prepared reply.
            byte[] bytes = reply[0].replace("$BODY", body).replace("$PATH", exchange.getRequestURI().getPath())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            reply[0] = "{\"path\":\"$PATH\",\"form\":\"$BODY\"}";
            call(url);
            // Only the path of the given URL is sent to the property's server.
            assertEquals("/api/index.php/user/login", ((JsonObject) answer[0]).get("path").getAsString());
            // Form encoding turns the space in "a b&c" into "+" and the "&" into "%26".
            assertEquals("email=a+b%26c", ((JsonObject) answer[0]).get("form").getAsString());

            // Both an HTML page and a JSON array reach `onSuccess` as null, not as a failure.
            reply[0] = "<html>down for maintenance</html>";
            call(url);
            assertNull(answer[0]);
            reply[0] = "[1, 2]";
            call(url);
            assertNull(answer[0]);
        } finally {
            server.stop(0);
        }
        // With the server stopped, the connection is refused. That must come through `onFailure`
        // with a non-null message.
        call(url);
        if (!(answer[0] instanceof Exception)) {
            fail("a refused connection is a failure, got " + answer[0]);
        }
        assertNotNull(((Exception) answer[0]).getMessage());
    }
}
