/*
 * Supplies a small tile view to the framework. getView inflates widget_layout once, colours its
 * background and text from the app configuration, and sets an icon drawn as text in a font loaded
 * from the assets. It then caches the view, and updateWidgetView fills the info line only once
 * that view exists.
 */
package com.tordefen.mobile.messagesmodule;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;

public class MessagesWidget implements UIWidget {

    /**
     * Cached root view, null until the first getView. Every later call returns it whatever
     * arguments are passed.
     */
    private View view;
    private ImageView imgView;
    private TextView txtInfo;

    @Override
    public void updateWidgetView(Context c) {

        // Guards calls made before getView, since txtInfo is assigned only there.
        if (view==null || c==null) return;

        // Always sets the same fixed text, and the context plays no other part.
        txtInfo.setText("Messages: Not Set");

    }

    @Override
    public View getView(Context c, int viewWidth, int viewHeight) {
        if (view == null)
        {
            // Inflated with a null parent, so layout params from the XML root are not applied.
            view = ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_layout, null);
            view.setBackgroundColor(CobraAppLib_.getInstance_(c).getAppConfig().getPrimaryColor());
            imgView= (ImageView)view.findViewById(R.id.imgView);
            TextDrawable td = new TextDrawable(c);
            td.setText("v");
            td.setTextColor(CobraAppLib_.getInstance_(c).getAppConfig().getPrimaryTextColor());
            // The font is loaded from the assets only on the first getView, and a missing file
            // throws here.
            Typeface tt = Typeface.createFromAsset(c.getAssets(), "appicons.ttf");
            td.setTypeface(tt);
            imgView.setImageDrawable(td);
            txtInfo= (TextView)view.findViewById(R.id.txtInfo);
            txtInfo.setTextColor(CobraAppLib_.getInstance_(c).getAppConfig().getPrimaryTextColor());
            // Runs after txtInfo is assigned, so the guard in updateWidgetView lets the text be
            // set.
            updateWidgetView(c);
        }
        return view;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public Point getPreferredSize() {
        return null;
    }

}
