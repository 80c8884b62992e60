/*
 * Binds a list of trips to card rows, reusing recycled row views and filling each row with the
 * trip name, a meta line, and a progress text and bar. Counts are recomputed from the trip's items
 * on every bind. The list is held by reference, not copied, so changes the caller makes show up
 * once the adapter is told to refresh.
 */
package com.melrinex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** 行程卡片列表：每张卡片展示名称、目的地（或阶段数）、物品数及进度条。 */
public final class TripAdapter extends BaseAdapter {

  private final Context context;
  private final LayoutInflater inflater;
  private final List<Trip> trips;

  public TripAdapter(Context context, List<Trip> trips) {
    this.context = context;
    inflater = LayoutInflater.from(context);
    this.trips = trips;
  }

  @Override
  public int getCount() {
    return trips.size();
  }

  @Override
  public Trip getItem(int position) {
    return trips.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are list positions, so they are not stable when the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      // A row is inflated only when no recycled view is passed in. A recycled view is refilled
      // fully below, so no stale text remains.
      convertView = inflater.inflate(R.layout.item_trip, parent, false);
    }
    Trip trip = trips.get(position);
    int total = trip.items.size();
    int checked = trip.checkedCount();

    TextView name = convertView.findViewById(R.id.tvTripName);
    TextView meta = convertView.findViewById(R.id.tvTripMeta);
    TextView progress = convertView.findViewById(R.id.tvTripProgress);
    ProgressBar bar = convertView.findViewById(R.id.pbTrip);

    name.setText(trip.name);
    // With no destination, the meta line shows how many distinct stages the trip's items come from
    // instead.
    String dest = trip.destination.isEmpty()
        ? context.getString(R.string.trip_meta_stages, stageCount(trip))
        : trip.destination;
    meta.setText(context.getString(R.string.trip_meta_line, dest, total));

    // An empty trip shows the counted form with 0 and 0, not the done text, because total must be
    // above zero.
    if (checked >= total && total > 0) {
      progress.setText(context.getString(R.string.trip_progress_done));
    } else {
      progress.setText(context.getString(R.string.trip_progress, checked, total));
    }
    // The maximum is at least 1, so an empty trip draws an empty bar instead of using a zero
    // maximum.
    bar.setMax(total <= 0 ? 1 : total);
    bar.setProgress(checked);
    return convertView;
  }

  private int stageCount(Trip trip) {
    Set<String> stages = new LinkedHashSet<String>();
    // The set keeps distinct stage names. A stage with no items in the trip is not counted.
    for (CheckItem i : trip.items) stages.add(i.stage);
    return stages.size();
  }
}
