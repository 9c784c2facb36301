/*
 * Shows the geofence detail help overlay with its image hidden. A Handler loop, starting 1 ms
 * after construction, alternates two detail help strings every UPDATE_INTERVAL milliseconds. The
 * close icon and onDetachedFromWindow clear isActive so the loop stops posting itself. The close
 * icon also expects the context to be a GeoFenceDetailActivity and makes that activity's container
 * clickable again.
 */
package com.tordefen.mobile.geofencemodule;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HelpViewDetail extends RelativeLayout {

	public static final int UPDATE_INTERVAL = 5000;

	protected ImageView close_icon;
	protected TextView help_message;
	protected ImageView help_image;

	protected int currentMessage = 1;
	protected boolean isActive = true;

	public HelpViewDetail(final Context context) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.geofence_help, this, true);

		this.close_icon = (ImageView) this.findViewById(R.id.close_icon);
		this.help_message = (TextView) this.findViewById(R.id.help_message);
		this.help_image = (ImageView) this.findViewById(R.id.help_image);
		this.help_image.setVisibility(View.GONE);

		close_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isActive = false;
				((GeoFenceDetailActivity) context).container.setClickable(true);
				((ViewGroup) getParent()).removeView(HelpViewDetail.this);
			}
		});

		final Handler handler = new Handler();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					String messageText;
					// Unlike the list help view, state 1 maps to message one here. The first run
					// shows message one, the run five seconds later shows message two, and then
					// message one again.
					if (currentMessage == 1) {
						currentMessage = 2;
						messageText = getContext().getResources().getString(R.string.geofence_help_detail_message_one);
					} else {
						currentMessage = 1;
						messageText = getContext().getResources().getString(R.string.geofence_help_detail_message_two);
					}

					help_message.setText(messageText);
				} catch (Exception e) {
					// Ignore this exception (user can see message on screen,
					// can be discarded
				}
				// Reschedules only while active, so after close or detach the loop ends at this
				// check.
				if (isActive) {
					handler.postDelayed(this, UPDATE_INTERVAL);
				}
			}
		}, 1);
	}

	@Override
	protected void onDetachedFromWindow() {
		isActive = false;
		super.onDetachedFromWindow();
	}

}
