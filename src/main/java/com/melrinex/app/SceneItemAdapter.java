/*
 * Shows a scene's items in a RecyclerView with drag reordering, and reports row taps, long taps
 * and menu presses to optional listeners. setItems keeps the given list as the live backing list.
 * It also diffs a title-and-required snapshot of that list against the previous snapshot, so the
 * view gets fine-grained change notifications instead of a full refresh. moveItem reorders the
 * live list in place, which is the caller's own list, and then rebuilds the snapshot. Drags start
 * from each row's handle through the ItemTouchHelper given to setTouchHelper.
 */
package com.melrinex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Список вещей сцены. Поддерживает drag'n'drop для произвольного порядка —
 * тянется за иконку (drag handle). Сам адаптер в файлы не пишет.
 */
public final class SceneItemAdapter extends RecyclerView.Adapter<SceneItemAdapter.Holder> {

    /** Нажатие на кнопку меню вещи. */
    public interface OnItemMenu { void onItemMenu(Templates.Item item); }
    /** Тап на строку вещи целиком. */
    public interface OnItemClick { void onItemClick(Templates.Item item); }
    /** Долгий тап на строке. */
    public interface OnItemLongClick { void onItemLongClick(Templates.Item item); }

    private final LayoutInflater inflater;
    private final OnItemMenu menuListener;
    private final OnItemClick clickListener;
    private final OnItemLongClick longClickListener;

    /**
     * Live list, the same object passed to setItems, so reordering here is visible to whoever owns
     * it; position lookups and counts use it.
     */
    private List<Templates.Item> items = new ArrayList<>();
    /**
     * Detached copy of the last state shown; it is the old side of the next diff, because the live
     * list may already be changed in place.
     */
    private List<Templates.Item> shown = new ArrayList<>();
    private ItemTouchHelper touchHelper;

    public SceneItemAdapter(Context ctx, OnItemMenu menuListener, OnItemClick clickListener,
                            OnItemLongClick longClickListener) {
        this.inflater = LayoutInflater.from(ctx);
        this.menuListener = menuListener;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    /**
     * Can be called after holders exist, because each drag handle reads this field through a
     * Supplier only when it is needed.
     */
    void setTouchHelper(ItemTouchHelper helper) { this.touchHelper = helper; }

    /** Устанавливает набор вещей; изменения относительно показанной копии
     * раздаются через DiffUtil. */
    public void setItems(List<Templates.Item> list) {
        // A null list is treated as empty, so every shown row is dispatched as removed.
        if (list == null) list = new ArrayList<Templates.Item>();
        List<Templates.Item> next = snapshotOf(list);
        // Captured before shown is replaced so the diff compares the previous state with the new
        // one; items is swapped first so getItemCount already matches the new size while updates
        // are dispatched.
        List<Templates.Item> old = this.shown;
        this.items = list;
        diffAndNotify(old, next);
        this.shown = next;
    }

    private static List<Templates.Item> snapshotOf(List<Templates.Item> src) {
        List<Templates.Item> copy = new ArrayList<>(src.size());
        for (Templates.Item it : src) {
            // Only title and required are copied, so the snapshot tracks exactly the fields the
            // diff compares.
            copy.add(new Templates.Item(it.title, it.required));
        }
        return copy;
    }

    // Вещи совпадают по названию, содержимое — по названию и признаку обязательности.
    private void diffAndNotify(List<Templates.Item> old, List<Templates.Item> next) {
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return old.size(); }

            @Override public int getNewListSize() { return next.size(); }

            @Override public boolean areItemsTheSame(int oldPos, int newPos) {
                // Two entries with equal titles count as the same item, so a list holding repeated
                // titles can be matched to the wrong row.
                return old.get(oldPos).title.equals(next.get(newPos).title);
            }

            @Override public boolean areContentsTheSame(int oldPos, int newPos) {
                Templates.Item a = old.get(oldPos);
                Templates.Item b = next.get(newPos);
                return a.required == b.required && a.title.equals(b.title);
            }
        }).dispatchUpdatesTo(this);
    }

    /** Возвращает вещь на позиции (для меню/сохранения). */
    public Templates.Item itemAt(int position) {
        return items.get(position);
    }

    boolean moveItem(int from, int to) {
        // Rejects out-of-range indices and no-op moves, returning false so the caller knows
        // nothing changed.
        if ((from < 0) || (to < 0) || (from >= items.size()) || (to >= items.size()) || from == to) return false;
        Templates.Item it = items.remove(from);
        // Remove-then-insert shifts the entries between; for example [A,B,C] with from 0 and to 2
        // becomes [B,C,A].
        items.add(to, it);
        notifyItemMoved(from, to);
        // Resyncs the snapshot so a later setItems with the same order produces no spurious move
        // notifications.
        shown = snapshotOf(items);
        return true;
    }

    @Override public int getItemCount() { return items.size(); }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int vt) {
        View v = inflater.inflate(R.layout.item_scene_item, parent, false);
        Holder h = new Holder(v);
        h.menu.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Listeners are wired once per holder and read bound at click time, so a recycled
                // row reports the item it currently shows.
                if ((h.bound != null) && (menuListener != null)) menuListener.onItemMenu(h.bound);
            }
        });
        // Тап на строку целиком.
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if ((h.bound != null) && (clickListener != null)) clickListener.onItemClick(h.bound);
            }
        });
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                if ((h.bound != null) && (longClickListener != null)) {
                    longClickListener.onItemLongClick(h.bound);
                    // Consumes the long press only when a listener handled it; otherwise false
                    // lets default handling proceed.
                    return true;
                }
                return false;
            }
        });
        // drag handle, за него тащим.
        DragSort.attachHandle(h.drag, new Supplier<ItemTouchHelper>() {
            @Override public ItemTouchHelper get() { return touchHelper; }
        }, null, h);
        return h;
    }

    @Override public void onBindViewHolder(Holder h, int pos) {
        Templates.Item it = items.get(pos);
        // Updated on every bind; the click handlers above depend on it.
        h.bound = it;
        h.title.setText(it.title);
        h.required.setVisibility(it.required ? View.VISIBLE : View.GONE);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView required;
        final TextView menu;
        final TextView drag;
        Templates.Item bound;

        Holder(View v) {
            super(v);
            title = v.findViewById(R.id.tvItemTitle);
            required = v.findViewById(R.id.tvRequired);
            menu = v.findViewById(R.id.btnItemMenu);
            drag = v.findViewById(R.id.btnDrag);
        }
    }
}
