// Stand-in for Twitter's service (which can't be reached here), on loopback with the JDK's
// HttpServer: OAuth 1.0a request token, authorise (redirects to the callback with a verifier),
// access token, and statuses/update (answers the status as JSON and prints its text). It checks
// no signatures. pointTwitter4jHere() sets the twitter4j.* system properties to its URLs.
package com.ralvetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class TwitterStandIn {
    private final HttpServer server;
    private final AtomicLong counter = new AtomicLong();
    // request token -> callback URL, and request token -> verifier it was authorised with
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final Set<String> accessTokens = new HashSet<>();

    public TwitterStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth/request_token", this::requestToken);
        server.createContext("/oauth/authorize", this::authorize);
        server.createContext("/oauth/access_token", this::accessToken);
        server.createContext("/1.1/statuses/update.json", this::update);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void pointTwitter4jHere() {
        System.setProperty("twitter4j.restBaseURL", baseUrl() + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", baseUrl() + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", baseUrl() + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", baseUrl() + "oauth/access_token");
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void requestToken(HttpExchange exchange) throws IOException {
        String token = "request-" + counter.incrementAndGet();
        callbacks.put(token, oauthParameters(exchange).getOrDefault("oauth_callback", "oob"));
        reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + token + "-secret&oauth_callback_confirmed=true");
    }

    /**
     * Answers at once with a redirect, where Twitter first shows the user an authorisation page;
     * with the default oob callback the Location simply starts with oob, whereas Twitter shows a
     * PIN instead.
     */
    private synchronized void authorize(HttpExchange exchange) throws IOException {
        String token = form(exchange.getRequestURI().getRawQuery()).get("oauth_token");
        String callback = callbacks.get(token);
        if (callback == null) {
            reply(exchange, 401, "unknown request token");
            return;
        }
        String verifier = "verifier-" + counter.incrementAndGet();
        verifiers.put(token, verifier);
        exchange.getResponseHeaders().set("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private synchronized void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> oauth = oauthParameters(exchange);
        String verifier = verifiers.remove(oauth.get("oauth_token"));
        if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
            reply(exchange, 401, "bad verifier");
            return;
        }
        long user = counter.incrementAndGet();
        accessTokens.add(user + "-access");
        // Every access token gets the same fixed secret, unlike Twitter, which gives each token
        // its own; user id and screen name come from the shared counter.
        reply(exchange, 200, "oauth_token=" + user + "-access&oauth_token_secret=access-secret&user_id=" + user + "&screen_name=user" + user);
    }

    private synchronized void update(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = oauthParameters(exchange);
        String status = parameters.get("status");
        if (status == null || !accessTokens.contains(parameters.get("oauth_token"))) {
            reply(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            return;
        }
        System.out.println("Twitter stand-in: status " + status);
        String createdAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date());
        // The reply holds only id, created_at and text, a small part of the tweet object Twitter
        // returns, so any other field a client reads is absent.
        reply(exchange, 200, "{\"id\":" + counter.incrementAndGet() + ",\"created_at\":\"" + createdAt + "\",\"text\":\""
                + status.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    /** The OAuth parameters of the Authorization header and of the form body. */
    private static Map<String, String> oauthParameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            for (String pair : header.substring(6).split(",")) {
                String[] keyValue = pair.trim().split("=", 2);
                parameters.put(keyValue[0], decode(keyValue[1].replace("\"", "")));
            }
        }
        return parameters;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> parameters = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] keyValue = pair.split("=", 2);
                parameters.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
            }
        }
        return parameters;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
