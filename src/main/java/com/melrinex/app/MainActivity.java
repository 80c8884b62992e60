/*
 * Home screen that lists the stored trips and is the entry point to the checklist, template
 * editing, sync and update checks. The list adapter is bound to ChecklistStore's live list, and
 * each action that changes the store is followed by refresh() so the list and the empty view stay
 * in step. A sync status line shows SyncManager state; a sync runs if due on create and on every
 * resume, or at once when the line is tapped. Update checks run on a background thread and post
 * their result back to the UI thread.
 */
package com.melrinex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity {

  private ChecklistStore store;
  private TripAdapter adapter;
  private ListView listView;
  private TextView emptyView;
  private TextView syncStatus;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    store = ChecklistStore.get(this);
    listView = findViewById(R.id.lvTrips);
    emptyView = findViewById(R.id.tvEmpty);

    // The adapter wraps the store's own list, so notifyDataSetChanged alone is enough to show
    // store edits.
    adapter = new TripAdapter(this, store.trips());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The position indexes straight into the store's list, which is valid because the
            // adapter shows that list in the same order.
            openChecklist(store.trips().get(position).id);
          }
        });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          @Override
          public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            showTripMenu(store.trips().get(position));
            return true;
          }
        });

    TextView tvVer = findViewById(R.id.tvVersion);
    // 显示版本号；点击手动检查更新
    tvVer.setText(getString(R.string.version_label, UpdateChecker.CURRENT_VERSION));
    tvVer.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            checkUpdateManually();
          }
        });

    findViewById(R.id.btnNewTrip)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                showNewTripDialog();
              }
            });
    findViewById(R.id.btnEditTemplates)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, SceneListActivity.class));
          }
        });

    setupSync();
  }

  // ---------- 同步 ----------

  private void setupSync() {
    // Must run before any updateSyncStatus call has an effect, because that method returns early
    // while syncStatus is null.
    syncStatus = findViewById(R.id.tvSyncStatus);
    syncStatus.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            syncNow();
          }
        });
    updateSyncStatus();
    // 进入首页时如距上次同步已超间隔，后台自动同步
    SyncManager.get(this)
        .syncIfDue(new SyncManager.Callback() {
              @Override
              public void onSyncDone(boolean success, String error) {
                updateSyncStatus();
                refresh();
              }
            });
  }

  private void syncNow() {
    // Shows a running message until the callback replaces it with the final status.
    syncStatus.setText(R.string.sync_running);
    SyncManager.get(this)
        .syncNow(new SyncManager.Callback() {
              @Override
              public void onSyncDone(boolean success, String error) {
                updateSyncStatus();
                refresh();
                Toast.makeText(
                        MainActivity.this,
                        error == null ? getString(R.string.sync_done) : error,
                        Toast.LENGTH_SHORT)
                    .show();
              }
            });
  }

  private void updateSyncStatus() {
    if (syncStatus == null) return;
    SyncManager sync = SyncManager.get(this);
    // Precedence: a non-empty error wins, then unsynced changes, then the last sync time, and
    // "never" only when lastSyncAt is 0 or below.
    String err = sync.lastError();
    if (err != null && !err.isEmpty()) {
      syncStatus.setText(getString(R.string.sync_failed, err));
    } else if (sync.isDirty()) {
      syncStatus.setText(R.string.sync_pending);
    } else if (sync.lastSyncAt() > 0) {
      syncStatus.setText(getString(R.string.sync_ok_at, formatTime(sync.lastSyncAt())));
    } else {
      syncStatus.setText(R.string.sync_never);
    }
  }

  private String formatTime(long millis) {
    // A new formatter is built on each call; the pattern gives month-day hour:minute in the device
    // locale.
    return new SimpleDateFormat("MM-dd HH:mm", java.util.Locale.getDefault()).format(new Date(millis));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Refreshes first, so trips changed in other screens show up before any sync result arrives.
    refresh();
    // 静默自动检查更新；有新版才弹框，无 / 失败不打扰
    maybeAutoCheckUpdate();
    // 回到首页：进入间隔已到则后台同步一次
    if (syncStatus != null) {
      updateSyncStatus();
      SyncManager.get(this)
          .syncIfDue(new SyncManager.Callback() {
                @Override
                public void onSyncDone(boolean success, String error) {
                  updateSyncStatus();
                  refresh();
                }
              });
    }
  }

  private void refresh() {
    // Also switches between the list and the empty view, based on whether the store has any trips.
    adapter.notifyDataSetChanged();
    boolean empty = store.trips().isEmpty();
    emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    listView.setVisibility(empty ? View.GONE : View.VISIBLE);
  }

  private void openChecklist(String tripId) {
    Intent intent = new Intent(this, ChecklistActivity.class);
    intent.putExtra(ChecklistActivity.EXTRA_TRIP_ID, tripId);
    startActivity(intent);
  }

  private void showNewTripDialog() {
    // On success the list is refreshed and the new trip's checklist opens at once.
    TripDialogs.showCreate(
        this,
        new TripDialogs.OnTripCreated() {
          @Override
          public void onCreated(Trip trip) {
            refresh();
            openChecklist(trip.id);
          }
        });
  }

  private void showTripMenu(final Trip trip) {
    String[] options =
        new String[] {
          getString(R.string.menu_rename),
          getString(R.string.menu_duplicate),
          getString(R.string.menu_delete_trip)
        };
    new AlertDialog.Builder(this)
        .setItems(
            options,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The indexes follow the options array order: 0 rename, 1 duplicate, anything else
                // delete.
                if (which == 0) {
                  showRenameDialog(trip);
                } else if (which == 1) {
                  // duplicateTrip saves and inserts the copy at the top, so refresh() shows it
                  // first.
                  store.duplicateTrip(trip);
                  refresh();
                  Toast.makeText(MainActivity.this, R.string.trip_duplicated, Toast.LENGTH_SHORT).show();
                } else {
                  confirmDeleteTrip(trip);
                }
              }
            })
        .show();
  }

  private void showRenameDialog(final Trip trip) {
    TripDialogs.showRename(this, trip, new TripDialogs.OnRenamed() {
      @Override
      public void onRenamed(Trip trip) {
        refresh();
      }
    });
  }

  private void confirmDeleteTrip(final Trip trip) {
    new AlertDialog.Builder(this)
        .setTitle(R.string.trip_delete_title)
        .setMessage(getString(R.string.trip_delete_message, trip.name))
        .setPositiveButton(
            R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // removeTrip also records the id as a tombstone and saves, so the deletion is
                // included in the sync export.
                store.removeTrip(trip);
                refresh();
                Toast.makeText(MainActivity.this, R.string.trip_deleted, Toast.LENGTH_SHORT).show();
              }
            })
        .setNegativeButton(R.string.dialog_cancel, null)
        .show();
  }

  // ---------- 自动更新检查 ----------

  /** 后台检查更新，有新版本时弹框。 */
  private void maybeAutoCheckUpdate() {
    // The check runs off the UI thread; a result is posted back only when status is 1.
    new Thread(new Runnable() {
      @Override
      public void run() {
        final UpdateChecker.CheckResult r = UpdateChecker.check(false);
        // 状态 1：有新版本
        if (r.status == 1) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (isGone()) return;
              UpdateDialog.show(MainActivity.this, r.info);
            }
          });
        }
        // 自动检查不提示失败 / 无更新，避免无感知打扰
      }
    }).start();
  }

  private void checkUpdateManually() {
    Toast.makeText(this, R.string.update_checking, Toast.LENGTH_SHORT).show();
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Unlike the automatic check, every outcome here is reported, with a failure shown as the
        // result's message in a long toast.
        final UpdateChecker.CheckResult r = UpdateChecker.check(true);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // 状态 1：有新版本；0：已是最新；其他：失败
            if (r.status == 1) {
              // Only the dialog path checks isGone; the toasts on the other paths are shown
              // regardless.
              if (isGone()) return;
              UpdateDialog.show(MainActivity.this, r.info);
            } else if (r.status == 0) {
              Toast.makeText(MainActivity.this, R.string.update_already_latest, Toast.LENGTH_SHORT)
                  .show();
            } else {
              Toast.makeText(MainActivity.this, r.message, Toast.LENGTH_LONG).show();
            }
          }
        });
      }
    }).start();
  }

  /** 异步结果回来前，页面可能已销毁或正在退出。弹框属 UI 动作，此时不该再起。 */
  private boolean isGone() {
    // Covers both a finishing Activity and an already destroyed one, because the background check
    // can outlive either state.
    return isFinishing() || isDestroyed();
  }
}
