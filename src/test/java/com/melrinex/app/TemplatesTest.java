/*
 * Robolectric tests for the template screens. Each test starts at MainActivity, opens the stage
 * list through the edit-templates button, and drives dialogs with the AppTestBase helpers enter,
 * chooseItem and press. Most tests then call resetSingletons so the templates are read again from
 * storage, showing each change was saved and not only shown. The tests cover adding, renaming and
 * deleting stages with the last-stage guard, editing items on one stage's screen, reset to factory
 * templates, and restoring from backup files.
 */
package com.melrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs 6 and 15-17: the template screens, reached through the edit-templates button. */
public class TemplatesTest extends AppTestBase {

  /**
   * Launches the home screen, follows the edit-templates button and returns the stage list
   * activity it opened.
   */
  private static SceneListActivity stageList() throws Exception {
    MainActivity main = launch();
    click(main, R.id.btnEditTemplates);
    return next(main, SceneListActivity.class);
  }

  private static ListView stages(SceneListActivity s) {
    return s.findViewById(R.id.lvScenes);
  }

  @Test
  public void stagesAreAddedRenamedAndDeletedButNeverTheLast() throws Exception {
    SceneListActivity s = stageList();
    ListView list = stages(s);
    assertEquals("出差准备", text(row(list, 0), R.id.tvSceneName));
    assertEquals("6 件物品", text(row(list, 0), R.id.tvSceneMeta));

    click(s, R.id.btnAddStage);
    // A blank name is rejected with an error on the field and the dialog stays open, so the next
    // enter reuses it. A name that duplicates an existing stage is rejected the same way.
    enter(R.id.etName, " ");
    assertEquals("请输入阶段名称", error(R.id.etName));
    enter(R.id.etName, "酒店离开");
    assertEquals("已有同名阶段", error(R.id.etName));
    enter(R.id.etName, "会议");
    assertEquals("已添加阶段", toast());
    // The new stage is appended after the three existing stages, at index 3.
    assertEquals("会议", text(row(list, 3), R.id.tvSceneName));

    longPress(list, 3);
    // In the long-press menu, choice 0 renames and choice 1 deletes. Renaming to an existing name
    // hits the same duplicate check as adding.
    chooseItem(0);
    enter(R.id.etName, "出差准备");
    assertEquals("已有同名阶段", error(R.id.etName));
    enter(R.id.etName, "客户会议");
    assertEquals("客户会议", text(row(list, 3), R.id.tvSceneName));

    // Deletes rows 3, 2 and 1 in that order, each after confirming, leaving only row 0.
    for (int i = 3; i > 0; i--) {
      longPress(list, i);
      chooseItem(1);
      press(AlertDialog.BUTTON_POSITIVE);
      assertEquals("已删除阶段", toast());
    }
    longPress(list, 0);
    chooseItem(1);
    // With one stage left, the delete choice only toasts and opens no confirm dialog.
    assertEquals("至少要保留一个阶段", toast());
    resetSingletons();
    assertEquals("[出差准备]", templates().stageNames().toString());
  }

  @Test
  public void stageItemsAreEditedAndEveryChangeSaved() throws Exception {
    SceneListActivity s = stageList();
    // Opens the third stage, 机场车站出发.
    stages(s).performItemClick(row(stages(s), 2), 2, 2);
    SceneItemsActivity screen = next(s, SceneItemsActivity.class);
    assertEquals("机场车站出发", text(screen, R.id.tvSceneTitle));
    RecyclerView rows = screen.findViewById(R.id.lvItems);
    // Dragging row 0 to position 1 moves 登机牌或车票 down one place. The final checks show it ends up
    // as the stage's only item.
    drag(rows, 0, 1);
    assertEquals("登机牌或车票", text(holder(rows, 1).itemView, R.id.tvItemTitle));

    click(screen, R.id.btnAddItem);
    enter(R.id.etItemTitle, " ");
    assertEquals("请输入物品名称", error(R.id.etItemTitle));
    // Ticking required before entering the title makes the added row show its required marker.
    dialog().findViewById(R.id.cbRequired).performClick();
    enter(R.id.etItemTitle, "水杯");
    assertEquals("已添加物品", toast());
    // The new item is appended as row 3, after the stage's three items.
    View added = holder(rows, 3).itemView;
    assertEquals(View.VISIBLE, added.findViewById(R.id.tvRequired).getVisibility());

    // The edit dialog moves this item to 出差准备 (spinner position 0), unticks required and renames
    // it 保温杯. The item leaves this screen, so the count drops back to 3.
    added.performClick();
    idle();
    ((Spinner) dialog().findViewById(R.id.spStage)).setSelection(0);
    dialog().findViewById(R.id.cbRequired).performClick();
    enter(R.id.etItemTitle, "保温杯");
    assertEquals("已保存", toast());
    assertEquals(3, rows.getAdapter().getItemCount());

    // The row menu's choice 0 toggles required on row 2. Then long-press choice 1 followed by
    // choice 0 moves that item to 出差准备, as the final check on 充电宝 shows.
    holder(rows, 2).itemView.findViewById(R.id.btnItemMenu).performClick();
    idle();
    chooseItem(0);
    assertEquals(View.VISIBLE, holder(rows, 2).itemView.findViewById(R.id.tvRequired).getVisibility());
    holder(rows, 2).itemView.performLongClick();
    idle();
    chooseItem(1);
    chooseItem(0);
    // Long-press choice 2 deletes row 0 after confirming, leaving only 登机牌或车票.
    holder(rows, 0).itemView.performLongClick();
    idle();
    chooseItem(2);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("已删除物品", toast());

    resetSingletons();
    assertEquals("登机牌或车票", templates().stage("机场车站出发").items.get(0).title);
    assertEquals(1, templates().stage("机场车站出发").items.size());
    // A new trip copies the templates. The two moved items follow the six items 出差准备 held, at
    // indices 6 and 7, in the order they were moved, each keeping the required flag set in this
    // test.
    Trip trip = trips().addTrip("新行程", "");
    CheckItem cup = trip.items.get(6);
    assertEquals("保温杯 出差准备 false", cup.title + " " + cup.stage + " " + cup.required);
    CheckItem bank = trip.items.get(7);
    assertEquals("充电宝 出差准备 true", bank.title + " " + bank.stage + " " + bank.required);
  }

  @Test
  public void resetBringsTheFactoryStagesBack() throws Exception {
    SceneListActivity s = stageList();
    // Edits the templates directly and saves them, adding a stage and emptying the first stage, so
    // the reset has something to undo.
    templates().addStage("会议");
    templates().stage("出差准备").items.clear();
    templates().save();
    click(s, R.id.btnMenu);
    // Menu choice 0 is the reset, and it asks for confirmation.
    chooseItem(0);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("已恢复出厂模板", toast());
    assertEquals(3, stages(s).getCount());
    assertEquals("6 件物品", text(row(stages(s), 0), R.id.tvSceneMeta));
    resetSingletons();
    assertTrue(templates().isFactoryDefaults());
  }

  @Test
  public void backupsAreListedAndRestored() throws Exception {
    SceneListActivity s = stageList();
    click(s, R.id.btnMenu);
    chooseItem(1);
    // With no backup files, the restore choice only toasts.
    assertEquals("没有可用的备份", toast());

    // Writes a version 3 templates file with one stage, 登机, and reloads it. Loading yields the
    // single stage 机场车站出发.
    Files.write(new File(filesDir(), "templates.json").toPath(), ("{\"version\": 3, \"stages\": "
        + "[{\"name\": \"登机\", \"items\": [{\"title\": \"护照\"}]}]}").getBytes(StandardCharsets.UTF_8));
    resetSingletons();
    s = stageList();
    assertEquals("[机场车站出发]", templates().stageNames().toString());
    // After this reset, a backup holding the single 机场车站出发 stage is offered at restore choice 1,
    // as the restore below shows.
    templates().resetToFactory();
    File broken = new File(filesDir(), "backups/templates-broken.json");
    Files.write(broken.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
    // Dating the broken file a minute ahead puts it at restore choice 0.
    broken.setLastModified(System.currentTimeMillis() + 60000);

    click(s, R.id.btnMenu);
    chooseItem(1);
    chooseItem(0);
    press(AlertDialog.BUTTON_POSITIVE);
    // An unreadable backup only toasts the failure. The next attempt picks choice 1, the readable
    // backup.
    assertEquals("恢复失败，备份文件无法读取", toast());
    click(s, R.id.btnMenu);
    chooseItem(1);
    chooseItem(1);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("已从备份恢复", toast());
    assertEquals("机场车站出发", text(row(stages(s), 0), R.id.tvSceneName));
    assertEquals(1, stages(s).getCount());
  }
}
