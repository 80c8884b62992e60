/*
 * Asks the update server (GET <server>/update) for the newest version it offers and compares its
 * name with this app's, dotted part by dotted part as numbers. A manual check always asks; the
 * silent check that runs on every return to the home screen asks at most once per interval and
 * otherwise answers "up to date" at once. Called on a background thread.
 */
package com.melrinex.app;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** 检查更新：状态 1 有新版本，0 已是最新，其他为失败。 */
final class UpdateChecker {

  /** 本应用的版本名，与清单里的 versionName 相同。 */
  static final String CURRENT_VERSION = "2.2";
  /** 静默检查的最短间隔。 */
  private static final long AUTO_CHECK_INTERVAL = 6 * 60 * 60 * 1000L;

  /** 上次静默检查的时间（进程内）。 */
  static long lastAutoCheckAt;

  private UpdateChecker() {}

  /** 服务器提供的版本：版本名、说明、大小（字节）与下载地址。 */
  static final class Info {
    String versionName;
    String notes;
    long size;
    String url;
  }

  static final class CheckResult {
    final int status;
    final Info info;
    final String message;

    CheckResult(int status, Info info, String message) {
      this.status = status;
      this.info = info;
      this.message = message;
    }
  }

  static CheckResult check(boolean manual) {
    if (!manual) {
      synchronized (UpdateChecker.class) {
        long now = System.currentTimeMillis();
        if (lastAutoCheckAt > 0 && now - lastAutoCheckAt < AUTO_CHECK_INTERVAL) {
          return new CheckResult(0, null, null);
        }
        lastAutoCheckAt = now;
      }
    }
    try {
      HttpURLConnection conn = SyncManager.open("/update");
      int code = conn.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        return new CheckResult(-1, null, "检查更新失败：服务器返回 HTTP " + code);
      }
      JSONObject json = new JSONObject(SyncManager.readText(conn.getInputStream()));
      Info info = new Info();
      info.versionName = json.getString("versionName");
      info.notes = json.optString("notes", "");
      info.size = json.optLong("size", 0);
      info.url = json.getString("url");
      return new CheckResult(compareVersions(info.versionName, CURRENT_VERSION) > 0 ? 1 : 0,
          info, null);
    } catch (IOException e) {
      return new CheckResult(-1, null, "检查更新失败：无法连接更新服务器（" + e.getMessage() + "）");
    } catch (JSONException e) {
      return new CheckResult(-1, null, "检查更新失败：更新信息无法解析");
    }
  }

  /** 逐段按数字比较版本名，缺的段按 0；例如 2.10 比 2.9 新，2.2 与 2.2.0 相同。 */
  static int compareVersions(String a, String b) {
    String[] pa = a.trim().split("\\.");
    String[] pb = b.trim().split("\\.");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
      int x = i < pa.length ? part(pa[i]) : 0;
      int y = i < pb.length ? part(pb[i]) : 0;
      if (x != y) return Integer.compare(x, y);
    }
    return 0;
  }

  private static int part(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
