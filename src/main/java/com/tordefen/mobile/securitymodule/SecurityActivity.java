/*
 * Activity whose only view work is placing one SecurityFragment_ into the container view, found by
 * its tag.
 */
package com.tordefen.mobile.securitymodule;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.shared.logger.Logger;

public class SecurityActivity extends CobraBaseActivity{
    public void buildView(){
        FragmentManager fm = getSupportFragmentManager();
        // The tag lookup finds a fragment the FragmentManager has already restored after
        // recreation, so repeated calls never add a second copy.
        Fragment securityFragment = fm.findFragmentByTag("security_fragment");

        // the fragment doesn't exist, create it and add to our view
        if (securityFragment == null) {
            securityFragment = new SecurityFragment_();
            fm.beginTransaction().add(R.id.container, securityFragment, "security_fragment").commit();
            Logger.debug("Added new security fragment to layout");
        }
    }
}
