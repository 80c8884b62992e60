/*
 * The items of one template stage, named by the launching intent, in a RecyclerView fed by
 * SceneItemAdapter with the stage's live item list. Items are added and edited through a dialog
 * (title required, stage, required flag; another stage moves the item there), and each row's menu
 * toggles the required flag, moves the item to another stage or deletes it after a confirmation.
 * Rows are reordered by their drag handle. Every change is saved through TemplateStore.save() and
 * the rows redrawn through setItems.
 */
package com.melrinex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SceneItemsActivity extends Activity {

  /** Intent extra: the name of the stage to show. */
  public static final String EXTRA_STAGE = "stage";

  /**
   * Shared template store. Every edit on this screen changes its stage objects in place and then
   * calls save().
   */
  private TemplateStore store;
  /**
   * The stage being shown, looked up by name from the intent. Its items list is what the adapter
   * displays and what the dialogs add to, remove from and reorder.
   */
  private Templates.Stage stage;
  private SceneItemAdapter adapter;
  private TextView emptyView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scene_items);
    store = TemplateStore.get(this);
    stage = store.stage(getIntent().getStringExtra(EXTRA_STAGE));
    // An unknown or missing stage name ends the screen at once. The return keeps the adapter,
    // touch helper and buttons from being set up against a null stage.
    if (stage == null) {
      finish();
      return;
    }
    ((TextView) findViewById(R.id.tvSceneTitle)).setText(stage.name);
    emptyView = findViewById(R.id.tvEmpty);

    // The row menu and a long press both open showItemMenu, while a plain tap opens the edit
    // dialog for that item.
    SceneItemAdapter.OnItemMenu menu = new SceneItemAdapter.OnItemMenu() {
      @Override
      public void onItemMenu(Templates.Item item) {
        showItemMenu(item);
      }
    };
    adapter = new SceneItemAdapter(this, menu, new SceneItemAdapter.OnItemClick() {
      @Override
      public void onItemClick(Templates.Item item) {
        showItemDialog(item);
      }
    }, new SceneItemAdapter.OnItemLongClick() {
      @Override
      public void onItemLongClick(Templates.Item item) {
        showItemMenu(item);
      }
    });
    RecyclerView list = findViewById(R.id.lvItems);
    list.setLayoutManager(new LinearLayoutManager(this));
    list.setAdapter(adapter);
    ItemTouchHelper touchHelper = new ItemTouchHelper(new DragSort.Callback(new DragSort.Rows() {
      @Override
      public boolean canDrag(int position) {
        // Any row may start a drag here; whether a given move is taken is left to
        // adapter.moveItem.
        return true;
      }

      @Override
      public boolean onMove(int from, int to) {
        return adapter.moveItem(from, to);
      }
    }, new DragSort.OnDragFinished() {
      // Saving once when the drag ends, rather than on each onMove step, writes the final order a
      // single time per drop.
      @Override
      public void onDragFinished() {
        // moveItem already reordered the stage's own list.
        store.save();
      }
    }));
    // The adapter is given the helper so its drag handles can start drags; attaching the helper to
    // the list comes next.
    adapter.setTouchHelper(touchHelper);
    touchHelper.attachToRecyclerView(list);

    findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    findViewById(R.id.btnAddItem).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showItemDialog(null);
      }
    });
    refresh();
  }

  private void refresh() {
    // The stage's own list is handed over, so the empty label below is judged on the same list the
    // rows come from.
    adapter.setItems(stage.items);
    emptyView.setVisibility(stage.items.isEmpty() ? View.VISIBLE : View.GONE);
  }

  /**
   * A toast of 0 means no message; the required-flag toggle passes 0 and redraws silently.
   */
  private void saveAndRefresh(int toast) {
    store.save();
    refresh();
    if (toast != 0) Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
  }

  /** 新增（editing == null）或编辑物品；选了别的阶段就把物品移过去。 */
  private void showItemDialog(final Templates.Item editing) {
    View content = LayoutInflater.from(this).inflate(R.layout.dialog_item, null);
    final EditText titleInput = content.findViewById(R.id.etItemTitle);
    final Spinner stageInput = content.findViewById(R.id.spStage);
    final CheckBox requiredInput = content.findViewById(R.id.cbRequired);
    List<String> names = store.stageNames();
    stageInput.setAdapter(new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_dropdown_item, names));
    // indexOf gives -1 when the current stage's name is not in the list, and max turns that into
    // the first entry instead of an invalid selection.
    stageInput.setSelection(Math.max(0, names.indexOf(stage.name)));
    if (editing != null) {
      titleInput.setText(editing.title);
      requiredInput.setChecked(editing.required);
    }
    TripDialogs.showChecked(this,
        editing == null ? R.string.item_add_title : R.string.item_edit_title, content, R.string.ok,
        new TripDialogs.OnConfirm() {
          @Override
          public boolean onConfirm() {
            String title = titleInput.getText().toString().trim();
            if (title.isEmpty()) {
              titleInput.setError(getString(R.string.item_title_required));
              return false;
            }
            // The spinner position is used as an index into stages(), which relies on stageNames()
            // listing the names in the same order as stages().
            Templates.Stage target = store.stages().get(stageInput.getSelectedItemPosition());
            Templates.Item item = editing;
            if (item == null) {
              item = new Templates.Item(title, requiredInput.isChecked());
            } else {
              item.title = title;
              item.required = requiredInput.isChecked();
              // An edited item leaves its current stage only when another stage was picked; with
              // the same stage it keeps its place.
              if (target != stage) stage.items.remove(item);
            }
            // The contains check keeps an item edited within its own stage from being added a
            // second time. A new item or a moved one goes to the end of the target list.
            if (!target.items.contains(item)) target.items.add(item);
            saveAndRefresh(editing == null ? R.string.item_added : R.string.item_saved);
            return true;
          }
        });
  }

  private void showItemMenu(final Templates.Item item) {
    // The positions here fix the meaning of which below: 0 toggles the required flag, and its
    // label offers the opposite of the current value; 1 moves; 2 deletes.
    String[] options = {
      getString(item.required ? R.string.item_unrequire : R.string.item_require),
      getString(R.string.item_move_stage),
      getString(R.string.item_delete)
    };
    new AlertDialog.Builder(this)
        .setTitle(item.title)
        .setItems(options, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
              item.required = !item.required;
              saveAndRefresh(0);
            } else if (which == 1) {
              showMoveDialog(item);
            } else {
              confirmDelete(item);
            }
          }
        })
        .show();
  }

  private void showMoveDialog(final Templates.Item item) {
    final List<String> others = store.stageNames();
    // The current stage is dropped from the choices, so which indexes only the other stages. With
    // a single stage the list is empty.
    others.remove(stage.name);
    new AlertDialog.Builder(this)
        .setTitle(R.string.item_move_stage)
        .setItems(others.toArray(new String[0]), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The item is taken out of this stage and appended to the end of the chosen one,
            // followed by a single save.
            stage.items.remove(item);
            store.stage(others.get(which)).items.add(item);
            saveAndRefresh(R.string.item_saved);
          }
        })
        .show();
  }

  private void confirmDelete(final Templates.Item item) {
    new AlertDialog.Builder(this)
        .setTitle(R.string.item_delete_title)
        .setMessage(getString(R.string.item_delete_message, item.title))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Removal happens only from the confirm button; cancelling leaves the item where it
            // is.
            stage.items.remove(item);
            saveAndRefresh(R.string.item_deleted);
          }
        })
        .setNegativeButton(R.string.dialog_cancel, null)
        .show();
  }
}
