// Shared plumbing of the stand-in servers in stubs/: a JDK HTTP server on this machine that hands
// each request, with its form and query values, to the stand-in's own handler.
package moj.taxi.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the base URL's host and port with the JDK HTTP server, under one context at the base
 * path. Each request's query values and form-encoded body values are merged into one map; a body
 * starting with "{" is not parsed as a form. The base path and a leading slash are stripped from
 * the request path before the subclass's handle runs, one call at a time under a lock on this
 * object. A RuntimeException becomes a 500 JSON error, and a 204 is sent with no body.
 */
public abstract class StubServer {

    /** One request: its method, its path below the base URL's path, and its query and form values. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String body;

        Request(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        public String param(String name) {
            return params.get(name);
        }
    }

    /** One answer: a status, a content type, a body and, for a redirect, where it points. */
    public static final class Response {
        final int status;
        final String contentType;
        final String body;
        final String location;

        Response(int status, String contentType, String body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }

        public static Response json(int status, JsonElement body) {
            return new Response(status, "application/json", body.toString(), null);
        }

        public static Response error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("error", message);
            return json(status, body);
        }

        public static Response html(String body) {
            return new Response(200, "text/html; charset=utf-8", body, null);
        }

        public static Response redirect(String location) {
            return new Response(302, "text/plain", "", location);
        }
    }

    private HttpServer server;
    protected String baseUrl;
    protected String basePath;

    protected abstract Response handle(Request request);

    /** Serves on the host, port and path of the given base URL until stop(). */
    public void start(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        this.baseUrl = baseUrl;
        basePath = uri.getPath();
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(basePath, this::exchange);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.startsWith("{")) parseForm(body, params);
            String path = exchange.getRequestURI().getPath().substring(basePath.length());
            synchronized (this) {
                response = handle(new Request(exchange.getRequestMethod(), path.startsWith("/") ? path.substring(1) : path, params, body));
            }
        } catch (RuntimeException e) {
            response = Response.error(500, String.valueOf(e));
        }
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        if (response.location != null) exchange.getResponseHeaders().set("Location", response.location);
        exchange.sendResponseHeaders(response.status, response.status == 204 ? -1 : body.length);
        if (response.status != 204) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** The first object in the list whose field has the given value, or null. */
    protected static JsonObject find(JsonArray list, String field, String value) {
        for (JsonElement item : list) {
            JsonElement v = item.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) return item.getAsJsonObject();
        }
        return null;
    }

    /** This moment as the servers write it: yyyy-MM-dd HH:mm:ss. */
    protected static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    protected static JsonObject readJson(Path file) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
