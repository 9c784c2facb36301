/*
 * Single label/value row: the device_info_item layout is inflated into this LinearLayout and both
 * texts get the given strings in the app font.
 */
package com.tordefen.mobile.devicemodule;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;

public class DeviceInfoItem extends LinearLayout {


    public DeviceInfoItem(Context context, String field, String value) {
        super(context);

        init(field, value);
    }

    private void init(String field, String value) {
        CobraAppLib_ appLib = (CobraAppLib_) CobraAppLib_.getInstance_(null);
        // With this as root the layout's children attach here, which is why the findViewById calls
        // below find them.
        inflate(getContext(), R.layout.device_info_item, this);

        ((TextView)findViewById(R.id.info_item_field)).setText(field);
        ((TextView)findViewById(R.id.info_item_value)).setText(value);

        ((TextView)findViewById(R.id.info_item_field)).setTypeface(appLib.getAppFont());
        ((TextView)findViewById(R.id.info_item_value)).setTypeface(appLib.getAppFont());
    }

}
