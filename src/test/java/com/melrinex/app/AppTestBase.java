package com.melrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrinex.server.StubServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared set-up: fresh singletons per test, the stand-in server on demand, screen helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

  StubServer server;

  @Before
  public void freshProcess() throws Exception {
    resetSingletons();
    // The silent update check stays quiet unless a test asks for it.
    UpdateChecker.lastAutoCheckAt = System.currentTimeMillis();
  }

  @After
  public void stopServer() {
    if (server != null) server.stop();
  }

  /** As a new process would: the stores read their files again. */
  static void resetSingletons() throws Exception {
    for (Class<?> c : new Class<?>[] {ChecklistStore.class, TemplateStore.class, SyncManager.class}) {
      Field f = c.getDeclaredField("instance");
      f.setAccessible(true);
      f.set(null, null);
    }
    Field listeners = SyncManager.class.getDeclaredField("listeners");
    listeners.setAccessible(true);
    ((List<?>) listeners.get(null)).clear();
  }

  static ChecklistStore trips() {
    return ChecklistStore.get(RuntimeEnvironment.getApplication());
  }

  static TemplateStore templates() {
    return TemplateStore.get(RuntimeEnvironment.getApplication());
  }

  static SyncManager sync() {
    return SyncManager.get(RuntimeEnvironment.getApplication());
  }

  static java.io.File filesDir() {
    return RuntimeEnvironment.getApplication().getFilesDir();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets background threads finish while the main looper runs what they post. */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(10);
      idle();
    }
  }

  static void waitForSync() throws Exception {
    final Field running = SyncManager.class.getDeclaredField("running");
    running.setAccessible(true);
    waitFor(() -> {
      try {
        return !running.getBoolean(sync());
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    });
  }

  /** MainActivity as the launcher starts it, after its first sync attempt. */
  static MainActivity launch() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitForSync();
    return main;
  }

  /** Taps the trip's row on the home list. */
  static ChecklistActivity open(MainActivity main, Trip trip) {
    ListView list = main.findViewById(R.id.lvTrips);
    int position = trips().trips().indexOf(trip);
    list.performItemClick(row(list, position), position, position);
    return next(main, ChecklistActivity.class);
  }

  /** Builds the activity that {@code from} started last, with its intent. */
  static <T extends Activity> T next(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertNotNull("no activity started", intent);
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  static void click(Activity a, int id) {
    a.findViewById(id).performClick();
    idle();
  }

  static String text(Activity a, int id) {
    return text(a.getWindow().getDecorView(), id);
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  static AlertDialog dialog() {
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  static void chooseItem(int which) {
    shadowOf(dialog()).clickOnItem(which);
    idle();
  }

  static void press(int button) {
    dialog().getButton(button).performClick();
    idle();
  }

  /** Types into a field of the latest dialog and presses OK. */
  static void enter(int field, String value) {
    ((TextView) dialog().findViewById(field)).setText(value);
    press(AlertDialog.BUTTON_POSITIVE);
  }

  static String error(int field) {
    return String.valueOf(((TextView) dialog().findViewById(field)).getError());
  }

  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  static View row(ListView list, int position) {
    return list.getAdapter().getView(position, null, list);
  }

  static void longPress(ListView list, int position) {
    list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    idle();
  }

  static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 4000);
    return list.findViewHolderForAdapterPosition(position);
  }

  /** Presses row {@code from}'s handle, moves it down just past row {@code to} and lets go. */
  static void drag(RecyclerView list, int from, int to) {
    View row = holder(list, from).itemView;
    View handle = row.findViewById(R.id.btnDrag);
    float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
    float y = row.getTop() + row.getHeight() / 2f;
    float end = y + holder(list, to).itemView.getBottom() - row.getBottom() + 1;
    long t = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    for (int i = 0; i <= 8; i++) {
      float at = y + (end - y) * i / 8;
      list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, at, 0));
      holder(list, 0);
    }
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, end, 0));
    idle();
  }
}
