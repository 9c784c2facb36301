/*
 * Shows MenuItem entries as rows: each getView call inflates a new menu_item_layout row, sets its
 * title and moves the item's icon and accessory views into the row's two holders.
 */
package com.tordefen.mobile.navigationmodule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.ui.MenuItem;

public class MenuAdapter extends ArrayAdapter<MenuItem> {

    public MenuAdapter(Context context, int resource, MenuItem[] items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.menu_item_layout, parent, false);
        MenuItem item = getItem(position);
        ((TextView) row.findViewById(R.id.menu_item_title)).setText(item.getTitle());
        attach((FrameLayout) row.findViewById(R.id.menu_item_icon), item.getIcon());
        attach((FrameLayout) row.findViewById(R.id.menu_item_accessory), item.getAccessory());
        return row;
    }

    // the item keeps its own views: move them into the row being shown
    private static void attach(FrameLayout holder, View view) {
        // An item without that view leaves its holder empty.
        if (view == null) {
            return;
        }
        // A view may have only one parent and addView throws IllegalStateException otherwise, so
        // the view is first detached from the row that showed it before.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        holder.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }
}
