/*
 * Supplies a dashboard widget for the diagnosis module. getView inflates its layout once, sets an
 * icon drawn with the app icon font in the primary color, and fills the text through
 * updateWidgetView. Later calls return the same cached view, so the width and height arguments
 * have no effect on it.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;

public class DiagnosisWidget implements UIWidget
{

	private View view;
	private ImageView imgView;
	private TextView txtInfo;

	@Override
	public void updateWidgetView(Context context)
	{
		// Before getView has built the view, or without a context, there is nothing to update.
		if ((view == null) || (context == null))
			return;
		
		txtInfo.setText("Perform diagnosis");
	}

	@Override
	public String getTitle()
	{
		return CobraAppLib_.context.getString(R.string.diag_title);
	}

	@Override
	public View getView(Context context, int width, int height)
	{
		// The view is built once per widget instance and reused on every later call.
		if (view == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService
				      (Context.LAYOUT_INFLATER_SERVICE);
			
			// Inflated without a parent, so no layout parameters from a container are applied.
			view = inflater.inflate(R.layout.obdwizard_widget_layout, null);
			
			view.setBackgroundColor(Color.WHITE);
			
			// Locate the ImageView in the widget layout
            imgView = (ImageView) view.findViewById(R.id.imgView);
            TextDrawable drawable = new TextDrawable(context);
            // The text is drawn with the app icon font set below, in the configured primary color.
            drawable.setText("u");
            drawable.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getPrimaryColor());
            Typeface tf = CobraAppLib_.getInstance_(null).getAppIconsFont(); 
            drawable.setTypeface(tf);
            imgView.setImageDrawable(drawable);
            
            txtInfo = (TextView)view.findViewById(R.id.txtInfo);
            txtInfo.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getPrimaryColor());
            
            updateWidgetView(context);

		}
		
		return view;
	}

	@Override
	public Point getPreferredSize() {
		return null;
	}

}
