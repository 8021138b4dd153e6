/*
 * Runs HttpRequest against two local echo servers, one HTTPS and one plain HTTP, which are started
 * fresh for each test and stopped after it. The echo body reads "METHOD path?query auth=...
 * body=...", so a test can check what the request carried. The tests cover encoding, status and
 * failure handling, the thread that async callbacks run on, and the https-only default.
 */
package com.eldatec.libs.secnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.eldatec.libs.secnet.client.HttpRequest;
import com.eldatec.libs.secnet.client.HttpResponse;
import com.eldatec.libs.secnet.client.ResponseListener;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer https;
    private HttpServer http;
    private String httpsUrl;

    @Before
    public void setUp() throws Exception {
        https = SecnetExample.startEchoServer(true);
        http = SecnetExample.startEchoServer(false);
        httpsUrl = "https://localhost:" + https.getAddress().getPort();
    }

    @After
    public void tearDown() {
        https.stop(0);
        http.stop(0);
    }

    @Test
    public void requestsCarryTheirParamsAuthAndUtf8Body() throws Exception {
        HttpResponse get = HttpRequest.create(context).withUrl(httpsUrl + "/find").withQueryParam("q", "a b&c").get();
        assertEquals(200, get.getStatusCode());
        // The query value is form-encoded: a space becomes + and & becomes %26.
        assertEquals("GET /find?q=a+b%26c auth=null body=", get.getBody());

        HttpResponse post = HttpRequest.create(context).withUrl(httpsUrl + "/items").withContentType("application/json")
                .withBody(new JSONObject().put("name", "Zoë 東京")).withBasicAuth("user", "pass").post();
        // Basic auth is the Base64 of user:pass, and the non-ASCII body must come back intact as
        // UTF-8.
        assertEquals("POST /items auth=Basic dXNlcjpwYXNz body={\"name\":\"Zoë 東京\"}", post.getBody());
    }

    @Test
    public void errorStatusesKeepTheirCodeAndBodyAndFailuresAreZero() {
        HttpResponse missing = HttpRequest.create(context).withUrl(httpsUrl + "/missing").get();
        assertEquals(404, missing.getStatusCode());
        // A 404 keeps the server's status and body rather than throwing.
        assertEquals("no such page", missing.getBody());

        // A 1 ms read timeout on the slow path fails on the client side, giving status 0 and a
        // "Client failure" message.
        HttpResponse timeout = HttpRequest.create(context).withUrl(httpsUrl + "/slow").withReadTimeout(1).get();
        assertEquals(0, timeout.getStatusCode());
        assertTrue(timeout.getStatusMessage().startsWith("Client failure"));
    }

    @Test
    public void asyncAnswersComeOnTheMainThreadUnlessAskedForBackground() throws Exception {
        final AtomicReference<String> thread = new AtomicReference<>();
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResult(HttpResponse response) {
                thread.set(response.getStatusCode() + (Looper.myLooper() == Looper.getMainLooper() ? " main" : " background"));
            }
        };
        for (boolean background : new boolean[] {false, true}) {
            thread.set(null);
            HttpRequest.create(context).withUrl(httpsUrl + "/a").withHandleResponseInBackground(background).deleteAsync(listener);
            // Polls for up to about 5 s and idles the main looper each time, so a callback posted
            // to it can run.
            for (int i = 0; i < 500 && thread.get() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(background ? "200 background" : "200 main", thread.get());
        }
    }

    @Test
    public void secureNetworkingRefusesPlainHttp() {
        String url = "http://localhost:" + http.getAddress().getPort() + "/plain";
        // Plain http is refused by default, which shows as status 0; turning secure networking off
        // lets the request reach the server.
        assertEquals(0, HttpRequest.create(context).withUrl(url).get().getStatusCode());
        assertEquals(200, HttpRequest.create(context).withUrl(url).withSecureNetworking(false).get().getStatusCode());
    }
}
