/*
 * The template screen: the stages with each stage's item count. A tap opens that stage's items
 * (SceneItemsActivity); stages are added, renamed (names required and unique) and deleted after a
 * confirmation, never the last one. The menu resets the templates to the factory ones or restores
 * one of the backups TemplateStore keeps of older template files. Each change is saved at once and
 * the list, bound to TemplateStore's live stage list, is redrawn; it is also redrawn on resume.
 */
package com.melrinex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class SceneListActivity extends Activity {

  /**
   * Shared template store; its stage list backs the adapter below.
   */
  private TemplateStore store;
  private ArrayAdapter<Templates.Stage> adapter;
  private ListView listView;
  private TextView emptyView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scene_list);
    store = TemplateStore.get(this);
    listView = findViewById(R.id.lvScenes);
    emptyView = findViewById(R.id.tvEmpty);

    // The adapter wraps the list returned by store.stages() rather than a copy of it. Stage
    // changes made through the store therefore show once refresh calls notifyDataSetChanged.
    adapter = new ArrayAdapter<Templates.Stage>(this, R.layout.item_scene, store.stages()) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused, and item_scene is inflated only when none is given. Both
        // labels are set again either way.
        View v = convertView != null
            ? convertView
            : getLayoutInflater().inflate(R.layout.item_scene, parent, false);
        Templates.Stage stage = getItem(position);
        ((TextView) v.findViewById(R.id.tvSceneName)).setText(stage.name);
        ((TextView) v.findViewById(R.id.tvSceneMeta))
            .setText(getString(R.string.scene_meta, stage.items.size()));
        return v;
      }
    };
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Intent intent = new Intent(SceneListActivity.this, SceneItemsActivity.class);
        // The stage is passed by name. SceneItemsActivity looks it up by that name again and
        // closes if nothing matches.
        intent.putExtra(SceneItemsActivity.EXTRA_STAGE, adapter.getItem(position).name);
        startActivity(intent);
      }
    });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        showStageMenu(adapter.getItem(position));
        // Returning true consumes the long press, so a normal click does not follow it and open
        // the stage as well.
        return true;
      }
    });

    findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    findViewById(R.id.btnAddStage).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showStageNameDialog(null);
      }
    });
    findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showMenu();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Redrawing on every resume updates the item counts after returning from a stage's item
    // screen, which edits the same stages.
    refresh();
  }

  private void refresh() {
    adapter.notifyDataSetChanged();
    // The empty label and the list swap visibility, so exactly one of them shows.
    boolean empty = store.stages().isEmpty();
    emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    listView.setVisibility(empty ? View.GONE : View.VISIBLE);
  }

  private void toast(int text) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }

  /** 新增（renaming == null）或重命名阶段；空名与重名都留在对话框里提示。 */
  private void showStageNameDialog(final Templates.Stage renaming) {
    TripDialogs.showName(this,
        renaming == null ? R.string.stage_add_title : R.string.menu_rename,
        renaming == null ? "" : renaming.name,
        R.string.stage_name_hint, R.string.stage_name_required, new TripDialogs.OnName() {
          @Override
          public boolean onName(EditText input, String name) {
            // addStage and renameStage return false when the name cannot be used. That is reported
            // as a name already in use, and the dialog stays open. Blank names never get here,
            // because showName rejects them first.
            boolean ok = renaming == null
                ? store.addStage(name)
                : store.renameStage(renaming.name, name);
            if (!ok) {
              input.setError(getString(R.string.stage_name_exists));
              return false;
            }
            // Saving only after the store has accepted the change means a refused name is never
            // written.
            store.save();
            refresh();
            // Only an added stage gets a toast; a rename shows in the redrawn list.
            if (renaming == null) toast(R.string.stage_added);
            return true;
          }
        });
  }

  private void showStageMenu(final Templates.Stage stage) {
    // Option 0 renames and option 1 deletes, matching which below.
    String[] options = {getString(R.string.menu_rename), getString(R.string.menu_delete_stage)};
    new AlertDialog.Builder(this)
        .setTitle(stage.name)
        .setItems(options, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
              showStageNameDialog(stage);
            } else {
              confirmDeleteStage(stage);
            }
          }
        })
        .show();
  }

  private void confirmDeleteStage(final Templates.Stage stage) {
    // With one stage or none, deletion is refused before any question is asked, so the templates
    // keep at least one stage.
    if (store.stages().size() <= 1) {
      toast(R.string.stage_only_one);
      return;
    }
    confirm(R.string.menu_delete_stage, getString(R.string.stage_delete_message, stage.name),
        new Runnable() {
          @Override
          public void run() {
            // The stage is removed by name, then the store is saved and the list redrawn from it.
            store.removeStage(stage.name);
            store.save();
            refresh();
            toast(R.string.stage_deleted);
          }
        });
  }

  /**
   * onOk runs only from the positive button. The negative button has no listener and just closes
   * the dialog.
   */
  private void confirm(int title, String message, final Runnable onOk) {
    new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            onOk.run();
          }
        })
        .setNegativeButton(R.string.dialog_cancel, null)
        .show();
  }

  private void showMenu() {
    // Option 0 resets to the factory templates and option 1 lists the backups.
    String[] options = {getString(R.string.template_reset), getString(R.string.backup_title)};
    new AlertDialog.Builder(this)
        .setItems(options, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
              confirmReset();
            } else {
              showBackups();
            }
          }
        })
        .show();
  }

  private void confirmReset() {
    // Already the factory templates: nothing to reset, so no question is asked.
    if (store.isFactoryDefaults()) {
      toast(R.string.template_reset_done);
      return;
    }
    confirm(R.string.template_reset_title, getString(R.string.template_reset_message),
        new Runnable() {
          @Override
          public void run() {
            // The reset itself is done by the store; this screen only redraws and reports it.
            store.resetToFactory();
            refresh();
            toast(R.string.template_reset_done);
          }
        });
  }

  private void showBackups() {
    // An empty backup list produces a toast instead of an empty dialog.
    final List<File> backups = store.backups();
    if (backups.isEmpty()) {
      toast(R.string.backup_none);
      return;
    }
    String[] names = new String[backups.size()];
    // Each entry shows the backup's file name, in the order backups() returned them, so which
    // below indexes the same list.
    for (int i = 0; i < names.length; i++) names[i] = backups.get(i).getName();
    new AlertDialog.Builder(this)
        .setTitle(R.string.backup_title)
        .setItems(names, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            final File backup = backups.get(which);
            confirm(R.string.backup_restore_title,
                getString(R.string.backup_restore_message, backup.getName()), new Runnable() {
                  @Override
                  public void run() {
                    // The list is redrawn whether or not the restore succeeded, and the toast
                    // tells the two cases apart.
                    boolean restored = store.restoreBackup(backup);
                    refresh();
                    toast(restored ? R.string.backup_restored : R.string.backup_restore_failed);
                  }
                });
          }
        })
        .show();
  }
}
