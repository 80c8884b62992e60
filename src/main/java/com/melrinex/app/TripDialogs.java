/*
 * Dialogs shared by the home screen and the checklist screen: creating a trip and renaming one.
 * A blank name is refused on the field itself and the dialog stays open, so the positive button
 * is wired in onShow, as ChecklistActivity.showItemDialog does. showChecked and showName hold
 * that pattern once, and the template screens use them too.
 */
package com.melrinex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

final class TripDialogs {

  interface OnTripCreated {
    void onCreated(Trip trip);
  }

  interface OnRenamed {
    void onRenamed(Trip trip);
  }

  /** 点击确定时调用；返回 true 才关闭对话框。 */
  interface OnConfirm {
    boolean onConfirm();
  }

  /** 名称已去首尾空格且非空；返回 true 才关闭对话框。 */
  interface OnName {
    boolean onName(EditText input, String name);
  }

  /**
   * Static helpers only; the private constructor keeps the class from being instantiated.
   */
  private TripDialogs() {}

  static void showCreate(final Activity activity, final OnTripCreated listener) {
    View content = LayoutInflater.from(activity).inflate(R.layout.dialog_new_trip, null);
    final EditText nameInput = content.findViewById(R.id.etTripName);
    final EditText destInput = content.findViewById(R.id.etTripDest);
    showChecked(activity, R.string.new_trip_title, content, R.string.new_trip_ok, new OnConfirm() {
      @Override
      public boolean onConfirm() {
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
          nameInput.setError(activity.getString(R.string.new_trip_name_required));
          return false;
        }
        // The destination is trimmed but may be empty; only the name is required. The listener is
        // called after the store has added the trip.
        Trip trip = ChecklistStore.get(activity).addTrip(name, destInput.getText().toString().trim());
        listener.onCreated(trip);
        return true;
      }
    });
  }

  static void showRename(final Activity activity, final Trip trip, final OnRenamed listener) {
    showName(activity, R.string.menu_rename, trip.name, R.string.new_trip_name_hint,
        R.string.new_trip_name_required, new OnName() {
          @Override
          public boolean onName(EditText input, String name) {
            // showName has already trimmed the name and refused a blank one. No other check is
            // made, so any non-blank name is accepted and saved at once.
            trip.name = name;
            ChecklistStore.get(activity).save();
            Toast.makeText(activity, R.string.trip_renamed, Toast.LENGTH_SHORT).show();
            listener.onRenamed(trip);
            return true;
          }
        });
  }

  /** dialog_name 上的名称输入框，空名提示 blankError。 */
  static void showName(final Activity activity, int title, String current, int hint,
      final int blankError, final OnName listener) {
    View content = LayoutInflater.from(activity).inflate(R.layout.dialog_name, null);
    final EditText input = content.findViewById(R.id.etName);
    // The field starts with the current name, or empty when adding.
    input.setText(current);
    input.setHint(hint);
    showChecked(activity, title, content, R.string.ok, new OnConfirm() {
      @Override
      public boolean onConfirm() {
        String name = input.getText().toString().trim();
        if (name.isEmpty()) {
          input.setError(activity.getString(blankError));
          return false;
        }
        // The caller's answer decides whether the dialog closes, which lets the caller put its own
        // error on the same field.
        return listener.onName(input, name);
      }
    });
  }

  static void showChecked(Activity activity, int title, View content, int okText,
      final OnConfirm onConfirm) {
    // The positive button gets a null listener so the builder still creates it; its real click
    // handler is set in onShow.
    final AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(title)
        .setView(content)
        .setPositiveButton(okText, null)
        .setNegativeButton(R.string.dialog_cancel, null)
        .create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface d) {
        // getButton returns the button only once the dialog is shown. A click listener set here
        // replaces the default handling that would dismiss the dialog on every click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The dialog closes only when onConfirm returns true. On false it stays open, showing
            // whatever error the callback set.
            if (onConfirm.onConfirm()) dialog.dismiss();
          }
        });
      }
    });
    dialog.show();
  }
}
