/*
 * Registers the OBD wizard screen with the app framework as an activity-type module. It reports a
 * fixed name and version, and declares no widget or fragment. It points the framework at
 * OBDWizardActivity_ as the screen to open, and builds one menu entry whose icon is a glyph from
 * the app icon font. The device, contract and privilege queries all return null.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class OBDWizardModule implements CobraUIModule {

		public final static int VERSIONCODE = 1;
		public final static String VERSIONSTRING = "0.0.1";

		@Override
		public String getName() {

			return "OBDWizardModule";
		}

		@Override
		public int getVersionCode() {

			return VERSIONCODE;
		}

		@Override
		public String getVersionString() {

			return VERSIONSTRING;

		}

		@Override
		public boolean hasWidget() {
			return false;
		}

		@Override
		public UIWidget getWidget() {

			return null;

		}

		@Override
		public Class getActivityClass() {
			// Returns the underscore subclass, which carries the AndroidAnnotations wiring, not
			// the plain activity class.
			return OBDWizardActivity_.class;
		}

		@Override
		public CobraUIModule.ModuleType getType() {
			return ModuleType.TYPE_ACTIVITY;
		}

		@Override
		public Fragment getFragment() {

			return null;
		}

		@Override
		public MenuItem[] getMenuItems(Context context) {

			// The icon is text, not a bitmap: the character "8" in the app icon font, tinted with
			// the configured primary color, so the glyph shown depends on that font.
			TextDrawable drawable = new TextDrawable(context);
			drawable.setTypeface(CobraAppLib_.getInstance_(null).getAppIconsFont());
			drawable.setText("8");
			drawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageDrawable(drawable);

			// The item's first argument reuses getName(), so it stays in step with the name the
			// module reports. The title comes from the diag_title string resource.
			MenuItem item = new MenuItem(this.getName(), CobraAppLib_.context.getString(R.string.diag_title), imageView, null,  true, true, 1);

			return new MenuItem[] { item };
		}

		@Override
		public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
			return null;
		}

		@Override
		public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {

			return null;
		}

		@Override
		public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
			return null;
		}

}
