package com.tordefen.mobile.appframework.ui;

import android.view.View;

/** The activity that holds the navigation drawer. */
public interface NavigationActivity {

    void drawerClosed(View drawerView);
}
