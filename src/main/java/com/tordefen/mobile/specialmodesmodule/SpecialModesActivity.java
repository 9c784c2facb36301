/*
 * Hosts the special-modes screen: a toolbar whose home button closes the activity, and one
 * fragment placed in the fragment container. The subclass calls initViews only after the content
 * view is set and the toolbar field is bound, so initViews must not run earlier.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.os.Bundle;
import android.view.MenuItem;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;

public class SpecialModesActivity extends CobraBaseActivity {

    SpecialModesFragment_ smFragment;

    public AppToolbar specialmodes_logintoolbar;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            // The toolbar's home arrow ends this activity instead of navigating elsewhere; every
            // other item goes to the superclass.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void initViews() {

        specialmodes_logintoolbar.configure(this);
        specialmodes_logintoolbar.setTitle(getResources().getString(R.string.spmo_widget_title));

        // A fragment already registered under the tag, for example after the activity is
        // re-created, is reused so a second copy is not added. A new one gets the launching
        // intent's extras as its arguments.
        smFragment = (SpecialModesFragment_) getSupportFragmentManager().findFragmentByTag("specialModesFragment");
        if (smFragment == null) {
            smFragment = new SpecialModesFragment_();
            smFragment.setArguments(this.getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, smFragment, "specialModesFragment").commit();
        }

    }


}
