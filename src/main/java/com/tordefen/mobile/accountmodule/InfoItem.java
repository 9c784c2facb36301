/*
 * Row view that inflates info_item into itself and, in the constructor, fills its field and value
 * text views with the given strings. Both texts use the app font from the CobraAppLib singleton.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;

public class InfoItem extends LinearLayout {

    public InfoItem(Context context, String fieldName, String value) {
        super(context);

        init(fieldName, value);
    }

    private void init(String fieldName, String value)
    {
        CobraAppLib cobraAppLib = CobraAppLib_.getInstance_(null);
        // Passing this as root attaches the inflated views to the row, so the findViewById calls
        // below find them.
        inflate(getContext(), R.layout.info_item, this);

        ((TextView)findViewById(R.id.info_item_field)).setText(fieldName);
        ((TextView)findViewById(R.id.info_item_value)).setText(value);

        ((TextView)findViewById(R.id.info_item_field)).setTypeface(cobraAppLib.getAppFont());
        ((TextView)findViewById(R.id.info_item_value)).setTypeface(cobraAppLib.getAppFont());

    }
}
