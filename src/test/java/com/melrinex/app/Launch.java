package com.melrinex.app;

import android.view.View;
import android.widget.ListView;

import com.melrinex.server.StubServer;

import org.junit.Test;

/**
 * Starts the app in its host: MainActivity under Robolectric, with the stand-in server running,
 * and prints what the home screen shows. Not part of the test run: mvn -B test -Dtest=Launch
 */
public class Launch extends AppTestBase {

  @Test
  public void homeScreen() throws Exception {
    server = new StubServer("2.2");
    MainActivity main = launch();
    ListView list = main.findViewById(R.id.lvTrips);
    System.out.println("== " + main.getString(R.string.app_name) + " ==");
    if (main.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE) {
      System.out.println(text(main, R.id.tvEmpty));
    }
    for (int i = 0; i < list.getCount(); i++) {
      View row = row(list, i);
      System.out.println(text(row, R.id.tvTripName) + " | " + text(row, R.id.tvTripMeta)
          + " | " + text(row, R.id.tvTripProgress));
    }
    System.out.println(text(main, R.id.tvSyncStatus));
    System.out.println(text(main, R.id.tvVersion));
  }
}
