/*
 * Describes the settings feature to the app framework as an activity-type CobraUIModule opened as
 * SettingsActivity_. It offers no fragment, reports no widget, and returns null for the privilege,
 * contract-type and device-type lists. getMenuItems always returns a settings entry. When the
 * current contract has the MOB_SMS_COUNTER privilege, it adds an SMS counter entry after it. Icons
 * are single characters drawn in the app icons font and tinted with the primary color.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

public class SettingsModule implements CobraUIModule {

    public static final String VERSIONSTRING = "0.0.1";
    public static final int VERSIONCODE = 1;

    @Override
    public CobraUIModule.ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public String getVersionString() {
        return VERSIONSTRING;
    }

    @Override
    public int getVersionCode() {
        return VERSIONCODE;
    }

    @Override
    public String getName() {
        return "SettingsModule";
    }

    @Override
    public Class getActivityClass() {
        return SettingsActivity_.class;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public boolean hasWidget() {
        // hasWidget reports false, while getWidget still builds a new SettingsWidget on every
        // call.
        return false;
    }

    @Override
    public UIWidget getWidget() {
        return new SettingsWidget();
    }

    @Override
    public MenuItem[] getMenuItems(Context context) {
        MenuItem smsItem = null ;
        TextDrawable drawable = new TextDrawable(context);
        // The app library instance is fetched with a null Context. It supplies the icons font and
        // the primary color used for tinting.
        CobraAppLib_ lib = CobraAppLib_.getInstance_((Context)null);
        drawable.setTypeface(lib.getAppIconsFont());
        drawable.setText("u");
        drawable.setTextColor(CobraAppLib_.getInstance_((Context)null).getAppConfig().getPrimaryColor());
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(drawable);
        // The contract is read at the index stored in Prefs and used without a null check. The
        // user and that contract must exist when the menu is built.
        Contract c =  CobraAppLib_.getInstance_((Context)null).getServerLib().getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex());
        if (c.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_SMS_COUNTER))
        {
            TextDrawable sms_drawable = new TextDrawable(context);
            sms_drawable.setTypeface(lib.getAppIconsFont());
            sms_drawable.setText("v");
            sms_drawable.setTextColor(CobraAppLib_.getInstance_((Context)null).getAppConfig().getPrimaryColor());
            ImageView sms_imageView = new ImageView(context);
            sms_imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            sms_imageView.setImageDrawable(sms_drawable);

            TextView sms_count_view = new TextView(context);
            // The available SMS count becomes text by string concatenation, so a count of 12 shows
            // as "12".
            sms_count_view.setText(""+c.SMSCountAvailable);
            sms_count_view.setTextColor(CobraAppLib_.getInstance_((Context)null).getAppConfig().getPrimaryTextColor());

            // The sms_bg drawable is wrapped so the tint applies, and it becomes the count view's
            // background tinted with the primary color.
            Drawable textview_drawable = DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.sms_bg));
            DrawableCompat.setTint(textview_drawable,CobraAppLib_.getInstance_((Context)null).getAppConfig().getPrimaryColor());

            sms_count_view.setBackgroundDrawable(textview_drawable);


            // The count view is passed alongside the icon, with the same trailing true, true, 1
            // arguments as the settings entry.
            smsItem = new MenuItem(getName(), context
                    .getString(R.string.sms_counter_title), sms_imageView, sms_count_view,true,true,1);
            Bundle b = new Bundle();
            // The extras bundle carries showSMSCount set to true, which marks this entry apart
            // from the settings entry.
            b.putBoolean("showSMSCount",true);
            smsItem.setExtras(b);

        }

        // The result has one element, or two when the SMS entry exists. The settings entry is
        // always first.
        if (smsItem == null)
            return new MenuItem[]{new MenuItem(getName(), context
                    .getString(R.string.settings_toolbar_title), imageView,  null ,true,true,1)};
        else
            return new MenuItem[]{new MenuItem(getName(), context
                    .getString(R.string.settings_toolbar_title), imageView, null,true,true,1),smsItem};
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        return null;
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return null;
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return null;
    }


}
