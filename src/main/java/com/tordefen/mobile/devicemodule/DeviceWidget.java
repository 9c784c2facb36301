/*
 * Supplies a home-screen style widget showing a device glyph and one info line. getView inflates
 * the layout on its first call, caches it, and returns the same view on later calls.
 * updateWidgetView only rewrites the info text once that view exists.
 */
package com.tordefen.mobile.devicemodule;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;

public class DeviceWidget implements UIWidget{
	/**
	 * Null until the first getView; later calls reuse it.
	 */
	private View view;
	private ImageView imgView;
	private TextView txtInfo;

	@Override
	public void updateWidgetView(Context ctx) {
		// Before getView has run, txtInfo is still null, so this guard makes an early update a
		// no-op. Once the view exists, the text is always set to the same fixed string.
		if(view!=null && ctx != null){

			txtInfo.setText("Device: Not Set");
		}
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public View getView(Context ctx, int width, int height) {
		// Built once per instance. The width and height arguments do not affect the result, so
		// later calls with other sizes return the cached view.
		if(view == null){
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent means the layout root's XML layout parameters are not
			// applied here.
			view = inflater.inflate(R.layout.device_widget_layout, null);
			view.setBackgroundColor(0xffffffff);

			imgView = (ImageView)view.findViewById(R.id.deviceWidgetImgView);

			TextDrawable textDrawable = new TextDrawable(ctx);
			textDrawable.setText("d");
			textDrawable.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
			textDrawable.setTypeface(CobraAppLib_.getInstance_(ctx).getAppIconsFont());
			imgView.setImageDrawable(textDrawable);

			txtInfo = (TextView)view.findViewById(R.id.deviceWidgetTxtInfo);
			txtInfo.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());

			// This runs after txtInfo is assigned, so the guard in updateWidgetView passes and the
			// info line is filled before the view is first returned.
			updateWidgetView(ctx);
		}
		return view;
	}

	@Override
    public Point getPreferredSize() {
        return null;
    }
}
