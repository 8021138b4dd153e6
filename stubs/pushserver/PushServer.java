/*
 * Replacement for the push server that NotificationApi talks to, which can't be had: a small
 * HTTPS server on this machine (key store stubs/localhost-keystore.jks, trusted through
 * stubs/localhost-truststore.jks). It keeps each device token registered for an app and user,
 * and each notification sent to a user with a registered device, and tells what it holds.
 */
package pushserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushServer {
    private static final Pattern DEVICE_PATH = Pattern.compile("/apps/([^/]+)/notifiers/gcm/device");
    private static final Pattern NOTIFICATIONS_PATH = Pattern.compile("/apps/([^/]+)/users/([^/]+)/notifications");

    private final HttpsServer server;
    /** Device token by "app/user". */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Each notification sent, as "app/user " and its JSON body. */
    private final List<String> notifications = new CopyOnWriteArrayList<>();

    private PushServer(HttpsServer server) {
        this.server = server;
    }

    /**
     * Starts a server on a free port of localhost.
     */
    public static PushServer start() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(localhostSslContext()));
        PushServer pushServer = new PushServer(server);
        server.createContext("/", pushServer::handle);
        server.start();
        return pushServer;
    }

    /**
     * TLS with the self-signed localhost key, for this and other local HTTPS servers.
     */
    public static SSLContext localhostSslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("stubs/localhost-keystore.jks")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        return sslContext;
    }

    public String getUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    public Map<String, String> getDevices() {
        return devices;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher device = DEVICE_PATH.matcher(path);
        Matcher notification = NOTIFICATIONS_PATH.matcher(path);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject body = parseObject(exchange.getRequestBody());

        int status;
        if (!"POST".equals(exchange.getRequestMethod()) || !(device.matches() || notification.matches())) {
            status = 404;
        } else if (authorization == null || !authorization.startsWith("Basic ")) {
            status = 401;
        } else if (body == null) {
            status = 400;
        } else if (device.matches()) {
            if (!body.has("user_id") || !body.has("token")) {
                status = 400;
            } else {
                devices.put(device.group(1) + "/" + body.get("user_id").getAsString(), body.get("token").getAsString());
                status = 200;
            }
        } else {
            String user = notification.group(1) + "/" + notification.group(2);
            if (devices.containsKey(user)) {
                notifications.add(user + " " + body);
                status = 202;
            } else {
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /**
     * @return the body as a JSON object, or null when it is not one
     */
    private static JsonObject parseObject(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, read);
        }
        try {
            JsonElement element = JsonParser.parseString(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
