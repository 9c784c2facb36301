/*
 * Activity that hosts the device list: it builds the toolbar reload action and, once its views are
 * bound, styles the layout and toolbar and adds a DeviceContainerFragment_ carrying the launch
 * intent's extras. main_layout, device_logintoolbar and appLib are set by the DeviceActivity_
 * subclass before it calls initViews, so the activity is started as DeviceActivity_.
 */
package com.tordefen.mobile.devicemodule;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.TextDrawable;

public class DeviceActivity extends CobraBaseActivity {

    //===============================================================
    // SUBVIEWS
    //===============================================================

    LinearLayout main_layout;

    AppToolbar device_logintoolbar;

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_device, menu);

        // The reload item's icon is a TextDrawable drawn in the app icon font, at text size 25, in
        // the configured default text color; DeviceContainerFragment handles the click.
        menu.findItem(R.id.reload_button).setVisible(true);
        MenuItem item = menu.findItem(R.id.reload_button);
        TextDrawable title = new TextDrawable(this);
        title.setText("F");
        title.setTextSize(25);
        title.setTextColor(CobraAppLib_.getInstance_(this).getAppConfig().getDefaultTextColor());
        Typeface typeface = appLib.getAppIconsFont();
        title.setTypeface(typeface);
        item.setIcon(title);
        return true;
    }

    public void initViews() {
        applyAppFontToViewGroup(main_layout);

        device_logintoolbar.configure(this);
        device_logintoolbar.setTitle(getResources().getString(R.string.title_activity_device));


        TextView openTutorial = (TextView) findViewById(R.id.account_image);
        Drawable mDrawable = getResources().getDrawable(R.drawable.shape);
        // The cast requires R.drawable.shape to resolve to a GradientDrawable; it is filled white
        // behind the account_image text, which is drawn in the primary color with the icon font.
        GradientDrawable bgShape = (GradientDrawable)mDrawable;
        bgShape.setColor(getResources().getColor(android.R.color.white));
        openTutorial.setBackgroundDrawable(bgShape);
        openTutorial.setTextColor(appConfig().getPrimaryColor());
        Typeface typeface = appLib.getAppIconsFont();
        openTutorial.setTypeface(typeface);


        DeviceContainerFragment fragment = new DeviceContainerFragment_();

        // The launch intent's extras, possibly null, become the fragment arguments.
        Bundle args = getIntent().getExtras();

        fragment.setArguments(args);
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Adds the fragment only when the container is empty, so a recreated activity keeps the
        // restored, retained fragment instead of stacking a second one on top.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            ft.add(R.id.fragment_container, fragment);
            ft.commit();
        }

        new Prefs();
    }
}
