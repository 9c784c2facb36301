/*
 * Builds a settings tile for a UIWidget host: getView inflates the layout once, draws an icon
 * glyph and tints it and the info text with the app's primary colour, then fills the text through
 * updateWidgetView. The view and its child references are cached in fields, so later getView calls
 * return the same view whatever size is asked for, and updateWidgetView does nothing until that
 * first getView call has run.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;

public class SettingsWidget implements UIWidget{


	private View view;
	private ImageView imgView;
	private TextView txtInfo;

	@Override
	public void updateWidgetView(Context ctx) {
		// Before getView has built the view this returns without effect; once built, the text
		// written is always the same fixed string.
		if(view!=null && ctx!=null) {
			// Update widget view
			txtInfo.setText("Settings: Not Set");
		}
	}

	@Override
	public View getView(Context ctx, int width, int height) {
		// Inflation happens only on the first call; the width and height arguments are not used.
		if(view==null ) {
			// Get view
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.widget_layout, null);
			view.setBackgroundColor(Color.WHITE);
			
			imgView = (ImageView)view.findViewById(R.id.imgView);

			// Set font face
			TextDrawable drawable = new TextDrawable(ctx);
			// The icon is the single character "u" drawn with the app icon font through a
			// TextDrawable, not a bitmap resource.
			drawable.setText("u");
			drawable.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
			drawable.setTypeface(CobraAppLib_.getInstance_(null).getAppIconsFont());
			imgView.setImageDrawable(drawable);
			
			txtInfo = (TextView) view.findViewById(R.id.txtInfo);
			txtInfo.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
			updateWidgetView(ctx);
		}
		return view;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public Point getPreferredSize() {
		return null;
	}

}
