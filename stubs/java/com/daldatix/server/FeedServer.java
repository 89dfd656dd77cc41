/*
 * Serves two form-encoded HTTPS endpoints on localhost that share one uuid-to-language map, so a
 * feed request for a uuid that has not registered gets 404 with an empty data list. An id_article
 * that is missing or 0 returns every article under that language; any other number returns only
 * the articles whose id matches it.
 */
package com.daldatix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's feed server (https:// + url_for_push), which can't be had here. It keeps
 * the language each uuid registered with and answers the feed from feed_articles.json:
 * POST /app/user/registration (uuid, language) and POST /app/feed/get (uuid, id_article), both
 * form-encoded. Its key is the keystore named by javax.net.ssl.trustStore, which the build makes.
 */
public class FeedServer {

    private final HttpsServer server;
    private final JSONObject articles;
    private final Map<String, String> languages = new ConcurrentHashMap<>();

    private FeedServer(int port) throws Exception {
        articles = new JSONObject(new String(read(FeedServer.class.getResourceAsStream("/feed_articles.json")),
                StandardCharsets.UTF_8));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/app/user/registration", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = form(exchange);
                String uuid = params.get("uuid");
                String language = params.get("language");
                if (uuid == null || uuid.isEmpty() || language == null || !articles.has(language)) {
                    respond(exchange, 400, "{\"success\":false}");
                    return;
                }
                languages.put(uuid, language);
                respond(exchange, 200, "{\"success\":true}");
            }
        });
        server.createContext("/app/feed/get", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = form(exchange);
                String language = languages.get(String.valueOf(params.get("uuid")));
                if (language == null) {
                    respond(exchange, 404, "{\"data\":[]}");
                    return;
                }
                String idArticle = params.get("id_article");
                try {
                    int id = idArticle == null ? 0 : Integer.parseInt(idArticle);
                    JSONArray all = articles.getJSONArray(language);
                    JSONArray data = new JSONArray();
                    for (int i = 0; i < all.length(); i++) {
                        if (id == 0 || all.getJSONObject(i).getInt("id") == id) data.put(all.getJSONObject(i));
                    }
                    respond(exchange, 200, new JSONObject().put("data", data).toString());
                } catch (JSONException | NumberFormatException e) {
                    respond(exchange, 400, "{\"data\":[]}");
                }
            }
        });
        server.start();
    }

    /** Starts the server on localhost at this port. */
    public static FeedServer start(int port) throws Exception {
        return new FeedServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
