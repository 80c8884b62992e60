/*
 * Stand-in for the app's sync and update server, which cannot be had here: a small working
 * replacement on the JDK's HTTP server, holding everything in memory, on 127.0.0.1.
 *
 *   POST /sync        {"trips": [trip...], "deletedTripIds": [id...], "templates": {...}}
 *                     Tombstones are the union of all received; each received trip is stored by
 *                     id as {"id", "updatedAt", "payload": trip}, replacing the older record, and
 *                     tombstoned records are dropped; the first templates received are kept as
 *                     they are, later ones merged in (stages by name, items appended by title when
 *                     missing, nothing removed). The answer holds every record (the request's
 *                     trips first, in its order), the tombstones and the templates.
 *   GET  /update      {"versionName", "notes", "size", "url"} of the version it offers, set when it
 *                     starts.
 *   GET  /update.apk  that version's APK: a placeholder, a few bytes of text naming the version.
 *
 * Alone: mvn -B -q test-compile exec:java  (see README.md); the first argument is the version to
 * offer, 2.3 by default.
 */
package com.melrinex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

  /** The port of the app's server setting. */
  public static final int PORT = 8765;

  private final HttpServer http;
  private final String offeredVersion;
  private final byte[] apk;
  private final Set<String> tombstones = new LinkedHashSet<String>();
  private final Map<String, JSONObject> records = new LinkedHashMap<String, JSONObject>();
  private JSONObject templates;

  public StubServer(String offeredVersion) throws IOException {
    this.offeredVersion = offeredVersion;
    apk = ("placeholder APK, version " + offeredVersion).getBytes(StandardCharsets.UTF_8);
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
    http.createContext("/sync", this::sync);
    http.createContext("/update", this::update);
    http.start();
  }

  public void stop() {
    http.stop(0);
  }

  public static void main(String[] args) throws IOException {
    String version = args.length > 0 ? args[0] : "2.3";
    new StubServer(version);
    System.out.println("Stand-in server on http://127.0.0.1:" + PORT + ", offering " + version);
  }

  private synchronized void sync(HttpExchange exchange) throws IOException {
    JSONObject answer;
    try {
      JSONObject request = new JSONObject(read(exchange.getRequestBody()));
      JSONArray deleted = request.optJSONArray("deletedTripIds");
      for (int i = 0; deleted != null && i < deleted.length(); i++) tombstones.add(deleted.getString(i));
      List<String> sent = new ArrayList<String>();
      JSONArray trips = request.optJSONArray("trips");
      for (int i = 0; trips != null && i < trips.length(); i++) {
        JSONObject trip = trips.getJSONObject(i);
        String id = trip.getString("id");
        records.put(id, new JSONObject().put("id", id)
            .put("updatedAt", System.currentTimeMillis()).put("payload", trip));
        sent.add(id);
      }
      records.keySet().removeAll(tombstones);
      JSONArray out = new JSONArray();
      for (String id : sent) if (records.containsKey(id)) out.put(records.get(id));
      for (Map.Entry<String, JSONObject> e : records.entrySet()) {
        if (!sent.contains(e.getKey())) out.put(e.getValue());
      }
      JSONObject incoming = request.optJSONObject("templates");
      if (incoming != null) templates = templates == null ? incoming : merge(templates, incoming);
      answer = new JSONObject().put("trips", out)
          .put("deletedTripIds", new JSONArray(tombstones)).put("templates", templates);
    } catch (JSONException e) {
      send(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
      return;
    }
    send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Stages matched by name; an item is appended when its stage lacks its title. */
  private static JSONObject merge(JSONObject base, JSONObject incoming) throws JSONException {
    JSONArray stages = base.getJSONArray("stages");
    JSONArray more = incoming.optJSONArray("stages");
    for (int i = 0; more != null && i < more.length(); i++) {
      JSONObject stage = more.getJSONObject(i);
      JSONObject match = find(stages, "name", stage.getString("name"));
      if (match == null) {
        stages.put(stage);
        continue;
      }
      JSONArray items = match.getJSONArray("items");
      JSONArray add = stage.getJSONArray("items");
      for (int j = 0; j < add.length(); j++) {
        JSONObject item = add.getJSONObject(j);
        if (find(items, "title", item.getString("title")) == null) items.put(item);
      }
    }
    return base;
  }

  private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
    for (int i = 0; i < array.length(); i++) {
      if (value.equals(array.getJSONObject(i).optString(key))) return array.getJSONObject(i);
    }
    return null;
  }

  private void update(HttpExchange exchange) throws IOException {
    if (exchange.getRequestURI().getPath().endsWith(".apk")) {
      send(exchange, 200, "application/vnd.android.package-archive", apk);
      return;
    }
    String body;
    try {
      body = new JSONObject()
          .put("versionName", offeredVersion)
          .put("notes", "替身服务器提供的占位版本 " + offeredVersion)
          .put("size", apk.length)
          .put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/update.apk")
          .toString();
    } catch (JSONException e) {
      throw new IOException(e);
    }
    send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    in.transferTo(buf);
    return buf.toString(StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
