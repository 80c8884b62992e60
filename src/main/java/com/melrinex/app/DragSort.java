/*
 * Reusable drag-to-reorder wiring for a RecyclerView where dragging starts only from a handle
 * view. attachHandle calls ItemTouchHelper.startDrag when the handle is pressed. Callback then
 * allows vertical moves for the rows that Rows.canDrag approves, forwards each move to
 * Rows.onMove, and reports through OnDragFinished when the drag ends.
 */
package com.melrinex.app;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * 拖动排序的共用件。
 *
 *  - 拖动把手单独成手柄，按住把手才开拖；
 *  - 长按拖动与滑动都关闭，拖动入口只靠把手。
 */
final class DragSort {

  private DragSort() {}

  /** 把 v 当拖动把手：按住才拖，松手执行一次点击。 */
  static void attachHandle(
      View v, Supplier<ItemTouchHelper> helper, BooleanSupplier blocked,
      RecyclerView.ViewHolder holder) {
    // Every touch event on the handle is consumed, so the handle's parent row never receives
    // touches that begin on it.
    v.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent e) {
        int action = e.getActionMasked();
        // 松手时解除按下态并触发点击；取消时只解除按下态。
        if (action == MotionEvent.ACTION_UP) {
          view.setPressed(false);
          view.performClick();
          return true;
        } else if (action == MotionEvent.ACTION_DOWN) {
          view.setPressed(true);
        } else if (action == MotionEvent.ACTION_CANCEL) {
          view.setPressed(false);
        }
        // Only ACTION_DOWN can start a drag; move events are consumed and do nothing here.
        if (action != MotionEvent.ACTION_DOWN) return true;

        // While the blocked predicate returns true, pressing the handle shows the pressed state
        // but starts no drag.
        if (blocked != null && blocked.getAsBoolean()) return true;
        // The helper is read through the Supplier at touch time, so a helper created after
        // attachHandle was called is still found.
        ItemTouchHelper h = helper == null ? null : helper.get();
        if (h != null && holder != null) h.startDrag(holder);
        return true;
      }
    });
  }

  /** 拖动完成回调。 */
  interface OnDragFinished {
    void onDragFinished();
  }

  /** 拖动行的序列语义：是否可拖、把数据挪到新位置。 */
  interface Rows {
    boolean canDrag(int position);

    boolean onMove(int fromPosition, int toPosition);
  }

  /** 上下拖动排序（不支持滑动删除）。 */
  static final class Callback extends ItemTouchHelper.Callback {
    /**
     * Supplies the per-position rules; its onMove result decides whether ItemTouchHelper treats a
     * move as done.
     */
    private final Rows rows;
    private final OnDragFinished finishedListener;

    Callback(Rows rows, OnDragFinished finishedListener) {
      this.rows = rows;
      this.finishedListener = finishedListener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
      return false; // 拖动入口只靠把手，避免和点击 / 长按打架
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
      return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder vh) {
      // NO_POSITION is returned while the holder has no adapter position, for example during a
      // layout change.
      int pos = vh.getBindingAdapterPosition();
      if (pos == RecyclerView.NO_POSITION || !rows.canDrag(pos)) {
        return makeMovementFlags(0, 0); // 不可拖动的行，彻底禁用
      }
      return makeMovementFlags(
          ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(
        RecyclerView recyclerView, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
      int from = vh.getBindingAdapterPosition();
      int to = target.getBindingAdapterPosition();
      if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false;
      // Returning true tells ItemTouchHelper that the data moved; the Rows implementation must
      // also notify the adapter of the move.
      return rows.onMove(from, to);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
      // 不会被调用（已关闭滑动）
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState) {
      super.onSelectedChanged(vh, actionState);
      // 拖动结束时回调，由调用方决定后续处理
      if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && finishedListener != null) {
        finishedListener.onDragFinished();
      }
    }
  }
}
