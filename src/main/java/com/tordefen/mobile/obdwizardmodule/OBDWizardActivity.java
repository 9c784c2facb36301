/*
 * Hosts the OBD wizard screens in R.id.obdwizard_container and picks a fragment from three inputs:
 * the current contract's product code, its PIN code and the "mode_wizard" intent extra. buildView
 * is the entry point. It restarts the app when there is no contract and otherwise adds one tagged
 * fragment, unless a fragment with that tag already exists. Back presses are ignored. A result for
 * request 888 either adds the OBD wizard fragment or finishes the activity. exitWizard leaves for
 * the navigation module, or for the login module after clearing the saved password when no
 * contract is activated.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.shared.logger.Logger;

public class OBDWizardActivity extends CobraBaseActivity {
    public void buildView() {
        Intent intent = getIntent();
        // The extra defaults to false when absent, and then every branch below chooses the
        // diagnosis fragment.
        boolean isWizardMode = intent.getBooleanExtra("mode_wizard", false);
        Logger.debug("Wizard mode OBD wizard:" + isWizardMode);
        FragmentManager fragmentManager = getSupportFragmentManager();

        // None of the checks below can run without a contract, so the app is restarted and no
        // fragment is added.
        if(getCurrentContract()==null){
            restartApp(this+"", "contract null");
            return;
        }

        // The literal comes first in each equals call, so a null productCode simply counts as not
        // matching any of the listed codes.
        boolean isObdeProduct = "2031".equals(getCurrentContract().productCode) || "2033".equals(getCurrentContract().productCode) || "2035".equals(getCurrentContract().productCode) || "2037".equals(getCurrentContract().productCode);
        boolean isBFDProduct = "2510".equals(getCurrentContract().productCode) || "2515".equals(getCurrentContract().productCode);

        // Example: product "2510" with an empty PIN in wizard mode enters here, fails the non-BFD
        // test below and adds BFDWizardFragment_, unless "bfdwizard_fragment" is already present.
        if (!isObdeProduct && (getCurrentContract().pinCode == null || getCurrentContract().pinCode.length() <= 0)) {
            // A product that is neither OBDE nor BFD and has no PIN always gets the diagnosis
            // fragment, whatever the mode.
            if (!isBFDProduct && (getCurrentContract().pinCode == null || getCurrentContract().pinCode.length() <= 0)) {
                // Each add is guarded by a tag lookup, so a repeated buildView call, for example
                // after the FragmentManager restores fragments, does not stack a second copy.
                if (fragmentManager.findFragmentByTag("diagnosis_fragment") == null)
                    fragmentManager.beginTransaction().add(R.id.obdwizard_container, new DiagnosisFragment_(), "diagnosis_fragment").commit();
            } else if (isWizardMode) {
                //WIZARD MODE
                if (isBFDProduct && fragmentManager.findFragmentByTag("bfdwizard_fragment") == null) {
                    fragmentManager.beginTransaction().add(R.id.obdwizard_container, new BFDWizardFragment_(), "bfdwizard_fragment").commit();
                } else if (getCurrentContract().pinCode != null && getCurrentContract().pinCode.length() > 0
                        && fragmentManager.findFragmentByTag("obdwizard_fragment") == null) {
                    fragmentManager.beginTransaction().add(R.id.obdwizard_container, new OBDWizardFragment_(), "obdwizard_fragment").commit();
                }
            } else {
                if (fragmentManager.findFragmentByTag("diagnosis_fragment") == null)
                    fragmentManager.beginTransaction().add(R.id.obdwizard_container, new DiagnosisFragment_(), "diagnosis_fragment").commit();
            }
        } else {
            // Reached by OBDE products, and by any product with a non-empty PIN.
            if (isWizardMode) {
                //WIZARD MODE
                if (isObdeProduct && fragmentManager.findFragmentByTag("obdewizard_fragment") == null) {
                    // An OBDE product gets OBDEWizardFragment_ when that tag is not yet present;
                    // otherwise a non-empty PIN leads to OBDWizardFragment_.
                    fragmentManager.beginTransaction().add(R.id.obdwizard_container, new OBDEWizardFragment_(), "obdewizard_fragment").commit();
                } else if (getCurrentContract().pinCode != null && getCurrentContract().pinCode.length() > 0
                        && fragmentManager.findFragmentByTag("obdwizard_fragment") == null) {
                    fragmentManager.beginTransaction().add(R.id.obdwizard_container, new OBDWizardFragment_(), "obdwizard_fragment").commit();
                }
            } else {
                if (fragmentManager.findFragmentByTag("diagnosis_fragment") == null)
                    fragmentManager.beginTransaction().add(R.id.obdwizard_container, new DiagnosisFragment_(), "diagnosis_fragment").commit();
            }
        }
    }

    /**
     * Left empty so Back cannot close the wizard; the screen is left only through exitWizard or
     * finish.
     */
    @Override
    public void onBackPressed() {
        //Do nothing on Back pressed
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 888 is handled here: RESULT_OK adds the OBD wizard fragment, any other
        // result closes the activity, and other request codes go to the parent.
        if (requestCode == 888) {
            if (resultCode == Activity.RESULT_OK) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().add(R.id.obdwizard_container, new OBDWizardFragment_(), "obdwizard_fragment").commit();
            } else {
                finish();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    public void exitWizard(View v) {
        String NAVIGATION_MODULE_NAME = appConfig().getNavigationModuleName();
        try {
            // With at least one activated contract, the first active one is saved as the current
            // contract before navigating.
            if (appLib.getActivatedContractsCount() > 0) {
                int contractId = appLib.getFirstActiveContractIndex();
                Prefs.getAppPrefs().setCurrrentContractIndex(contractId).save();
                CobraUIModule navigationModule = appLib.getModuleWithName(NAVIGATION_MODULE_NAME);
                Intent navigationModuleIntent = new Intent(this, navigationModule.getActivityClass());
                // With CLEAR_TOP plus NEW_TASK, activities above an existing instance of the
                // target in its task are cleared, and finish() then removes this activity as well.
                navigationModuleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                navigationModuleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(navigationModuleIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }else{
                // No activated contract: the saved password is cleared before the login module is
                // opened.
                Prefs.getAppPrefs().setPassword(null).save();
                String LOGIN_MODULE_NAME = appConfig().getLoginModuleName();
                CobraUIModule loginModule = appLib.getModuleWithName(LOGIN_MODULE_NAME);
                Intent loginModuleIntent = new Intent(this, loginModule.getActivityClass());
                loginModuleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginModuleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loginModuleIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        } catch (Exception e) {
            // Any exception from the module lookup or the activity start is only logged; finish()
            // is then skipped and the wizard stays open.
            Logger.error("Error launching Navigation Module", e);
        }
    }
}
