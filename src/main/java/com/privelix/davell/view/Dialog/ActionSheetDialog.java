/*
 * Builds a bottom-anchored dialog in code, with a vertical white column of centred text rows.
 * builder() must run first, because it creates the dialog and the column that every other call
 * uses. Items are numbered in the order they are added. A tap dismisses the dialog and then passes
 * that number to the item's listener.
 */
package com.privelix.davell.view.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list of choices shown at the bottom of the screen; a tap closes it and reports the item's
 * place in the list, counted from 1.
 */
public class ActionSheetDialog {

    private final Context context;
    private Dialog dialog;
    private LinearLayout sheet;
    private int items;

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    /**
     * Calling any setter or adding an item before this throws a NullPointerException, since dialog
     * and sheet are still null. Calling it again starts an empty sheet and resets nothing in the
     * item count.
     */
    public ActionSheetDialog builder() {
        sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        dialog = new Dialog(context);
        dialog.setContentView(sheet);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        TextView titleView = row(title);
        titleView.setTextColor(Color.GRAY);
        // Inserted at index 0, so the grey title sits above the items even when setTitle is called
        // after addSheetItem.
        sheet.addView(titleView, 0);
        return this;
    }

    public ActionSheetDialog addSheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
        return addSheetItem(name, color, 0, listener);
    }

    public ActionSheetDialog addSheetItem(String name, SheetItemColor color, int iconRes, final OnSheetItemClickListener listener) {
        TextView item = row(name);
        item.setTextColor(color == SheetItemColor.Red ? Color.RED : Color.rgb(30, 136, 229));
        item.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        // Captured per item and counted from 1; the title row is not counted. The first item
        // reports 1 and the third reports 3, whether or not a title was added.
        final int which = ++items;
        item.setOnClickListener(v -> {
            // The dialog is dismissed before the listener runs, so a listener that opens another
            // dialog does not stack on this one.
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(which);
            }
        });
        sheet.addView(item);
        return this;
    }

    public void show() {
        dialog.show();
    }

    private TextView row(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 30, 0, 30);
        view.setTextSize(18);
        return view;
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    public enum SheetItemColor {
        Blue, Red
    }
}
