/*
 * Exercises HttpRequest against two local echo servers, one HTTPS and one plain HTTP, each on a
 * port the system picks at start. Every synchronous call's response is printed with its body. The
 * two asynchronous calls write a description into a shared AtomicReference, which
 * awaitOnMainLooper polls while idling the main looper, and the description names the thread the
 * listener ran on. Because echo builds each answer from what it received, the printed body shows
 * what the request actually sent. The servers are stopped in finally even when a call throws.
 */
package com.eldatec.libs.secnet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.eldatec.libs.secnet.client.HttpRequest;
import com.eldatec.libs.secnet.client.HttpResponse;
import com.eldatec.libs.secnet.client.ResponseListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import pushserver.PushServer;

/**
 * Secure networking example: requests to a local echo server through each kind of
 * call. Run: mvn -q test -Dtest=SecnetExample [-Dexample.query=...] [-Dexample.text=...]
 */
@RunWith(RobolectricTestRunner.class)
public class SecnetExample {
    /**
     * The defaults hold non-ASCII and reserved characters, so the output shows how the query is
     * encoded and how UTF-8 bodies travel; both can be overridden with -D properties.
     */
    private static final String QUERY = System.getProperty("example.query", "héllo wörld & more");
    private static final String TEXT = System.getProperty("example.text", "Zoë from 東京");

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both servers bind port 0, so the system picks a free port, which is read back from
        // getAddress for the base URLs.
        HttpServer https = startEchoServer(true);
        HttpServer http = startEchoServer(false);
        String httpsUrl = "https://localhost:" + https.getAddress().getPort();
        String httpUrl = "http://localhost:" + http.getAddress().getPort();

        try {
            print("GET with query params", HttpRequest.create(context).withUrl(httpsUrl + "/search")
                    .withQueryParam("q", QUERY).withQueryParam("page", 2).withHeader("X-Client", "example").get());

            JSONObject body = new JSONObject().put("text", TEXT);
            // The Authorization header built from withBasicAuth comes back in the echo's auth=
            // field.
            print("POST with JSON body", HttpRequest.create(context).withUrl(httpsUrl + "/items")
                    .withContentType("application/json; charset=utf-8").withBody(body)
                    .withBasicAuth("user", "secret").post());

            print("PUT with text body", HttpRequest.create(context).withUrl(httpsUrl + "/items/1")
                    .withContentType("text/plain; charset=utf-8").withBody(TEXT).put());
            print("DELETE", HttpRequest.create(context).withUrl(httpsUrl + "/items/1").delete());
            print("HEAD", HttpRequest.create(context).withUrl(httpsUrl + "/items").head());
            print("OPTIONS", HttpRequest.create(context).withUrl(httpsUrl + "/items").options());
            print("GET of a missing page", HttpRequest.create(context).withUrl(httpsUrl + "/missing").get());
            // echo sleeps 300 ms on /slow before answering, far longer than the 1 ms read timeout.
            print("GET with a 1 ms read timeout on a slow page", HttpRequest.create(context)
                    .withUrl(httpsUrl + "/slow").withReadTimeout(1).get());

            // Written by the listener and read by the test thread, so an AtomicReference is used;
            // null means no answer yet.
            final AtomicReference<String> answer = new AtomicReference<>();
            HttpRequest.create(context).withUrl(httpsUrl + "/async").getAsync(new ResponseListener() {
                @Override
                public void onResult(HttpResponse response) {
                    answer.set(response.getStatusCode() + " " + response.getBody() + " on "
                            + (Looper.myLooper() == Looper.getMainLooper() ? "the main thread" : Thread.currentThread().getName()));
                }
            });
            // Under Robolectric, a listener posted to the main thread runs only when the main
            // looper is idled, which the wait does on every round.
            awaitOnMainLooper(answer);
            System.out.println("getAsync -> " + answer.get());

            // Reset so the wait below ends on the second answer, not the first.
            answer.set(null);
            // Same endpoint as above, with withHandleResponseInBackground(true); the listener
            // reports which thread it ran on, so the two lines can be compared.
            HttpRequest.create(context).withUrl(httpsUrl + "/async").withHandleResponseInBackground(true)
                    .postAsync(new ResponseListener() {
                        @Override
                        public void onResult(HttpResponse response) {
                            answer.set(response.getStatusCode() + " on "
                                    + (Looper.myLooper() == Looper.getMainLooper() ? "the main thread" : Thread.currentThread().getName()));
                        }
                    });
            awaitOnMainLooper(answer);
            System.out.println("postAsync in background -> " + answer.get());

            // The same http URL, first with the default settings and then with
            // withSecureNetworking(false), so the two results can be compared.
            print("secure GET of an http:// URL", HttpRequest.create(context).withUrl(httpUrl + "/plain").get());
            print("plain GET of an http:// URL", HttpRequest.create(context).withUrl(httpUrl + "/plain")
                    .withSecureNetworking(false).get());
        } finally {
            https.stop(0);
            http.stop(0);
        }
    }

    private static void awaitOnMainLooper(AtomicReference<String> answer) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, each idling the main looper so posted work runs.
        // On timeout the reference stays null and null is printed.
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(String what, HttpResponse response) {
        System.out.println(what + " -> " + response + " body=" + response.getBody());
    }

    /**
     * A local server answering with {@link #echo}, over HTTPS when secure.
     */
    static HttpServer startEchoServer(boolean secure) throws Exception {
        HttpServer server;
        if (secure) {
            // Backlog 0 takes the system default, and the SSL context comes from
            // PushServer.localhostSslContext().
            HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(PushServer.localhostSslContext()));
            server = https;
        } else {
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        }
        // A single handler at / serves every path; echo treats /slow and /missing itself.
        server.createContext("/", SecnetExample::echo);
        server.start();
        return server;
    }

    /**
     * Answers with the method, the path and query, the authorization and the body it read as UTF-8.
     */
    private static void echo(HttpExchange exchange) throws IOException {
        // Delays the answer so the 1 ms read timeout in run() is exceeded; an interrupt only ends
        // the wait early.
        if (exchange.getRequestURI().getPath().equals("/slow")) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        // Reads the whole body in 4 KB chunks; read returns -1 at the end, and the loop also stops
        // on 0.
        for (int read; (read = in.read(buffer)) > 0; ) {
            received.write(buffer, 0, read);
        }
        boolean missing = exchange.getRequestURI().getPath().equals("/missing");
        // For /missing only the fixed text is sent. Otherwise the answer holds the method, the
        // path and query, the Authorization header (null when absent) and the body decoded as
        // UTF-8.
        String answer = missing ? "no such page" : exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " auth=" + exchange.getRequestHeaders().getFirst("Authorization")
                + " body=" + new String(received.toByteArray(), StandardCharsets.UTF_8);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        // For HEAD, a length of -1 tells the server no body follows. Otherwise the length is the
        // UTF-8 byte count, not the character count, since a character such as 東 takes three
        // bytes.
        exchange.sendResponseHeaders(missing ? 404 : 200, head ? -1 : bytes.length);
        if (!head) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
