/*
 * Renders the rows of a list of Option items, showing a status icon and primary-coloured label for
 * checked options and a default-coloured label otherwise. Colours come from the host, which must
 * be a SettingsActivity_.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;

import java.util.List;

public class OptionListAdapter
    extends ArrayAdapter
{

    private Context context;
    private LayoutInflater inflater;
    private int resource;

    /**
     * textViewResourceId is used as a whole row layout in getView, and its root must be a
     * RelativeLayout.
     */
    public OptionListAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        resource = textViewResourceId;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Render each row component.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not used. Inflating with a null
        // parent means the layout's root layout parameters are not applied.
        final RelativeLayout item = (RelativeLayout) inflater.inflate(resource,null);
        final Option option = ((Option) getItem(position));

        final CobraAppLib_ appLib = CobraAppLib_.getInstance_(null);

        final TextView labelView = (TextView) item.findViewById(R.id.option_label);
        labelView.setText(option.getLabel());
        labelView.setTypeface(appLib.getAppFont());

        final TextView statusView = (TextView) item.findViewById(R.id.option_status);
        // The status view uses the icon font, so its text is drawn as an icon glyph.
        statusView.setTypeface(appLib.getAppIconsFont());


        if (option.isChecked()){
            statusView.setVisibility(View.VISIBLE);
            labelView.setTextColor(((SettingsActivity_)context).appConfig().getPrimaryColor());

            statusView.setTextColor(((SettingsActivity_)context).appConfig().getPrimaryColor());
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so labels stay aligned whether or
            // not the option is checked.
            statusView.setVisibility(View.INVISIBLE);
            labelView.setTextColor(((SettingsActivity_)context).appConfig().getDefaultTextColor());
        }

        return item;
    }
}
