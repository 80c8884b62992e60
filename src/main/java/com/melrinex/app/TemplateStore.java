/*
 * Keeps the app's single editable list of packing stages, each holding titled items with a
 * required flag, and persists it as JSON in the app files directory. The constructor loads the
 * local file, or the .tmp file that a save cut off after deleting it leaves. Older format versions
 * are migrated after their text is backed up, and the bundled asset is used when neither file can
 * be read. Later edits change only memory until save() writes them. Parsing always goes through
 * parseStages and mergeStage, which fold same-named stages together, and writing always goes
 * through stagesToJson. A save writes a temporary file, swaps it in, and then tells SyncManager
 * there is unsynced data.
 */
package com.melrinex.app;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 模板配置容器：所有查看 / 新建 / 编辑类操作都读写它。
 *
 * 配置以 JSON 形式保存在本地文件中；文件缺失或无法读取时回退到随安装包内置的
 * assets/templates.json 出厂默认。
 */
public final class TemplateStore {

  private static final String TAG = "TemplateStore";
  private static final String ASSET_NAME = "templates.json";
  private static final String FILE_NAME = "templates.json";
  private static final String BACKUP_DIR = "backups";
  private static final int MAX_BACKUPS = 3;
  /**
   * Written into every saved file. A file with a lower "version" is treated as an older format:
   * its stage names are normalized, it is backed up, and its parse reports a change.
   */
  private static final int FORMAT_VERSION = 4;

  /**
   * Process-wide single instance, created lazily under the class lock in get().
   */
  private static TemplateStore instance;

  /**
   * The first call builds the store and runs load(), which reads and may rewrite files, so that
   * disk work happens on the calling thread.
   */
  public static synchronized TemplateStore get(Context ctx) {
    if (instance == null) instance = new TemplateStore(ctx);
    return instance;
  }

  private final Context context;
  private final List<Templates.Stage> stages = new ArrayList<Templates.Stage>();

  private TemplateStore(Context ctx) {
    // The application context is held instead of the caller's, so the singleton does not keep an
    // activity alive.
    context = ctx.getApplicationContext();
    load();
  }

  /**
   * Returns the live internal list, not a copy. Callers that add, remove or edit stages through it
   * change the store directly and must call save() themselves.
   */
  public List<Templates.Stage> stages() {
    return stages;
  }

  public List<String> stageNames() {
    List<String> names = new ArrayList<String>();
    for (Templates.Stage stage : stages) names.add(stage.name);
    return names;
  }

  /**
   * Uses an exact, case-sensitive match and returns the first stage with that name, or null.
   */
  public Templates.Stage stage(String name) {
    for (Templates.Stage stage : stages) {
      if (stage.name.equals(name)) return stage;
    }
    return null;
  }

  public boolean hasStage(String name) {
    return stage(name) != null;
  }

  // ---------------- 分类（新建 / 管理 阶段） ----------------

  /** 新增阶段；重名或空名返回 false。 */
  public boolean addStage(String name) {
    // Only changes memory; the caller must call save() to persist it. A null name throws here.
    if (name.isEmpty() || hasStage(name)) return false;
    stages.add(new Templates.Stage(name));
    return true;
  }

  /** 重命名阶段；目标名重复或为空返回 false。 */
  public boolean renameStage(String oldName, String newName) {
    if (newName.isEmpty()) return false;
    // Renaming a stage to its own name passes this check and succeeds without changing anything.
    if (!oldName.equals(newName) && hasStage(newName)) return false;
    Templates.Stage stage = stage(oldName);
    if (stage == null) return false;
    stage.name = newName;
    return true;
  }

  /** 删除阶段（连同其下物品）。 */
  public boolean removeStage(String name) {
    // The stage's items go with it because they live inside it. Nothing is written until save()
    // runs.
    Templates.Stage stage = stage(name);
    if (stage == null) return false;
    stages.remove(stage);
    return true;
  }

  // ---------------- 持久化 / 重置 ----------------

  /** 丢弃所有自定义配置，回退到出厂内置模板并立即落盘（会清除容器里的内容）。 */
  public void resetToFactory() {
    // The list is cleared first. If the asset cannot be read or parsed, the store stays empty and
    // save() then writes that empty list.
    stages.clear();
    try {
      parse(readAsset());
    } catch (Exception e) {
      Log.e(TAG, "读取出厂配置失败", e);
    }
    save();
  }

  /** 保存当前 JSON 视图到本地文件，并标记待同步。 */
  public void save() {
    try {
      // A failed write is only logged. In that case markDirty is not reached, because it follows
      // the write.
      write(toJson());
      SyncManager.get(context).markDirty();
    } catch (Exception e) {
      Log.e(TAG, "保存配置失败", e);
    }
  }

  /**
   * 将内存中两级结构导出为 JSON 对象。
   */
  public JSONObject exportJson() {
    try {
      // The generated text is parsed into a fresh object for the caller. A parse failure here
      // becomes an IllegalStateException, never a null.
      return new JSONObject(toJson());
    } catch (Exception e) {
      Log.e(TAG, "导出配置失败", e);
      throw new IllegalStateException("导出配置失败", e);
    }
  }

  /** 应用服务端配置并落盘；{@code json} 为 null / 无效 / 没有模板时忽略。 */
  public void importJson(JSONObject json) {
    if (json == null || !hasTemplates(json)) return;
    try {
      // parseStages throws before parse clears the list, so invalid input leaves the current
      // stages in place and nothing is saved.
      parse(json.toString());
    } catch (Exception e) {
      Log.e(TAG, "应用服务端配置失败", e);
      return;
    }
    save();
  }

  /** 从内置出厂配置中列出全部物品标题（只读，不改动当前配置）。 */
  public List<String> factoryItemTitles() {
    List<String> titles = new ArrayList<String>();
    try {
      // The asset is parsed into a throwaway list, so the store is untouched. Titles from every
      // stage are listed in order, with duplicates kept. An unreadable asset yields an empty list.
      for (Templates.Stage stage : parseStages(readAsset()).stages) {
        for (Templates.Item item : stage.items) titles.add(item.title);
      }
    } catch (Exception e) {
      Log.e(TAG, "读出厂配置失败", e);
    }
    return titles;
  }

  /** 当前内存配置是否与内置出厂配置完全一致。 */
  public boolean isFactoryDefaults() {
    try {
      // Compares against a fresh parse of the asset, position by position. Any read or parse
      // failure counts as not being the defaults.
      return sameStages(parseStages(readAsset()).stages, stages);
    } catch (Exception e) {
      Log.e(TAG, "比对出厂配置失败", e);
      return false;
    }
  }

  /**
   * 合并两份模板 JSON：以 {@code current} 为底，把 {@code incoming} 里不存在的
   * 阶段 / 物品追加进去，已有的原样保留——绝不删除或覆盖。任一入参为空时原样返回另一份；
   * 合并失败时返回 {@code current}。
   */
  public static JSONObject mergeTemplates(JSONObject current, JSONObject incoming) {
    // When one side is null, or incoming holds no templates, the other argument itself is returned,
    // without copying.
    if (current == null) return incoming;
    if (incoming == null || !hasTemplates(incoming)) return current;
    try {
      // current is parsed first, so its stages and item order come first, and stages found only in
      // incoming are appended at the end. Example: current has stage A with x,y, and incoming has
      // A with y,z plus stage B; the result is A with x,y,z, then B. Only titles are compared, so
      // an existing item keeps its required flag.
      List<Templates.Stage> merged = parseStages(current.toString()).stages;
      Map<String, Templates.Stage> byName = new LinkedHashMap<String, Templates.Stage>();
      for (Templates.Stage stage : merged) byName.put(stage.name, stage);
      for (Templates.Stage stage : parseStages(incoming.toString()).stages) {
        mergeStage(merged, byName, stage);
      }
      return new JSONObject(stagesToJson(merged));
    } catch (Exception e) {
      Log.e(TAG, "合并配置失败", e);
      // Any failure, including malformed input, falls back to current unchanged.
      return current;
    }
  }

  /** 有 stages 或旧格式 templates 数组；都没有（如空对象、错误信息）时不算模板。 */
  private static boolean hasTemplates(JSONObject json) {
    return json.optJSONArray("stages") != null || json.optJSONArray("templates") != null;
  }

  /** 两份模板在「阶段名 / 顺序 / 物品标题 / 必带」上是否完全一致。 */
  private static boolean sameStages(List<Templates.Stage> a, List<Templates.Stage> b) {
    // Names and titles are compared position by position, so the same content in a different order
    // counts as different.
    if (a.size() != b.size()) return false;
    for (int i = 0; i < a.size(); i++) {
      Templates.Stage sa = a.get(i);
      Templates.Stage sb = b.get(i);
      if (!sa.name.equals(sb.name)) return false;
      if (sa.items.size() != sb.items.size()) return false;
      for (int j = 0; j < sa.items.size(); j++) {
        Templates.Item ta = sa.items.get(j);
        Templates.Item tb = sb.items.get(j);
        if (!ta.title.equals(tb.title) || ta.required != tb.required) return false;
      }
    }
    return true;
  }

  // ---------------- JSON 视图 ----------------

  private String toJson() {
    return stagesToJson(stages);
  }

  /** 把任意 stage 列表序列化为两级结构的 JSON 字符串。 */
  private static String stagesToJson(List<Templates.Stage> list) {
    StringBuilder b = new StringBuilder();
    // The JSON is built by hand for a fixed layout with one item per line, and JSONObject.quote
    // escapes names and titles. The version written is always FORMAT_VERSION, so reading this
    // output back never triggers name normalization.
    b.append("{\n  \"version\": ").append(FORMAT_VERSION).append(",\n");
    b.append("  \"stages\": [\n");
    for (int i = 0; i < list.size(); i++) {
      Templates.Stage stage = list.get(i);
      b.append("    {\n      \"name\": ").append(JSONObject.quote(stage.name)).append(",\n");
      if (stage.items.isEmpty()) {
        b.append("      \"items\": []\n");
      } else {
        b.append("      \"items\": [\n");
        for (int j = 0; j < stage.items.size(); j++) {
          Templates.Item item = stage.items.get(j);
          b.append("        { \"title\": ").append(JSONObject.quote(item.title))
              .append(", \"required\": ").append(item.required).append(" }");
          // Leaving the comma off the last element keeps the output valid JSON. An empty stage is
          // written as an empty items array by the branch above.
          b.append(j < stage.items.size() - 1 ? ",\n" : "\n");
        }
        b.append("      ]\n");
      }
      b.append("    }").append(i < list.size() - 1 ? ",\n" : "\n");
    }
    b.append("  ]\n}");
    return b.toString();
  }

  // ---------------- 加载 / 迁移 ----------------

  private void load() {
    File file = new File(context.getFilesDir(), FILE_NAME);
    // Without the file, a save cut off between deleting it and the rename left its .tmp file. When
    // neither exists, load skips straight to the factory defaults at the end, which are then saved
    // as the new local file.
    if (!file.exists()) file = new File(context.getFilesDir(), FILE_NAME + ".tmp");
    if (file.exists()) {
      String text = null;
      try {
        text = readFile(file);
      } catch (Exception e) {
        Log.e(TAG, "本地配置读不了，改用出厂默认", e);
      }
      if (text != null) {
        try {
          int oldVersion = versionOf(text);
          // The backup is made before parsing, so a file that then fails to parse is still kept.
          // Unparseable text reports version 1, which is always below FORMAT_VERSION.
          if (oldVersion < FORMAT_VERSION) backup(text, oldVersion);
          // Counts distinct non-blank titles in the raw JSON, across the current and legacy
          // sections, before anything is parsed.
          int itemsBefore = countItems(text);
          // changed is true whenever parsing changed the content, which includes every file with an
          // older version.
          boolean changed = parse(text);
          if (changed) {
            // Example: a source whose distinct titles are x, y and z gives itemsBefore 3. If the
            // parsed stages hold only x and y, itemsAfter is 2 and the file is not rewritten. At 3
            // or more items it is saved in the current format.
            int itemsAfter = countItemsInMemory();
            // 解析后物品变少时不覆盖本地文件，只记录告警
            if (itemsAfter < itemsBefore) {
              Log.w(TAG, "迁移后物品变少：" + itemsBefore + " -> " + itemsAfter);
            } else {
              save();
            }
          }
          // An unchanged parse returns without writing, so a current-format file is not rewritten
          // on every start.
          return;
        } catch (Exception e) {
          Log.e(TAG, "本地配置读不了，改用出厂默认", e);
        }
      }
    }
    // Reached when the file is missing, unreadable or unparseable. The factory content replaces
    // the file once save() runs.
    loadFactory();
    save();
  }

  /**
   * A missing "version" key means the oldest format, 1. Text that is not a JSON object also yields
   * 1.
   */
  private static int versionOf(String text) {
    try {
      return new JSONObject(text).optInt("version", 1);
    } catch (Exception e) {
      return 1;
    }
  }

  private void loadFactory() {
    stages.clear();
    try {
      parse(readAsset());
    } catch (Exception e) {
      Log.e(TAG, "读取出厂配置失败", e);
    }
  }

  /**
   * 把 JSON 解析进 stages，返回解析过程中内容是否有变化（旧版本格式、旧阶段名映射、
   * 同名阶段补入物品或补上默认阶段）。
   */
  private boolean parse(String text) throws Exception {
    // Parsing builds a new list before stages is touched, so an exception leaves the current
    // contents intact.
    ParseResult result = parseStages(text);
    stages.clear();
    stages.addAll(result.stages);
    return result.changed;
  }

  private static ParseResult parseStages(String text) throws Exception {
    JSONObject root = new JSONObject(text);
    int version = root.optInt("version", 1);
    // Starts true for any older-format file, so such files are always re-saved in the current
    // format. It is also set by renamed stages, by merges that add items, and by an empty result.
    boolean changed = version < FORMAT_VERSION;

    List<Templates.Stage> out = new ArrayList<Templates.Stage>();
    Map<String, Templates.Stage> byName = new LinkedHashMap<String, Templates.Stage>();

    JSONArray outer = root.optJSONArray("stages");
    if (outer != null) {
      for (int i = 0; i < outer.length(); i++) {
        JSONObject st = outer.optJSONObject(i);
        if (st == null) continue;
        String rawName = st.optString("name", "").trim();
        if (rawName.isEmpty()) continue;
        // Example: in a version 3 file a stage named "登机" becomes "机场车站出发", and the name mismatch
        // marks the result changed. In a current-format file names are only trimmed.
        String name = version < FORMAT_VERSION ? Templates.normalizeStageName(rawName) : rawName;
        Templates.Stage stage = new Templates.Stage(name);
        changed |= !stage.name.equals(rawName);
        readItems(st.optJSONArray("items"), stage);
        // A later entry with an already-seen name is folded into the first one, which gains only
        // the titles it lacks. A new name is appended with all its items, including any repeated
        // titles within it.
        changed |= mergeStage(out, byName, stage);
      }
    }

    // 旧格式：templates 数组下各模板的 stages / categories，展平后合并
    JSONArray oldStyle = root.optJSONArray("templates");
    // Read in addition to "stages" when both keys are present, so both sets end up in one merged
    // list.
    if (oldStyle != null) {
      for (int i = 0; i < oldStyle.length(); i++) {
        JSONObject template = oldStyle.optJSONObject(i);
        if (template == null) continue;
        JSONArray legacy = template.optJSONArray("stages");
        if (legacy != null) {
          for (int s = 0; s < legacy.length(); s++) {
            JSONObject st = legacy.optJSONObject(s);
            if (st == null) continue;
            String rawName = st.optString("name", "").trim();
            if (rawName.isEmpty()) continue;
            String mapped = version < FORMAT_VERSION ? Templates.normalizeStageName(rawName) : rawName;
            Templates.Stage stage = new Templates.Stage(mapped);
            changed |= !stage.name.equals(rawName);
            readItems(st.optJSONArray("items"), stage);
            changed |= mergeStage(out, byName, stage);
          }
          // When a template has legacy stages, its "categories" are ignored.
          continue;
        }
        JSONArray categories = template.optJSONArray("categories");
        if (categories != null) {
          // All categories of one template are flattened into a single STAGE_PREPARE stage,
          // which is then merged with any existing stage of that name.
          Templates.Stage merged = new Templates.Stage(Templates.STAGE_PREPARE);
          for (int c = 0; c < categories.length(); c++) {
            JSONObject cat = categories.optJSONObject(c);
            if (cat != null) readItems(cat.optJSONArray("items"), merged);
          }
          changed |= mergeStage(out, byName, merged);
        }
      }
    }

    // When nothing usable was found, the three standard stages are created empty. The result is
    // marked changed so that it gets saved.
    if (out.isEmpty()) {
      out.add(new Templates.Stage(Templates.STAGE_PREPARE));
      out.add(new Templates.Stage(Templates.STAGE_HOTEL));
      out.add(new Templates.Stage(Templates.STAGE_DEPART));
      changed = true;
    }
    return new ParseResult(out, changed);
  }

  /** {@link #parseStages} 的结果：阶段列表 + 解析时内容是否有变化。 */
  private static final class ParseResult {
    final List<Templates.Stage> stages;
    final boolean changed;

    ParseResult(List<Templates.Stage> stages, boolean changed) {
      this.stages = stages;
      this.changed = changed;
    }
  }

  /**
   * 把 stage 并入同名阶段；不存在同名阶段时直接追加。返回是否向已有阶段补入了新物品。
   */
  private static boolean mergeStage(List<Templates.Stage> out,
      Map<String, Templates.Stage> byName, Templates.Stage stage) {
    // byName must hold exactly the stages already in out, so both are updated together here.
    Templates.Stage existing = byName.get(stage.name);
    if (existing == null) {
      out.add(stage);
      byName.put(stage.name, stage);
      return false;
    }
    // Set once at least one item is appended to an existing stage, which callers treat as a
    // content change. Titles already present are skipped, and their required flags are left as
    // they were.
    boolean added = false;
    for (Templates.Item item : stage.items) {
      Templates.Item dup = null;
      // Each incoming item triggers a linear, exact, case-sensitive title search.
      for (Templates.Item existingItem : existing.items) {
        if (existingItem.title.equals(item.title)) {
          dup = existingItem;
          break;
        }
      }
      if (dup == null) {
        existing.items.add(item);
        added = true;
      }
    }
    return added;
  }

  private static void readItems(JSONArray arr, Templates.Stage stage) {
    if (arr == null) return;
    for (int i = 0; i < arr.length(); i++) {
      JSONObject item = arr.optJSONObject(i);
      if (item == null) continue;
      // Titles are trimmed, and blank titles and non-object entries are skipped. A missing
      // "required" reads as false.
      String title = item.optString("title", "").trim();
      if (title.isEmpty()) continue;
      stage.items.add(new Templates.Item(title, item.optBoolean("required", false)));
    }
  }

  // ---------------- 文件 I/O ----------------

  private String readAsset() throws IOException {
    // The whole stream is read before decoding once at the end, so multi-byte UTF-8 characters
    // split across 8192-byte chunks still decode correctly.
    try (InputStream in = context.getAssets().open(ASSET_NAME)) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] tmp = new byte[8192];
      int n;
      while ((n = in.read(tmp)) >= 0) buf.write(tmp, 0, n);
      return buf.toString("UTF-8");
    }
  }

  /**
   * Works like readAsset but on a file. Any IOException goes to the caller.
   */
  private static String readFile(File file) throws IOException {
    try (FileInputStream in = new FileInputStream(file)) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] tmp = new byte[8192];
      int n;
      while ((n = in.read(tmp)) >= 0) buf.write(tmp, 0, n);
      return buf.toString("UTF-8");
    }
  }

  private void write(String json) throws IOException {
    File target = new File(context.getFilesDir(), FILE_NAME);
    File temp = new File(context.getFilesDir(), FILE_NAME + ".tmp");
    // New content goes to a temporary file first, so a failed write leaves the current file
    // untouched.
    try (FileOutputStream out = new FileOutputStream(temp)) {
      out.write(json.getBytes(StandardCharsets.UTF_8));
      out.flush();
    }
    // The old file is deleted before the rename, so renameTo is never asked to replace an existing
    // file. Between these two steps, only the temporary file holds the data.
    if (target.exists() && !target.delete()) throw new IOException("无法覆盖旧配置文件");
    if (!temp.renameTo(target)) throw new IOException("无法写入配置文件");
  }

  private void backup(String text, int version) {
    try {
      File dir = new File(context.getFilesDir(), BACKUP_DIR);
      // If the directory cannot be created, the backup is skipped without logging.
      if (!dir.exists() && !dir.mkdirs()) return;
      String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
      // Example: a version 2 file gets a name that starts with "templates-v2-", followed by the
      // local timestamp.
      File backup = new File(dir, "templates-v" + version + "-" + stamp + ".json");
      try (FileOutputStream out = new FileOutputStream(backup)) {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
      }
      // Pruning runs after writing, so the new backup counts among the ones kept.
      pruneBackups();
    } catch (Exception e) {
      // Errors are only logged, so a failed backup never stops the load.
      Log.e(TAG, "备份配置失败", e);
    }
  }

  private void pruneBackups() {
    List<File> backups = backups();
    // backups() is sorted newest first, so this keeps the MAX_BACKUPS newest. Example: with 5
    // files, indexes 3 and 4 are deleted. Failed deletes are ignored.
    for (int i = MAX_BACKUPS; i < backups.size(); i++) backups.get(i).delete();
  }

  public List<File> backups() {
    List<File> out = new ArrayList<File>();
    File dir = new File(context.getFilesDir(), BACKUP_DIR);
    // listFiles returns null when the directory does not exist, which leads to an empty list.
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isFile() && file.getName().endsWith(".json")) out.add(file);
      }
    }
    Collections.sort(out, new Comparator<File>() {
      @Override public int compare(File a, File b) {
        // The arguments are reversed to sort newest first.
        return Long.compare(b.lastModified(), a.lastModified());
      }
    });
    return out;
  }

  public boolean restoreBackup(File backup) {
    // A shallow copy of the list, so the previous stages can be put back if the restore fails.
    List<Templates.Stage> previous = new ArrayList<Templates.Stage>(stages);
    try {
      // The backup is parsed like any stored file, so an old-format backup is migrated during the
      // restore and then saved in the current format.
      parse(readFile(backup));
      save();
      return true;
    } catch (Exception e) {
      Log.e(TAG, "恢复备份失败", e);
      stages.clear();
      stages.addAll(previous);
      return false;
    }
  }

  // ---------------- 物品计数（迁移完整性校验） ----------------

  /** 源 JSON 中去重后的物品标题数；解析失败时为 0。 */
  private static int countItems(String text) {
    try {
      // Any parse failure gives 0, so load() never treats the parsed result as having lost items.
      return countItems(new JSONObject(text));
    } catch (Exception e) {
      return 0;
    }
  }

  private static int countItems(JSONObject root) {
    // A set, so a title that appears in several stages or sections counts once.
    Set<String> titles = new LinkedHashSet<String>();
    JSONArray outer = root.optJSONArray("stages");
    if (outer != null) {
      for (int i = 0; i < outer.length(); i++) {
        JSONObject st = outer.optJSONObject(i);
        if (st != null) collectTitles(st.optJSONArray("items"), titles);
      }
    }
    JSONArray oldStyle = root.optJSONArray("templates");
    if (oldStyle != null) {
      for (int i = 0; i < oldStyle.length(); i++) {
        JSONObject template = oldStyle.optJSONObject(i);
        if (template == null) continue;
        JSONArray legacy = template.optJSONArray("stages");
        if (legacy != null) {
          for (int s = 0; s < legacy.length(); s++) {
            JSONObject st = legacy.optJSONObject(s);
            if (st != null) collectTitles(st.optJSONArray("items"), titles);
          }
        }
        JSONArray categories = template.optJSONArray("categories");
        if (categories != null) {
          for (int c = 0; c < categories.length(); c++) {
            JSONObject cat = categories.optJSONObject(c);
            if (cat != null) collectTitles(cat.optJSONArray("items"), titles);
          }
        }
      }
    }
    return titles.size();
  }

  private static void collectTitles(JSONArray arr, Set<String> out) {
    if (arr == null) return;
    for (int i = 0; i < arr.length(); i++) {
      JSONObject item = arr.optJSONObject(i);
      if (item == null) continue;
      String title = item.optString("title", "").trim();
      if (!title.isEmpty()) out.add(title);
    }
  }

  private int countItemsInMemory() {
    int n = 0;
    // Counts every item in every stage, repeated titles included.
    for (Templates.Stage s : stages) n += s.items.size();
    return n;
  }
}
