/*
 * RecyclerView adapter of the checklist screen. The rows are, for each stage in the order it first
 * appears in the trip's items, a section row with that stage's checked and total counts, then
 * the stage's item rows. With the "only unpacked" filter on, only unchecked items are shown and a
 * stage with none left shows no section. Items are dragged by their handle, never while the filter
 * is on; after a drop applyDragToTrip writes the row order back into the trip's list, each item
 * taking the stage of the section above it.
 */
package com.melrinex.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** 清单列表：阶段标题行 + 物品行，按把手拖动排序。 */
public final class CheckAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public interface OnItemLongClick {
    void onItemLongClick(CheckItem item);
  }

  public interface OnItemClick {
    void onItemClick(CheckItem item);
  }

  public interface OnDragBlocked {
    void onDragBlocked();
  }

  private static final int TYPE_SECTION = 0;
  private static final int TYPE_ITEM = 1;

  private final Context context;
  private final LayoutInflater inflater;
  private final OnItemLongClick longClickListener;
  private final OnItemClick clickListener;
  private final OnDragBlocked dragBlockedListener;
  /** 每行是一个 Section（阶段标题）或一个 CheckItem。 */
  private final List<Object> rows = new ArrayList<Object>();
  private boolean onlyUnpacked;
  private ItemTouchHelper touchHelper;

  public CheckAdapter(Context context, OnItemLongClick longClickListener,
      OnItemClick clickListener, OnDragBlocked dragBlockedListener) {
    this.context = context;
    inflater = LayoutInflater.from(context);
    this.longClickListener = longClickListener;
    this.clickListener = clickListener;
    this.dragBlockedListener = dragBlockedListener;
  }

  void setTouchHelper(ItemTouchHelper helper) {
    touchHelper = helper;
  }

  public void setItems(Trip trip, boolean onlyUnpacked) {
    this.onlyUnpacked = onlyUnpacked;
    buildRows(trip.items);
    notifyDataSetChanged();
  }

  private void buildRows(List<CheckItem> items) {
    // The counts cover every item of the stage, whatever the filter hides.
    Map<String, Section> sections = new LinkedHashMap<String, Section>();
    for (CheckItem item : items) {
      Section section = sections.get(item.stage);
      if (section == null) {
        section = new Section(item.stage);
        sections.put(item.stage, section);
      }
      section.total++;
      if (item.checked) section.checked++;
      if (!onlyUnpacked || !item.checked) section.shown.add(item);
    }
    rows.clear();
    for (Section section : sections.values()) {
      if (section.shown.isEmpty()) continue;
      rows.add(section);
      rows.addAll(section.shown);
    }
  }

  boolean canDrag(int position) {
    return position >= 0 && position < rows.size() && rows.get(position) instanceof CheckItem;
  }

  boolean moveItem(int from, int to) {
    // Row 0 is always the first section, so no item goes above it.
    if (!canDrag(from) || to <= 0 || to >= rows.size() || from == to) return false;
    rows.add(to, rows.remove(from));
    notifyItemMoved(from, to);
    return true;
  }

  /** 把拖动后的行序写回 items；返回顺序或阶段是否有变化。 */
  boolean applyDragToTrip(List<CheckItem> items) {
    List<CheckItem> ordered = new ArrayList<CheckItem>();
    boolean changed = false;
    String stage = null;
    for (Object row : rows) {
      if (row instanceof Section) {
        stage = ((Section) row).stage;
        continue;
      }
      CheckItem item = (CheckItem) row;
      if (!TextUtils.equals(item.stage, stage)) {
        item.stage = stage;
        changed = true;
      }
      ordered.add(item);
    }
    if (!changed && ordered.equals(items)) return false;
    items.clear();
    items.addAll(ordered);
    // Rebuilt so the section counts follow the moved items and an emptied stage loses its row.
    buildRows(items);
    notifyDataSetChanged();
    return true;
  }

  @Override
  public int getItemCount() {
    return rows.size();
  }

  @Override
  public int getItemViewType(int position) {
    return rows.get(position) instanceof Section ? TYPE_SECTION : TYPE_ITEM;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == TYPE_SECTION) {
      return new SectionHolder(inflater.inflate(R.layout.item_section, parent, false));
    }
    final ItemHolder h = new ItemHolder(inflater.inflate(R.layout.item_check, parent, false));
    View.OnClickListener click = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (h.bound != null) clickListener.onItemClick(h.bound);
      }
    };
    h.itemView.setOnClickListener(click);
    h.check.setOnClickListener(click);
    h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (h.bound != null) longClickListener.onItemLongClick(h.bound);
        return true;
      }
    });
    DragSort.attachHandle(h.drag, new Supplier<ItemTouchHelper>() {
      @Override
      public ItemTouchHelper get() {
        return touchHelper;
      }
    }, new BooleanSupplier() {
      @Override
      public boolean getAsBoolean() {
        if (onlyUnpacked) dragBlockedListener.onDragBlocked();
        return onlyUnpacked;
      }
    }, h);
    return h;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    Object row = rows.get(position);
    if (row instanceof Section) {
      Section section = (Section) row;
      SectionHolder h = (SectionHolder) holder;
      h.name.setText(section.stage);
      h.count.setText(
          context.getString(R.string.checklist_stage_count, section.checked, section.total));
      return;
    }
    CheckItem item = (CheckItem) row;
    ItemHolder h = (ItemHolder) holder;
    h.bound = item;
    h.check.setChecked(item.checked);
    h.title.setText(item.title);
    h.required.setVisibility(item.required ? View.VISIBLE : View.GONE);
  }

  /** 阶段标题行：已带 / 总数算全部物品，shown 是筛选后显示的物品。 */
  private static final class Section {
    final String stage;
    final List<CheckItem> shown = new ArrayList<CheckItem>();
    int checked;
    int total;

    Section(String stage) {
      this.stage = stage;
    }
  }

  static final class SectionHolder extends RecyclerView.ViewHolder {
    final TextView name;
    final TextView count;

    SectionHolder(View v) {
      super(v);
      name = v.findViewById(R.id.tvSection);
      count = v.findViewById(R.id.tvSectionCount);
    }
  }

  static final class ItemHolder extends RecyclerView.ViewHolder {
    final CheckBox check;
    final TextView title;
    final TextView required;
    final View drag;
    CheckItem bound;

    ItemHolder(View v) {
      super(v);
      check = v.findViewById(R.id.cbItem);
      title = v.findViewById(R.id.tvItemTitle);
      required = v.findViewById(R.id.tvRequired);
      drag = v.findViewById(R.id.btnDrag);
    }
  }
}
