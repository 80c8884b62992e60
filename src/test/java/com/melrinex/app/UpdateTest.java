/*
 * Robolectric tests for the update check against a local StubServer that offers a given version. A
 * tap on the version label toasts the checking text, and the test polls until a dialog appears or
 * the toast changes. In the offer dialog, the positive button downloads the APK into the cache
 * and, once install permission is granted, starts the installer. The neutral button hands the
 * download URL to a browser, and the negative one closes the dialog. The tests also cover the
 * automatic check on resume and the numeric version compare.
 */
package com.melrinex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.melrinex.server.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the update check against the stand-in server, and the version rule. */
public class UpdateTest extends AppTestBase {

  private static final String CHECKING = "正在检查更新…";

  /** Taps the version label and waits for the dialog or the toast that answers it. */
  private MainActivity tapVersion(String offered) throws Exception {
    // With null, the server field is left as it is, so the caller decides whether a server is
    // running.
    if (offered != null) server = new StubServer(offered);
    MainActivity main = launch();
    click(main, R.id.tvVersion);
    assertTrue(ShadowToast.showedToast(CHECKING));
    // Waits for either answer: an offer dialog, or any toast other than the checking one (up to
    // date or failure).
    waitFor(() -> dialog() != null || !CHECKING.equals(toast()));
    return main;
  }

  private static void updateNow() throws Exception {
    press(AlertDialog.BUTTON_POSITIVE);
    // The downloading toast comes first; the test then waits for the download-complete toast.
    waitFor(() -> "下载完成，正在安装".equals(toast()));
    assertTrue(ShadowToast.showedToast("正在下载更新…"));
  }

  @Test
  public void updateNowAsksForTheInstallPermissionThenInstalls() throws Exception {
    MainActivity main = tapVersion("2.3");
    assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("版本 2.3 · "));
    updateNow();
    // Without install permission, confirming opens the unknown-sources settings for the app's own
    // package instead of installing.
    assertEquals("需要安装权限", shadowOf(dialog()).getTitle().toString());
    press(AlertDialog.BUTTON_POSITIVE);
    Intent settings = shadowOf(main).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.melrinex.app", settings.getDataString());

    // Once the shadow package manager allows installs, the same flow starts ACTION_VIEW with the
    // APK MIME type through the app's FileProvider. The cached file holds exactly the bytes
    // StubServer serves for 2.3.
    shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
    click(main, R.id.tvVersion);
    waitFor(() -> dialog().isShowing());
    updateNow();
    Intent install = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals("com.melrinex.app.fileprovider", install.getData().getAuthority());
    File apk = new File(main.getCacheDir(), "updates/update.apk");
    assertArrayEquals("placeholder APK, version 2.3".getBytes(StandardCharsets.UTF_8),
        Files.readAllBytes(apk.toPath()));
  }

  @Test
  public void browserOpensTheDownloadAndLaterCloses() throws Exception {
    MainActivity main = tapVersion("2.3");
    press(AlertDialog.BUTTON_NEUTRAL);
    Intent view = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // StubServer builds this URL from the request's Host header, so it names the address and port
    // the app asked.
    assertEquals("http://127.0.0.1:8765/update.apk", view.getDataString());

    click(main, R.id.tvVersion);
    waitFor(() -> dialog().isShowing());
    press(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(dialog().isShowing());
  }

  @Test
  public void manualCheckToastsLatestOrTheFailure() throws Exception {
    tapVersion("2.2");
    assertEquals("已是最新版本", toast());
    // Stopping and clearing the server, then passing null, makes the next check fail to connect.
    server.stop();
    server = null;
    tapVersion(null);
    assertTrue(toast(), toast().startsWith("检查更新失败：无法连接更新服务器"));
  }

  @Test
  public void silentCheckOpensTheDialogOnceOnly() throws Exception {
    server = new StubServer("2.3");
    // Clearing the static lastAutoCheckAt makes the automatic check due on the first resume.
    UpdateChecker.lastAutoCheckAt = 0;
    ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
    waitFor(() -> dialog() != null);
    AlertDialog first = dialog();
    press(AlertDialog.BUTTON_NEGATIVE);
    // After a fixed 300 ms pause and idling the looper, the shown dialog must still be the first
    // one, proving the later resume opened no second dialog.
    home.pause().resume();
    Thread.sleep(300);
    idle();
    assertSame(first, dialog());
  }

  @Test
  public void versionsCompareByNumberPerPart() {
    // Parts compare as numbers, so 2.10 is newer than 2.9. A missing part acts as 0, so 2.2.0
    // equals 2.2 while 2.2.1 is newer.
    assertTrue(UpdateChecker.compareVersions("2.10", "2.9") > 0);
    assertTrue(UpdateChecker.compareVersions("2.3", "2.2") > 0);
    assertTrue(UpdateChecker.compareVersions("2.2", "2.2.1") < 0);
    assertEquals(0, UpdateChecker.compareVersions("2.2.0", "2.2"));
  }
}
