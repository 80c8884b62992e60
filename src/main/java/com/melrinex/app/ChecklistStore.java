/*
 * Keeps every trip and its check items in one in-memory list and mirrors it to a single JSON file
 * in the app's files directory. The singleton loads the file once, when first requested. Every
 * mutating method edits the shared list and then calls save(), which rewrites the whole file and
 * marks the sync state dirty. A list of deleted trip ids is kept alongside the trips and capped in
 * size. The sync side reads through exportTrips/exportDeletedTripIds and writes back through
 * importTrips, which replaces the local list with the remote set.
 */
package com.melrinex.app;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行程数据的全量持久化（v1 单文件快照）。
 *
 * 持久化结构（单文件 JSON）：
 * {
 *   "version": 1,
 *   "trips": [{id,name,destination,createdAt,items:[{id,title,stage,checked,required}]}],
 *   "deletedTripIds": []
 * }
 * 写入顺序：先写 .tmp，再删除旧主文件并把 .tmp 改名为主文件。
 */
public final class ChecklistStore {

    /**
     * Written into the root "version" field on every save; load() never reads it back.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Cap on the tombstone list; once it is exceeded the oldest ids (index 0) are dropped first,
     * so a list holding 500 ids that gains a 501st loses its first entry.
     */
    private static final int MAX_DELETED_RECORDS = 500;

    private static final String FILE_NAME = "melrinex.json";
    private static final String TAG = "ChecklistStore";

    /**
     * Created lazily under the class lock in get(); it holds only the application context, so it
     * does not keep an Activity alive.
     */
    private static ChecklistStore instance;

    private final Context context;
    /**
     * The same list instance is handed out by trips() and is only cleared and refilled in place,
     * never reassigned, so an adapter bound to it sees every change after notifyDataSetChanged.
     */
    private final List<Trip> trips = new ArrayList<>();
    /** 删除墓碑，按行程 id */
    private final List<String> deletedTripIds = new ArrayList<>();

    private ChecklistStore(Context context) {
        this.context = context.getApplicationContext();
        load();
    }

    /**
     * The Context given on the first call decides which files directory is used; later calls
     * ignore their argument.
     */
    public static synchronized ChecklistStore get(Context context) {
        if (instance == null) instance = new ChecklistStore(context);
        return instance;
    }

    /**
     * Returns the live backing list rather than a copy; a caller that edits it directly must call
     * save() itself to persist the change.
     */
    public List<Trip> trips() {
        return trips;
    }

    /**
     * Linear scan that returns the first trip whose id matches, or null when none does.
     */
    public Trip find(String tripId) {
        for (Trip trip : trips) {
            if (trip.id.equals(tripId)) return trip;
        }
        return null;
    }

    /**
     * The new trip's items come from the current template's stages; it goes to index 0, so the
     * newest trip is shown first, and the file is rewritten at once.
     */
    public Trip addTrip(String name, String destination) {
        Trip trip = Trip.create(name, destination,
                TemplateStore.get(context).stages());
        trips.add(0, trip);
        save();
        return trip;
    }

    /** 复制一份行程（勾选全部清空，条目的阶段与必需标记沿用）。返回新行程。 */
    public Trip duplicateTrip(Trip source) {
        Trip copy = new Trip();
        // Fresh ids for the trip and each item keep the copy from colliding with the source when
        // trips are matched by id during import.
        copy.id = java.util.UUID.randomUUID().toString();
        copy.name = source.name + "（副本）";
        copy.destination = source.destination;
        copy.createdAt = System.currentTimeMillis();
        for (CheckItem item : source.items) {
            CheckItem newItem = new CheckItem();
            newItem.id = java.util.UUID.randomUUID().toString();
            newItem.title = item.title;
            newItem.stage = item.stage;
            newItem.required = item.required;
            // 不复制 checked 状态，副本应该从零开始
            copy.items.add(newItem);
        }
        trips.add(0, copy);
        save();
        return copy;
    }

    /**
     * The id goes into the tombstone list only once, so deleting a trip with a repeated id does
     * not shift the cap window.
     */
    public void removeTrip(Trip trip) {
        trips.remove(trip);
        if (!deletedTripIds.contains(trip.id)) {
            deletedTripIds.add(trip.id);
            // Trims from the front, so the oldest tombstones are evicted first.
            while (deletedTripIds.size() > MAX_DELETED_RECORDS) {
                deletedTripIds.remove(0);
            }
        }
        save();
    }

    /**
     * Serialises the whole state each time. On any failure the error is only logged, the previous
     * file is left in place and the sync dirty flag is not set.
     */
    public void save() {
        try {
            JSONObject root = new JSONObject();
            root.put("version", FORMAT_VERSION);
            root.put("trips", buildTrips());
            JSONArray deleted = new JSONArray();
            for (String id : deletedTripIds) deleted.put(id);
            root.put("deletedTripIds", deleted);
            write(root.toString());
            // Reached only after write() succeeds, so sync is marked pending only for data that
            // actually reached the file.
            SyncManager.get(context).markDirty();
        } catch (Exception e) {
            Log.e(TAG, "保存失败", e);
        }
    }

    // ---------- 同步导入导出 ----------

    public JSONArray exportTrips() {
        // Yields the same per-trip JSON that save() writes; on a build error it logs and returns
        // an empty array rather than throwing.
        try {
            return buildTrips();
        } catch (Exception e) {
            Log.e(TAG, "导出行程失败", e);
            return new JSONArray();
        }
    }

    /**
     * A copy, so the sync code cannot change the tombstone list by editing what it gets back.
     */
    public List<String> exportDeletedTripIds() {
        return new ArrayList<>(deletedTripIds);
    }

    /**
     * 将远端行程应用到本地并保存。条目可以带 payload 包装，也可以是行程对象本身；
     * deletedIds 中的行程被跳过，并记入删除墓碑。
     */
    public void importTrips(JSONArray remote, List<String> deletedIds) {
        // A null array leaves local data untouched; an empty array, however, clears every local
        // trip further down.
        if (remote == null) return;

        JSONArray normalized = new JSONArray();
        for (int i = 0; i < remote.length(); i++) {
            JSONObject entry = remote.optJSONObject(i);
            if (entry == null) continue;
            // Unwraps an entry's "payload" object when it has one; otherwise the entry itself is
            // taken as the trip.
            JSONObject payload = entry.optJSONObject("payload");
            normalized.put(payload != null ? payload : entry);
        }

        // Indexes current trips by id so that matching remote trips update the existing Trip
        // objects in place rather than replacing them.
        Map<String, Trip> existing = new LinkedHashMap<>();
        for (Trip trip : trips) existing.put(trip.id, trip);

        List<Trip> merged = new ArrayList<>();
        for (int i = 0; i < normalized.length(); i++) {
            JSONObject t = normalized.optJSONObject(i);
            if (t == null) continue;
            String id = t.optString("id", "");
            if (id.isEmpty()) continue;
            // Remote trips listed as deleted are skipped, and so are entries with no id.
            if (deletedIds != null && deletedIds.contains(id)) continue;

            // Reuses the local object when the id is known; otherwise creates a new Trip with that
            // id.
            Trip trip = existing.get(id);
            if (trip == null) {
                trip = new Trip();
                trip.id = id;
            }
            trip.name = t.optString("name", "未命名行程");
            trip.destination = t.optString("destination", "");
            // Keeps the trip's current createdAt when the remote one has none.
            trip.createdAt = t.optLong("createdAt", trip.createdAt);
            // Items are not merged: the remote item list fully replaces the local one, and each
            // stage name is aligned to the current template.
            trip.items.clear();
            JSONArray items = t.optJSONArray("items");
            if (items != null) {
                for (int j = 0; j < items.length(); j++) {
                    JSONObject r = items.optJSONObject(j);
                    if (r == null) continue;
                    CheckItem item = new CheckItem();
                    item.id = r.optString("id", java.util.UUID.randomUUID().toString());
                    item.title = r.optString("title", "");
                    item.stage = alignStageName(r.optString("stage", Templates.STAGE_PREPARE));
                    item.checked = r.optBoolean("checked", false);
                    item.required = r.optBoolean("required", false);
                    // Items with an empty title are dropped.
                    if (!item.title.isEmpty()) trip.items.add(item);
                }
            }
            merged.add(trip);
        }

        // Local trips missing from the remote set are discarded, and the resulting order follows
        // the remote array.
        trips.clear();
        trips.addAll(merged);

        // Remote deletions are merged into local tombstones without duplicates and then trimmed to
        // the cap, oldest first.
        if (deletedIds != null) {
            for (String id : deletedIds) {
                if (id.isEmpty()) continue;
                if (!deletedTripIds.contains(id)) deletedTripIds.add(id);
            }
            while (deletedTripIds.size() > MAX_DELETED_RECORDS) {
                deletedTripIds.remove(0);
            }
        }
        save();
    }

    // ---------- 内部构建 ----------

    private JSONArray buildTrips() throws JSONException {
        // Shared by save() and exportTrips(), so the file and the sync export always use the same
        // field names.
        JSONArray array = new JSONArray();
        for (Trip trip : trips) {
            JSONObject t = new JSONObject();
            t.put("id", trip.id);
            t.put("name", trip.name);
            t.put("destination", trip.destination);
            t.put("createdAt", trip.createdAt);
            JSONArray items = new JSONArray();
            for (CheckItem item : trip.items) {
                JSONObject r = new JSONObject();
                r.put("id", item.id);
                r.put("title", item.title);
                r.put("stage", item.stage);
                r.put("checked", item.checked);
                r.put("required", item.required);
                items.put(r);
            }
            t.put("items", items);
            array.put(t);
        }
        return array;
    }

    /**
     * Writes the full content to the .tmp file, deletes the old main file and renames .tmp into
     * place. Either file step can fail and throws IOException, which save() catches and logs.
     */
    private void write(String content) throws IOException {
        File target = new File(context.getFilesDir(), FILE_NAME);
        File temp = new File(context.getFilesDir(), FILE_NAME + ".tmp");
        // try-with-resources closes the stream before the rename, so the data is fully written out
        // first.
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        // An existing target is deleted before the rename, because File.renameTo may fail when the
        // destination already exists.
        if (target.exists() && !target.delete()) {
            throw new IOException("无法覆盖旧数据文件");
        }
        if (!temp.renameTo(target)) {
            throw new IOException("无法写入数据文件");
        }
    }

    /**
     * Reads the file if it exists, or else the .tmp file that a save cut off between deleting the
     * old file and the rename leaves behind, fills the trip and tombstone lists, writes the file
     * back only when stage names were changed and trips are present, and then removes an untouched
     * sample trip. Parse errors are logged and leave whatever was read so far.
     */
    private void load() {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) file = new File(context.getFilesDir(), FILE_NAME + ".tmp");
        boolean migrated = false;
        if (file.exists()) {
            try {
                JSONObject root = new JSONObject(read(file));
                JSONArray tripsArray = root.optJSONArray("trips");
                if (tripsArray != null) {
                    // True when at least one item's stage name was changed by alignment.
                    migrated = applyTrips(tripsArray);
                }
                // 加载删除墓碑
                JSONArray deleted = root.optJSONArray("deletedTripIds");
                if (deleted != null) {
                    for (int i = 0; i < deleted.length(); i++) {
                        String id = deleted.optString(i, "");
                        if (!id.isEmpty() && !deletedTripIds.contains(id)) {
                            deletedTripIds.add(id);
                        }
                    }
                    while (deletedTripIds.size() > MAX_DELETED_RECORDS) {
                        deletedTripIds.remove(0);
                    }
                }
            } catch (Exception e) {
                // Any failure here leaves the lists partly filled, and the startup steps that
                // follow still run.
                Log.e(TAG, "读取失败", e);
            }
        }
        // 仅在读取到行程且有阶段名被规范化时才写回
        if (!trips.isEmpty() && migrated) save();
        // 清掉从未被动过的出厂示例行程
        dropFactorySample();
    }

    /**
     * 清掉从未被用户动过的内置示例行程。判定（全部满足）：名称为「第一次出差」+ 目的地为空 +
     * 没有任何条目被勾选 + 条目数与出厂清单相同且每条标题都在出厂清单中。
     * 用户改动过它（哪怕只勾了一个），就整笔当成真实用户数据，绝不动。
     */
    private void dropFactorySample() {
        // Runs even when no file was found, but with no trips there is nothing to check.
        if (trips.isEmpty()) return;
        boolean removed = false;
        // Iterates over a copy so that trips can be removed from the real list during the loop.
        for (Trip trip : new ArrayList<>(trips)) {
            if (isUntouchedFactorySample(trip)) {
                trips.remove(trip);
                // Tombstoning the id means it appears in exportDeletedTripIds, the same as a user
                // deletion.
                if (!deletedTripIds.contains(trip.id)) deletedTripIds.add(trip.id);
                removed = true;
            }
        }
        if (removed) {
            while (deletedTripIds.size() > MAX_DELETED_RECORDS) {
                deletedTripIds.remove(0);
            }
            Log.i(TAG, "清掉出厂示例行程");
            save();
        }
    }

    /**
     * All checks must pass: the exact name, an empty destination, no checked item, the same item
     * count as the factory list, and every item title present in that list.
     */
    private boolean isUntouchedFactorySample(Trip trip) {
        if (!"第一次出差".equals(trip.name)) return false;
        if (!trip.destination.isEmpty()) return false;
        for (CheckItem item : trip.items) if (item.checked) return false;
        List<String> factory = factoryItemTitles();
        // An empty factory list never matches, so no trip is removed when the template has no
        // titles.
        if (factory.isEmpty() || factory.size() != trip.items.size()) return false;
        for (CheckItem item : trip.items) {
            if (!factory.contains(item.title)) return false;
        }
        return true;
    }

    /** 出厂模板的逐条标题（阶段无关）。 */
    private List<String> factoryItemTitles() {
        // Taken from the current template store each time, so a template change alters which trips
        // count as untouched.
        return TemplateStore.get(context).factoryItemTitles();
    }

    /** 解析行程列表。返回 true 表示有条目的阶段被规范化（需回写）。 */
    private boolean applyTrips(JSONArray tripsArray) {
        // Appends to the trips list without clearing it first, so it relies on being called on an
        // empty list.
        boolean migrated = false;
        for (int i = 0; i < tripsArray.length(); i++) {
            JSONObject t = tripsArray.optJSONObject(i);
            if (t == null) continue;
            Trip trip = new Trip();
            // Missing ids get a random UUID, so that trip receives a new id on each load until the
            // next save writes it out.
            trip.id = t.optString("id", java.util.UUID.randomUUID().toString());
            trip.name = t.optString("name", "未命名行程");
            trip.destination = t.optString("destination", "");
            // A missing createdAt falls back to the load time.
            trip.createdAt = t.optLong("createdAt", System.currentTimeMillis());
            JSONArray items = t.optJSONArray("items");
            if (items != null) {
                for (int j = 0; j < items.length(); j++) {
                    JSONObject r = items.optJSONObject(j);
                    if (r == null) continue;
                    CheckItem item = new CheckItem();
                    item.id = r.optString("id", java.util.UUID.randomUUID().toString());
                    item.title = r.optString("title", "");
                    String rawStage = r.optString("stage", Templates.STAGE_PREPARE);
                    // 阶段名对齐到当前模板里存在的名字；对齐后有变化则需要回写。
                    item.stage = alignStageName(rawStage);
                    // Compares the raw and aligned names; one difference is enough to trigger a
                    // write-back.
                    if (!rawStage.equals(item.stage)) migrated = true;
                    item.checked = r.optBoolean("checked", false);
                    item.required = r.optBoolean("required", false);
                    if (!item.title.isEmpty()) trip.items.add(item);
                }
            }
            trips.add(trip);
        }
        return migrated;
    }

    /** 把阶段名对齐到当前模板里存在的名字：先查原名，再查规范化后的名字，都没有则保留原名。 */
    private String alignStageName(String stage) {
        // Example: if the template has no stage with the raw name but has one with the normalised
        // name, the normalised name is returned; if it has neither, the raw name is kept
        // unchanged.
        TemplateStore store = TemplateStore.get(context);
        if (store.hasStage(stage)) return stage;
        String normalized = Templates.normalizeStageName(stage);
        if (store.hasStage(normalized)) return normalized;
        return stage;
    }

    /**
     * Reads the whole file into memory in 8 KB chunks and decodes it as UTF-8, the same encoding
     * write() uses.
     */
    private static String read(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            // InputStream.read returns -1 at end of file, which ends the loop; a read of 0 bytes
            // keeps looping.
            while ((length = in.read(buffer)) >= 0) {
                out.write(buffer, 0, length);
            }
            return out.toString("UTF-8");
        }
    }
}
