package com.tordefen.mobile.appframework.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

/** A module's tile on the dashboard. */
public interface UIWidget {

    void updateWidgetView(Context context);

    /** The tile's title; null shows the module's name. */
    String getTitle();

    View getView(Context context, int width, int height);

    Point getPreferredSize();
}
