/*
 * Hosts the settings screen. initViews sets the toolbar title and wires its back button. When a
 * current contract exists, the toolbar also shows the contract's last-update time and plate
 * number. Back presses and darkener taps close an open setting fragment through the main fragment
 * instead of leaving. onResume asks the main fragment to refresh its setting fragment.
 */
package com.tordefen.mobile.settingsmodule;

import android.view.View;
import android.widget.FrameLayout;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.shared.logger.Logger;

public class SettingsActivity extends CobraBaseActivity {

    public AppToolbar settings_logintoolbar;
    FrameLayout mainFrame;
    FrameLayout mainContainer;

    public void initViews() {
        settings_logintoolbar.configure(this);
        settings_logintoolbar.setTitle(getResources().getString(R.string.settings_toolbar_title));
        settings_logintoolbar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Last-update time and plate are shown only when a current contract exists.
        if (getCurrentContract() != null) {
            settings_logintoolbar.setLastUpdate(getString(R.string.settings_lastUpdated, Utils.formatDateTime(getCurrentContract().lastUpdateDate, true)));
            settings_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
        }
        applyAppFontToViewGroup(mainContainer);
    }

    public void darkenerClick() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // While a fragment tagged "setting_fragment" exists, back closes it and refills the main
        // list, then returns early. This order is the reverse of cancelClick. If the main fragment
        // is missing, the error is logged and normal back handling runs.
        if (getSupportFragmentManager().findFragmentByTag("setting_fragment") != null) {
            MainFragment_ main_fragment = (MainFragment_) getSupportFragmentManager().findFragmentByTag("main_fragment");
            if (main_fragment != null) {
                main_fragment.closeSettingFragment();
                main_fragment.fillList();
                return;
            }
            Logger.error("Main fragment not present");
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing main fragment is only logged; the activity still resumes.
        MainFragment_ main_fragment = (MainFragment_) getSupportFragmentManager().findFragmentByTag("main_fragment");
        if (main_fragment != null) {
            main_fragment.refreshSettingFragment();
        } else {
            Logger.error("Main fragment not present");
        }

    }
}
