/*
 * Robolectric tests for syncing with a local StubServer. Each test starts the server when it needs
 * one and launches MainActivity through the AppTestBase helpers. It then syncs by tapping the
 * status line or by resuming, waits for the sync to finish, and checks the screen, the stored sync
 * state and what the server holds. The static helper plays a second device by posting raw JSON to
 * /sync through SyncManager's own connection and reader, so a test can seed or read the server's
 * trips, tombstones and templates.
 */
package com.melrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import com.melrinex.server.StubServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 4: sync with the stand-in server, and the rules it rests on. */
public class SyncTest extends AppTestBase {

  /** Another device, talking to the stand-in directly. */
  private static JSONObject otherDevice(String request) throws Exception {
    // Uses SyncManager.open, so the request reaches the same server address the app uses. The
    // answer carries every stored record, the tombstones and the templates, so posting "{}" reads
    // the server without changing it.
    HttpURLConnection conn = SyncManager.open("/sync");
    conn.setDoOutput(true);
    conn.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
    return new JSONObject(SyncManager.readText(conn.getInputStream()));
  }

  @Test
  public void tapSyncsAndShowsTheTime() throws Exception {
    server = new StubServer("2.2");
    MainActivity main = launch();
    trips().addTrip("成都", "");
    click(main, R.id.tvSyncStatus);
    // The status line shows the in-progress text as soon as the click is handled, before the
    // background sync ends, so it is checked before waitForSync.
    assertEquals("正在同步…", text(main, R.id.tvSyncStatus));
    waitForSync();
    assertEquals("同步完成", toast());
    assertTrue(text(main, R.id.tvSyncStatus).startsWith("已同步 · "));
    assertFalse(sync().isDirty());
    // The server wraps each stored trip as {id, updatedAt, payload}, so the name is read from the
    // payload of the only record.
    JSONArray onServer = otherDevice("{}").getJSONArray("trips");
    assertEquals("成都", onServer.getJSONObject(0).getJSONObject("payload").getString("name"));
  }

  @Test
  public void changesFromAnotherDeviceArrive() throws Exception {
    server = new StubServer("2.2");
    Trip kept = trips().addTrip("南京", "");
    Trip gone = trips().addTrip("武汉", "");
    MainActivity main = launch();
    // Both trips are open in checklist screens, so the test can see that only the screen of the
    // remotely deleted trip closes.
    ChecklistActivity keptOpen = open(main, kept);
    ChecklistActivity goneOpen = open(main, gone);

    // Seeds the server as another device with three things: a tombstone for one local trip, a new
    // trip with one item, and templates whose 酒店离开 stage carries one item.
    otherDevice("{\"deletedTripIds\": [\"" + gone.id + "\"], \"trips\": [{\"id\": \"remote\","
        + " \"name\": \"苏州\", \"destination\": \"苏州\", \"items\": [{\"title\": \"合同\"}]}],"
        + " \"templates\": {\"version\": 4, \"stages\": [{\"name\": \"酒店离开\","
        + " \"items\": [{\"title\": \"雨伞\"}]}]}}");
    click(main, R.id.tvSyncStatus);
    waitForSync();

    assertTrue(goneOpen.isFinishing());
    assertFalse(keptOpen.isFinishing());
    ListView list = main.findViewById(R.id.lvTrips);
    // Two rows remain: the surviving local trip and, after it, the trip that came from the server.
    assertEquals(2, list.getCount());
    assertEquals("南京", text(row(list, 0), R.id.tvTripName));
    assertEquals("苏州 · 1 件物品", text(row(list, 1), R.id.tvTripMeta));
    click(main, R.id.btnEditTemplates);
    SceneListActivity scenes = next(main, SceneListActivity.class);
    // Row 1 is the 酒店离开 stage, and its count includes the item merged in from the server.
    assertEquals("5 件物品", text(row(scenes.findViewById(R.id.lvScenes), 1), R.id.tvSceneMeta));
  }

  @Test
  public void withoutServerTheLineAndToastNameTheFailure() throws Exception {
    // No server is started here, so the connection fails. The change stays pending and lastSyncAt
    // stays 0.
    MainActivity main = launch();
    trips().addTrip("青岛", "");
    click(main, R.id.tvSyncStatus);
    waitForSync();
    assertTrue(toast(), toast().startsWith("无法连接同步服务器"));
    // The status line repeats the toast's failure text after its own prefix.
    assertEquals("同步失败：" + toast(), text(main, R.id.tvSyncStatus));
    assertTrue(sync().isDirty());
    assertEquals(0, sync().lastSyncAt());
    assertEquals(1, trips().trips().size());
  }

  @Test
  public void resumeSyncsOnlyWhenDue() throws Exception {
    server = new StubServer("2.2");
    // setup() runs create, start and resume, and that first resume triggers a sync.
    ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
    waitForSync();
    long first = sync().lastSyncAt();
    assertTrue(first > 0);
    trips().addTrip("西安", "");
    // Resuming right after a sync does not sync, even with a pending change. lastSyncAt is
    // unchanged and the line offers a manual sync instead.
    home.pause().resume();
    waitForSync();
    assertEquals(first, sync().lastSyncAt());
    assertEquals("有改动待同步（点此同步）", text(home.get(), R.id.tvSyncStatus));

    // Moving the stored lastSyncAt back one hour (60 * 60 * 1000 ms) makes the next resume due, so
    // it syncs and clears the dirty flag.
    RuntimeEnvironment.getApplication().getSharedPreferences("sync", Context.MODE_PRIVATE).edit()
        .putLong("lastSyncAt", first - 60 * 60 * 1000L).commit();
    home.pause().resume();
    waitForSync();
    assertTrue(sync().lastSyncAt() >= first);
    assertFalse(sync().isDirty());
  }

  @Test
  public void aDeletionWinsOverACopyAnotherDeviceStillSends() throws Exception {
    server = new StubServer("2.2");
    Trip trip = trips().addTrip("厦门", "");
    MainActivity main = launch();
    // Exports the trip before removing it and wraps it as a /sync request, to play a device that
    // still holds a copy.
    String copy = "{\"trips\": " + trips().exportTrips() + "}";
    trips().removeTrip(trip);
    // The copy reaches the server before this device's tombstone does, so the server holds the
    // record until the app syncs.
    otherDevice(copy);
    click(main, R.id.tvSyncStatus);
    waitForSync();
    assertNull(trips().find(trip.id));
    // Resending the copy now returns no trips, because the server drops every record whose id is
    // tombstoned, even when the same request carries it.
    assertEquals(0, otherDevice(copy).getJSONArray("trips").length());
  }

  @Test
  public void templateMergeNeverRemoves() throws Exception {
    server = new StubServer("2.2");
    // Seeds server templates before launch with a new stage, 会议, that holds one required item.
    otherDevice("{\"templates\": {\"version\": 4, \"stages\": [{\"name\": \"会议\","
        + " \"items\": [{\"title\": \"投影转接头\", \"required\": true}]}]}}");
    launch();
    // After launch, the local templates hold the three factory stages with the server's stage
    // appended at the end.
    assertEquals("[出差准备, 酒店离开, 机场车站出发, 会议]", templates().stageNames().toString());
    assertEquals(6, templates().stage("出差准备").items.size());
    // The server still holds the removed item from the launch sync and answers with it. So the
    // item returns, appended at index 5 rather than at its old place.
    templates().stage("出差准备").items.remove(0);
    templates().save();
    sync().syncNow(null);
    waitForSync();
    assertEquals("身份证", templates().stage("出差准备").items.get(5).title);

    // An answer with neither "stages" nor "templates" holds no templates to apply.
    String before = templates().exportJson().toString();
    templates().importJson(new JSONObject());
    assertEquals(before, templates().exportJson().toString());
  }
}
