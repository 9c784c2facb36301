/*
 * Subclass of MainActivity that sets appInstance and appLib, then binds its views whenever content
 * is set. onCreate registers this activity on its own notifier before the base onCreate runs and
 * sets activity_main afterwards. Each setContentView variant then fires onViewChanged, which looks
 * up the toolbar, drawer, menu list and car views by id and calls initViews.
 */
package com.tordefen.mobile.navigationmodule;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.CobraApp;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this activity's notifier current lets the registration in init_ attach to it; the
        // previous notifier is restored before any content is set.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the base onCreate, so the base cannot use the bound view fields while it runs;
        // this call is what triggers the binding.
        setContentView(R.layout.activity_main);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // The Application must be a CobraApp, otherwise this cast throws ClassCastException.
        appInstance = ((CobraApp) getApplication());
        appLib = CobraAppLib_.getInstance_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every content change re-runs the lookups and initViews, so the fields always point into
        // the current layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        navigation_toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.navigation_toolbar));
        statusbarbg = hasViews.internalFindViewById(R.id.statusbarbg);
        drawerLayout = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawerLayout));
        menuList = ((ListView) hasViews.internalFindViewById(R.id.menuList));
        carListContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.carListContainer));
        carListScrollView = ((ScrollView) hasViews.internalFindViewById(R.id.carListScrollView));
        leftmenuContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.leftmenuContainer));
        right_drawer = ((FrameLayout) hasViews.internalFindViewById(R.id.right_drawer));
        left_drawer = hasViews.internalFindViewById(R.id.left_drawer);
        btCurrentCar = ((Button) hasViews.internalFindViewById(R.id.btCurrentCar));
        ivCarIcon = ((TextView) hasViews.internalFindViewById(R.id.ivCarIcon));
        ivCarIconImage = ((ImageView) hasViews.internalFindViewById(R.id.ivCarIconImage));
        // Runs after all fields are assigned, and again on each later setContentView.
        initViews();
    }

}
