/*
 * Builds the terms and privacy activities and checks their texts. The terms must contain the
 * app_name string and must not contain another app name written in any case or spacing. The
 * privacy screen must show its title and text strings unchanged.
 */
package com.tordefen.mobile.settingsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsAndPrivacyScreensTest {

    @Test
    public void theScreensShowTheTermsUnderTheAppsNameAndThePrivacyText() {
        CobraTermsActivity_ terms = Robolectric.buildActivity(CobraTermsActivity_.class).setup().get();
        String text = terms.txtTerms_terms.getText().toString();
        assertTrue(text.contains(terms.getString(R.string.app_name)));
        // (?is) ignores case and lets the dot cross line breaks, and \s+ accepts any run of
        // whitespace, so the words are found even when they are split across lines.
        assertFalse(text.matches("(?is).*MY\\s+CONNECTED\\s+CAR.*"));

        PrivacyActivity_ privacy = Robolectric.buildActivity(PrivacyActivity_.class).setup().get();
        assertEquals(privacy.getString(R.string.privacy_title), privacy.titlePrivacy_privacy.getText().toString());
        assertEquals(privacy.getString(R.string.privacy_text), privacy.txtPrivacy_privacy.getText().toString());
    }
}
