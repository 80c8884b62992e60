/*
 * Syncs trips and templates with the server in one exchange. The dirty flag, the time of the last
 * good sync and the last error are kept in SharedPreferences, so they outlive a restart. A sync
 * builds its request on the main thread, POSTs it to <server>/sync on a background thread and
 * applies the answer back on the main thread: trips and tombstones through
 * ChecklistStore.importTrips, templates merged into the local ones through
 * TemplateStore.mergeTemplates. A failure keeps the local data and the dirty flag and records a
 * short message naming the cause.
 */
package com.melrinex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 行程与模板的同步：一次请求上传本地全量，应用服务端返回的合并结果。 */
public final class SyncManager {

  /**
   * Called once for each sync that actually starts, on the main thread. syncIfDue and syncNow
   * return without calling it when they skip.
   */
  public interface Callback {
    /** 在主线程回调；失败时 error 为原因说明。 */
    void onSyncDone(boolean success, String error);
  }

  /**
   * Listeners are told only after a successful sync has applied the server's data.
   */
  public interface OnDataChanged {
    void onSyncedDataChanged();
  }

  /** 同步与更新检查共用的服务器地址：本机上的替身服务器（stubs/）。 */
  static final String SERVER_URL = "http://127.0.0.1:8765";
  /** 自动同步的间隔。 */
  private static final long SYNC_INTERVAL = 15 * 60 * 1000L;
  private static final String PREFS = "sync";
  private static final String KEY_DIRTY = "dirty";
  private static final String KEY_LAST_SYNC = "lastSyncAt";
  private static final String KEY_LAST_ERROR = "lastError";

  private static SyncManager instance;
  /**
   * The list is static, so listeners registered before the singleton exists are kept. addListener
   * skips duplicates.
   */
  private static final List<OnDataChanged> listeners = new ArrayList<OnDataChanged>();

  private final Context context;
  private final SharedPreferences prefs;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Set from the moment a request is built until finish runs on the main thread; a second syncNow
   * during that time is dropped.
   */
  private boolean running;

  private SyncManager(Context context) {
    // The application context is kept so the singleton holds no reference to an activity.
    this.context = context.getApplicationContext();
    prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static synchronized SyncManager get(Context context) {
    if (instance == null) instance = new SyncManager(context);
    return instance;
  }

  public static void addListener(OnDataChanged listener) {
    if (!listeners.contains(listener)) listeners.add(listener);
  }

  public static void removeListener(OnDataChanged listener) {
    listeners.remove(listener);
  }

  public void markDirty() {
    prefs.edit().putBoolean(KEY_DIRTY, true).apply();
  }

  public boolean isDirty() {
    return prefs.getBoolean(KEY_DIRTY, false);
  }

  public long lastSyncAt() {
    // 0 means no successful sync has been recorded.
    return prefs.getLong(KEY_LAST_SYNC, 0);
  }

  public String lastError() {
    return prefs.getString(KEY_LAST_ERROR, null);
  }

  /** 从未同步过，或距上次成功同步已超过间隔时才同步。 */
  public void syncIfDue(Callback callback) {
    long last = lastSyncAt();
    // Example: a last sync 10 minutes ago gives 600000 ms, which is under the 900000 ms interval,
    // so nothing happens. After 20 minutes, or when last is 0, syncNow runs.
    if (last > 0 && System.currentTimeMillis() - last < SYNC_INTERVAL) return;
    syncNow(callback);
  }

  /** 立即同步；已有同步在进行时不再发起第二个。 */
  public void syncNow(final Callback callback) {
    if (running) return;
    running = true;
    final String request;
    // The request is built on the calling thread, before the worker starts, so the stores are read
    // on the caller's thread rather than on the worker.
    try {
      ChecklistStore trips = ChecklistStore.get(context);
      JSONObject body = new JSONObject();
      body.put("trips", trips.exportTrips());
      body.put("deletedTripIds", new JSONArray(trips.exportDeletedTripIds()));
      body.put("templates", TemplateStore.get(context).exportJson());
      request = body.toString();
    } catch (JSONException e) {
      // A packing failure goes through finish like any other error, which clears running and
      // records the message.
      finish(callback, null, "同步数据打包失败");
      return;
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        String answer = null;
        String error = null;
        try {
          HttpURLConnection conn = open("/sync");
          conn.setDoOutput(true);
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          // Closing the stream through try-with-resources ends the request body before the
          // response code is read.
          try (OutputStream out = conn.getOutputStream()) {
            out.write(request.getBytes(StandardCharsets.UTF_8));
          }
          // Only 200 counts as success. Any other code, for example 500, becomes an error that
          // names it, and the body is not read.
          int code = conn.getResponseCode();
          if (code == HttpURLConnection.HTTP_OK) {
            answer = readText(conn.getInputStream());
          } else {
            error = "同步服务器返回 HTTP " + code;
          }
        } catch (IOException e) {
          // Timeouts from the limits set in open are IOExceptions too and end up here.
          error = "无法连接同步服务器（" + e.getMessage() + "）";
        }
        final String result = answer;
        final String failure = error;
        // finish is posted to the main looper, so the stores are written and the callbacks run on
        // the main thread.
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            finish(callback, result, failure);
          }
        });
      }
    }).start();
  }

  private void finish(Callback callback, String answer, String error) {
    // The answer is parsed only when the exchange itself succeeded. A parse failure turns into an
    // error, and the flags below treat it as a failed sync.
    if (error == null) {
      try {
        apply(new JSONObject(answer));
      } catch (JSONException e) {
        error = "同步服务器返回的数据无法解析";
      }
    }
    // running is cleared before the callback, so the callback may start another sync.
    running = false;
    if (error == null) {
      // Both imports save, which marks dirty; what was just applied is what the server holds.
      prefs.edit().putBoolean(KEY_DIRTY, false)
          .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
          .remove(KEY_LAST_ERROR)
          .apply();
      // Iterating over a copy lets a listener remove itself while it is being notified.
      for (OnDataChanged listener : new ArrayList<OnDataChanged>(listeners)) {
        listener.onSyncedDataChanged();
      }
    } else {
      // On failure only the message is stored. The dirty flag and the last sync time stay as they
      // were, so syncIfDue still measures from the last good sync.
      prefs.edit().putString(KEY_LAST_ERROR, error).apply();
    }
    if (callback != null) callback.onSyncDone(error == null, error);
  }

  /** 应用服务端返回；先整段解析，解析失败时本地数据不动。 */
  private void apply(JSONObject answer) throws JSONException {
    // getJSONArray throws when trips is missing, which fails the whole answer. The deleted ids and
    // the templates are optional.
    JSONArray trips = answer.getJSONArray("trips");
    List<String> deletedIds = new ArrayList<String>();
    JSONArray deleted = answer.optJSONArray("deletedTripIds");
    if (deleted != null) {
      for (int i = 0; i < deleted.length(); i++) deletedIds.add(deleted.getString(i));
    }
    JSONObject templates = answer.optJSONObject("templates");
    ChecklistStore.get(context).importTrips(trips, deletedIds);
    TemplateStore store = TemplateStore.get(context);
    // The server's templates are merged into the current local export and the result is imported;
    // they do not simply replace the local templates.
    store.importJson(TemplateStore.mergeTemplates(store.exportJson(), templates));
  }

  /** 打开到服务器某路径的连接（同步与更新检查共用）。 */
  static HttpURLConnection open(String path) throws IOException {
    // The path is appended to SERVER_URL, so open("/sync") targets SERVER_URL followed by /sync.
    HttpURLConnection conn = (HttpURLConnection) new URL(SERVER_URL + path).openConnection();
    // 10 s to connect and 15 s for each read.
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(15000);
    return conn;
  }

  static String readText(InputStream in) throws IOException {
    try (InputStream input = in) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] tmp = new byte[8192];
      int n;
      while ((n = input.read(tmp)) >= 0) buf.write(tmp, 0, n);
      // The bytes are decoded only after all of them are read, so a UTF-8 character split across
      // two 8 KB reads still decodes correctly.
      return buf.toString("UTF-8");
    }
  }
}
