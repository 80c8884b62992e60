/*
 * Shows and edits the packing checklist of one trip, looked up by the id passed in the launching
 * intent. Each edit (toggle, add, edit, delete, drag, bulk check, template import) changes
 * trip.items in place, calls store.save(), then refresh() redraws the progress header and the
 * rows. A sync listener reloads the trip from the store and closes the screen if the trip is gone.
 * Dialogs from the menu rename, duplicate, reset or delete the trip, and the share action builds a
 * plain-text summary grouped by stage.
 */
package com.melrinex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.UUID;

public class ChecklistActivity extends Activity {

    /**
     * Intent extra key whose string value is the id of the trip to open; without a matching trip
     * the activity finishes at once.
     */
    public static final String EXTRA_TRIP_ID = "trip_id";

    /**
     * Store that owns the trips; every change made here is persisted through its save().
     */
    private ChecklistStore store;
    /**
     * Trip being shown; replaced by the sync listener with the store's current copy, so handlers
     * read this field each time instead of caching its items.
     */
    private Trip trip;

    private TextView progressTitle;
    private TextView progressSub;
    private ProgressBar progressBar;
    private TextView emptyView;
    private CheckBox onlyUnpacked;
    private RecyclerView listView;
    private CheckAdapter adapter;
    private ItemTouchHelper touchHelper;

    /**
     * Runs when synced data changes: looks the trip up again by id, finishes if it no longer
     * exists, otherwise swaps in the new object and redraws both progress and rows.
     */
    private final SyncManager.OnDataChanged syncListener = new SyncManager.OnDataChanged() {
        @Override
        public void onSyncedDataChanged() {
            // No trip means onCreate already finished the activity.
            if (trip == null) return;
            Trip updated = store.find(trip.id);
            if (updated == null) { finish(); return; }
            trip = updated;
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist);
        // Registered before the trip lookup, so the early finish() below still reaches onDestroy,
        // which removes it again.
        SyncManager.addListener(syncListener);
        store = ChecklistStore.get(this);
        trip = store.find(getIntent().getStringExtra(EXTRA_TRIP_ID));
        if (trip == null) { finish(); return; }

        ((TextView) findViewById(R.id.tvTripTitle)).setText(trip.name);
        progressTitle = findViewById(R.id.tvProgressTitle);
        progressSub = findViewById(R.id.tvProgressSub);
        progressBar = findViewById(R.id.pbChecklist);
        emptyView = findViewById(R.id.tvEmpty);
        listView = findViewById(R.id.lvItems);

        // The three callbacks route adapter events back here: long press asks to delete, tap
        // toggles, and a blocked drag shows a toast.
        adapter = new CheckAdapter(this,
                new CheckAdapter.OnItemLongClick() {
                    @Override public void onItemLongClick(CheckItem item) { confirmDeleteItem(item); }
                },
                new CheckAdapter.OnItemClick() {
                    @Override public void onItemClick(CheckItem item) {
                        // Flips the flag on the trip's own CheckItem, so saving and refreshing are
                        // enough to update both the row and the counts.
                        item.checked = !item.checked;
                        store.save();
                        refresh();
                    }
                },
                new CheckAdapter.OnDragBlocked() {
                    @Override public void onDragBlocked() {
                        Toast.makeText(ChecklistActivity.this, R.string.drag_filter_blocked, Toast.LENGTH_SHORT).show();
                    }
                });
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        // During a drag only the adapter's rows move; trip.items is rewritten once, on drop, and
        // saved only when applyDragToTrip reports a change.
        touchHelper = new ItemTouchHelper(new DragSort.Callback(new DragSort.Rows() {
            @Override public boolean canDrag(int pos) { return adapter.canDrag(pos); }
            @Override public boolean onMove(int from, int to) { return adapter.moveItem(from, to); }
        }, new DragSort.OnDragFinished() {
            @Override public void onDragFinished() {
                if (adapter.applyDragToTrip(trip.items)) store.save();
            }
        }));
        // The adapter receives the helper before it is attached to the list.
        adapter.setTouchHelper(touchHelper);
        touchHelper.attachToRecyclerView(listView);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showMenu(); }
        });
        findViewById(R.id.btnAddItem).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showItemDialog(null); }
        });
        findViewById(R.id.btnSelectAll).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setAllChecked(true); }
        });
        findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setAllChecked(false); }
        });
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showShareDialog(); }
        });
        onlyUnpacked = findViewById(R.id.cbOnlyUnpacked);
        // Toggling the filter rebuilds only the rows; the progress counts cover all items and do
        // not change.
        onlyUnpacked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { refreshRows(); }
        });

        refresh();
    }

    @Override
    protected void onDestroy() {
        SyncManager.removeListener(syncListener);
        super.onDestroy();
    }

    /** 刷新进度 + 列表。 */
    private void refresh() {
        // Rows first, then the header; the header counts always use the full trip.items, not the
        // filtered rows.
        refreshRows();
        int total = trip.items.size();
        int checked = trip.checkedCount();
        int missing = trip.missingRequiredCount();
        progressTitle.setText(getString(R.string.checklist_progress, checked, total));
        // A max of 0 is avoided: with no items the max becomes 1 and progress 0, so the bar reads
        // empty.
        progressBar.setMax(total > 0 ? total : 1);
        progressBar.setProgress(checked);
        // Messages are picked in priority order, e.g. 5 items with 3 checked and 2 required
        // unchecked gives the required-items message; with no required unchecked it gives the
        // remaining count 5 - 3 = 2; with 5 of 5 it gives the done message.
        if (total > 0 && checked >= total) {
            progressSub.setText(R.string.checklist_progress_done);
        } else if (missing > 0) {
            progressSub.setText("还有 " + missing + " 项必带物品没带");
        } else {
            progressSub.setText("还差 " + (total - checked) + " 项");
        }
    }

    private void refreshRows() {
        // A null checkbox counts as the filter being off.
        boolean filterUnpacked = onlyUnpacked != null && onlyUnpacked.isChecked();
        adapter.setItems(trip, filterUnpacked);
        boolean isEmpty = adapter.getItemCount() == 0;
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        // Empty rows have two causes: the trip has no items at all, or the filter hides every item
        // because all are packed.
        if (isEmpty) {
            emptyView.setText(trip.items.isEmpty()
                    ? getString(R.string.checklist_empty)
                    : getString(R.string.checklist_all_packed));
        }
    }

    /** 全选或清空所有项，再刷新进度。 */
    private void setAllChecked(boolean checked) {
        // Applies to every item whatever the filter shows, then saves once.
        for (CheckItem item : trip.items) item.checked = checked;
        store.save();
        refresh();
    }

    /** 新增或编辑清单项（editing == null 表示新增）。 */
    private void showItemDialog(final CheckItem editing) {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_item, null);
        final EditText titleInput = content.findViewById(R.id.etItemTitle);
        final Spinner stageInput = content.findViewById(R.id.spStage);
        final CheckBox requiredInput = content.findViewById(R.id.cbRequired);

        // stageOptions never returns an empty list, so the spinner always has a selection and
        // stages.get below stays in range.
        final List<String> stages = stageOptions();
        stageInput.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, stages));

        if (editing != null) {
            titleInput.setText(editing.title);
            requiredInput.setChecked(editing.required);
            // If the item's stage is not among the options, indexOf gives -1 and the spinner keeps
            // its first entry, so saving moves the item to that stage.
            int idx = stages.indexOf(editing.stage);
            if (idx >= 0) stageInput.setSelection(idx);
        }

        // The positive button is created with no listener and wired in onShow, because a listener
        // set here would dismiss the dialog even when validation fails.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(editing == null ? R.string.item_add_title : R.string.item_edit_title)
                .setView(content)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // A blank or whitespace-only title shows an error and keeps the dialog
                        // open.
                        String title = titleInput.getText().toString().trim();
                        if (title.isEmpty()) {
                            titleInput.setError(getString(R.string.item_title_required));
                            return;
                        }
                        String stage = stages.get(stageInput.getSelectedItemPosition());
                        boolean required = requiredInput.isChecked();
                        if (editing == null) {
                            CheckItem item = new CheckItem();
                            // New items get a random UUID, the key used to find them again when
                            // deleting.
                            item.id = UUID.randomUUID().toString();
                            item.title = title;
                            item.stage = stage;
                            item.required = required;
                            trip.items.add(item);
                        } else {
                            // A sync may have replaced the trip's items while the dialog was open,
                            // so the edit goes to the item with the same id in the current trip.
                            CheckItem target = editing;
                            for (CheckItem item : trip.items) if (item.id.equals(editing.id)) target = item;
                            target.title = title;
                            target.stage = stage;
                            target.required = required;
                        }
                        store.save();
                        refresh();
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Deletion is by id rather than by object, so the first item with the same id in the current
     * trip is removed; if none matches, the list is unchanged but is still saved and redrawn.
     */
    private void confirmDeleteItem(final CheckItem item) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.item_delete_title)
                .setMessage(getString(R.string.item_delete_message, item.title))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        for (int i = 0; i < trip.items.size(); i++) {
                            if (trip.items.get(i).id.equals(item.id)) {
                                trip.items.remove(i);
                                break;
                            }
                        }
                        store.save();
                        refresh();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    private void showMenu() {
        // The order of this array fixes the indexes checked in the click handler below; the final
        // else covers the last entry, delete.
        final String[] items = {
                getString(R.string.menu_rename),
                getString(R.string.menu_duplicate),
                getString(R.string.menu_reset),
                getString(R.string.trip_add_scene_items),
                getString(R.string.menu_delete_trip)
        };
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        if (which == 0) {
                            TripDialogs.showRename(ChecklistActivity.this, trip,
                                    new TripDialogs.OnRenamed() {
                                        // Only the title view is updated; the trip object itself
                                        // is passed to the rename dialog.
                                        @Override public void onRenamed(Trip t) {
                                            ((TextView) findViewById(R.id.tvTripTitle)).setText(t.name);
                                        }
                                    });
                        } else if (which == 1) {
                            // After duplicating, the screen closes instead of showing the copy.
                            store.duplicateTrip(trip);
                            Toast.makeText(ChecklistActivity.this, R.string.trip_duplicated, Toast.LENGTH_SHORT).show();
                            finish();
                        } else if (which == 2) {
                            // Reset reuses the bulk uncheck, which also saves and refreshes.
                            setAllChecked(false);
                            Toast.makeText(ChecklistActivity.this, R.string.trip_reset_done, Toast.LENGTH_SHORT).show();
                        } else if (which == 3) {
                            addSceneItems();
                        } else {
                            confirmDeleteTrip();
                        }
                    }
                })
                .show();
    }

    /** 把模板阶段里还没添加过的条目补到当前旅程（不重复）。 */
    private void addSceneItems() {
        int added = 0;
        // Each template item is added unless the trip already has an item with the same stage name
        // and title; hasItem also sees items added earlier in this loop, so repeats inside the
        // templates are added only once.
        for (Templates.Stage stage : TemplateStore.get(this).stages()) {
            for (Templates.Item ti : stage.items) {
                if (hasItem(stage.name, ti.title)) continue;
                CheckItem item = new CheckItem();
                item.id = UUID.randomUUID().toString();
                item.title = ti.title;
                item.stage = stage.name;
                item.required = ti.required;
                trip.items.add(item);
                added++;
            }
        }
        // When nothing is new, nothing is saved and the view is not redrawn.
        if (added == 0) {
            Toast.makeText(this, R.string.trip_scene_no_new, Toast.LENGTH_SHORT).show();
            return;
        }
        store.save();
        refresh();
        Toast.makeText(this, getString(R.string.trip_added_scene_items, added), Toast.LENGTH_SHORT).show();
    }

    /**
     * Exact, case-sensitive match on both title and stage; an item whose stage is null never
     * matches because stage.equals(null) is false.
     */
    private boolean hasItem(String stage, String title) {
        for (CheckItem item : trip.items) {
            if (item.title.equals(title) && stage.equals(item.stage)) return true;
        }
        return false;
    }

    /** 阶段选项：取模板里的阶段列表，至少保证一个兜底阶段。 */
    private List<String> stageOptions() {
        // When the template store gives no stage names, one fixed fallback name is appended so the
        // spinner is never empty; the share text groups items with a blank stage under the same
        // name.
        List<String> stages = TemplateStore.get(this).stageNames();
        if (stages.isEmpty()) stages.add(Templates.STAGE_PREPARE);
        return stages;
    }

    private void confirmDeleteTrip() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.trip_delete_title)
                .setMessage(getString(R.string.trip_delete_message, trip.name))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Removes the trip through the store and closes the screen, since there is
                        // nothing left to show.
                        store.removeTrip(trip);
                        Toast.makeText(ChecklistActivity.this, R.string.trip_deleted, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    /** 分享 / 复制当前清单的完整进度文本。 */
    private void showShareDialog() {
        // The text is built once when the dialog opens, and both choices use that same snapshot.
        final String text = buildShareText();
        String[] items = { getString(R.string.share_send), getString(R.string.share_copy) };
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        if (which == 0) {
                            Intent send = new Intent(Intent.ACTION_SEND);
                            // Sent as plain text through the system chooser, so the user picks the
                            // receiving app.
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(Intent.createChooser(send, getString(R.string.share_title)));
                        } else {
                            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            // Copies the same text to the clipboard with the label "checklist".
                            cm.setPrimaryClip(ClipData.newPlainText("checklist", text));
                            Toast.makeText(ChecklistActivity.this, R.string.share_copied, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }

    /**
     * Format: the trip name with the destination appended after a dot when it is not empty, then
     * the progress line, then one bracketed header per stage with a check or cross mark and a
     * required suffix on each item line.
     */
    private String buildShareText() {
        int total = trip.items.size();
        int checked = trip.checkedCount();
        StringBuilder sb = new StringBuilder();
        sb.append(trip.name);
        // destination is read without a null check, so an empty string is the only way to leave it
        // out.
        if (!trip.destination.isEmpty()) sb.append(" · ").append(trip.destination);
        sb.append('\n');
        sb.append(getString(R.string.checklist_progress, checked, total)).append("\n\n");
        // 按阶段分组输出，✓ 已带 ✗ 未带。
        java.util.Map<String, java.util.List<CheckItem>> groups = new java.util.LinkedHashMap<String, java.util.List<CheckItem>>();
        for (CheckItem item : trip.items) {
            // Items with a null or empty stage go into the fallback stage group.
            String stage = (item.stage == null || item.stage.isEmpty()) ? Templates.STAGE_PREPARE : item.stage;
            java.util.List<CheckItem> group = groups.get(stage);
            if (group == null) { group = new java.util.ArrayList<CheckItem>(); groups.put(stage, group); }
            group.add(item);
        }
        for (java.util.Map.Entry<String, java.util.List<CheckItem>> e : groups.entrySet()) {
            sb.append('【').append(e.getKey()).append("】\n");
            for (CheckItem item : e.getValue()) {
                sb.append(item.checked ? "✓ " : "✗ ").append(item.title);
                if (item.required) sb.append("（必带）");
                sb.append('\n');
            }
            sb.append('\n');
        }
        // trim drops the blank line left after the last group; with no items the result is just
        // the name line and the progress line.
        return sb.toString().trim();
    }
}
