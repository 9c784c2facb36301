/*
 * Shows a list of notifications, sorted so the newest comes first, and opens a detail screen when
 * a row's map image is tapped. The constructor sorts the given array by descending eventDateTime
 * and copies it into mList. getView fills each row from mList with an icon glyph, the title, the
 * date, a reason or speed text and an optional static map image. The map view's tag holds the
 * current item, and a listener added when the row is inflated reads that tag. It copies the item
 * into MessageData, asks the owning fragment to mark the message read, and starts the detail
 * activity.
 */
package com.tordefen.mobile.messagesmodule.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.messagesmodule.MessageData;
import com.tordefen.mobile.messagesmodule.MessageDetailActivity_;
import com.tordefen.mobile.messagesmodule.MessagesFragment;
import com.tordefen.mobile.messagesmodule.R;
import com.tordefen.mobile.shared.logger.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class ReadedListAdapter extends BaseAdapter {

	/**
	 * Rows in display order. The list is assigned only in the constructor, so getCount and getItem
	 * index it directly.
	 */
	private ArrayList<NotificationListItem> mList;
	private MessagesFragment fragment;


	public ReadedListAdapter(MessagesFragment fragment,
			NotificationListItem[] readed_messages_list) {
		this.fragment = fragment;
		this.mList = new ArrayList<NotificationListItem>();

		// The sort reorders the caller's array in place before it is copied, so the caller sees
		// the new order too.
		Arrays.sort(readed_messages_list, new NotificationSorter());
		this.mList = new ArrayList(Arrays.asList(readed_messages_list));
	}

	protected class NotificationSorter implements
	Comparator<NotificationListItem> {

		public int compare(NotificationListItem lhs, NotificationListItem rhs) {
			// Negating the natural order puts later dates first: for an item at 10:00 against one
			// at 11:00, compareTo gives a negative value, which flips to positive, so the 11:00
			// item sorts ahead.
			int retVal = lhs.eventDateTime.compareTo(rhs.eventDateTime);
			retVal = -retVal;
			return retVal;
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	protected class NotificationListItemWrapper {
		private NotificationListItem item;
		private String title;
		private int type;
		private Date date;

		public NotificationListItemWrapper(NotificationListItem item,
				String title, int type, Date date) {
			this.item = item;
			this.title = title;
			this.type = type;
			this.date = date;
		}

		public NotificationListItem getItem() {
			return this.item;
		}

		public String getTitle() {
			return this.title;
		}

		public int getType() {
			return this.type;
		}
		
		public Date getDate() {
			return this.date;
		}
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		View view = v;

		// A row is inflated only when no recycled view is passed in, so the click listener is
		// added once per row view and must find its item at click time.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) fragment.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = vi.inflate(R.layout.message_list_item, null);
			ImageView mapBtn = (ImageView) view.findViewById(R.id.map);
			mapBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					MessageData b = new MessageData();

					// The view passed in here is the map image itself, whose tag getView sets to
					// the item of the row now shown, so a recycled row opens the right message.
					NotificationListItem item = (NotificationListItem) view.getTag();

					b.code = item.code;
					b.eventType = item.eventType;
					b.msg = item.msg;
					b.priority = item.priority;
					b.isRead = item.isRead;
					b.eventDateTime = item.eventDateTime;
					b.contractId = item.contractId;
					b.place = item.place;
					b.status = item.status;
					b.position = item.position;
					b.isExpanded = item.isExpanded;
					b.theftReason = item.theftReason;				
					b.speedAlert = item.speedAlert;				
					b.showMap = item.showMap;				

					// The message is marked read before the detail screen starts, and the copied
					// fields travel as the intent extra named MESSAGE_KEY.
					fragment.markMessageAsReaded(item.code);

					Intent myIntent = new Intent(fragment.getActivity(),
							MessageDetailActivity_.class);
					myIntent.putExtra("MESSAGE_KEY", b);
					fragment.getActivity().startActivity(myIntent);
				}
			});
		}

		NotificationListItem item = (NotificationListItem) mList.get(position);

		ImageView type = (ImageView) view.findViewById(R.id.type);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView date = (TextView) view.findViewById(R.id.date);
		TextView message = (TextView) view.findViewById(R.id.message);
		ImageView read = (ImageView) view.findViewById(R.id.read);
		ImageView map = (ImageView) view.findViewById(R.id.map);

		String msgId = item.code;
		view.setTag(msgId);

		TextDrawable att = new TextDrawable(type.getContext());
		att.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig()
				.getPrimaryTextColor());
		Typeface font = CobraAppLib_.getInstance_(null).getAppIconsFont();
		att.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

		if (font != null) {
			att.setTypeface(font);
		} else {
			Logger.debug("icons font is null!");
		}

		Context context = type.getContext();

		// Check code from reason
		String codeString = "icon_" + item.reason;

		// getIdentifier returns 0 when no string resource named icon_ plus the reason exists, and
		// that case falls back to a glyph chosen by event type.
		int resourceId = type.getContext().getResources()
				.getIdentifier(codeString, "string", context.getPackageName());

		if (resourceId != 0) {
			att.setText(context.getString(resourceId));
		} else {
			if(item.eventType == MessagesFragment.EVENT_TYPE_SPEED)
				att.setText("i");
			else
				att.setText("p");
		}

		type.setImageDrawable(att);

		title.setTextColor(fragment.getResources().getColor(R.color.text_color));
		title.setText(item.msg);

		date.setTextColor(fragment.getResources().getColor(R.color.date_color));
		date.setText(Utils.formatDateTime(item.eventDateTime, true));

		message.setTextColor(fragment.getResources().getColor(R.color.text_color));

		String textMessage = "";
		
		// A non-empty theft reason takes precedence over speed text, and other events leave the
		// message empty.
		if(item.theftReason != null && item.theftReason.length() >0) {
			textMessage = context.getString(R.string.alert_theft_reason) + ":" + Utils.getString(context,  item.theftReason);
		}
		else if(item.eventType == MessagesFragment.EVENT_TYPE_SPEED) {
			// Negative speedAlert values leave the message empty.
			if(item.speedAlert >= 0) {
				String unitString = ""; 
				// The speed is multiplied by 1.61 and labelled Km/h only when the distance
				// preference equals Km. Otherwise the factor stays 1 and the unit is mph. For a
				// speedAlert of 100 with Km, the text ends in 161 Km/h.
				double velocityconv = 1.61;
				String distanceUnits = Prefs.getAppPrefs().getDistanceUnits();
				if (!distanceUnits.equals("Km")) {
					velocityconv = 1;
				}
				if (velocityconv != 1)
					unitString = "Km/h";
				else
					unitString = "mph";
				textMessage = fragment.getString(R.string.speed_msg_incipit) + " ";
				String speedString =  String.valueOf((int) Math.round(item.speedAlert * velocityconv));

				textMessage += speedString;	 
				textMessage += " " + unitString;	 

			}
		}
		message.setText(textMessage);

		if (map != null) {
			// The tag is set even when the map is hidden, so the tag always matches the row's
			// current item.
			map.setTag(mList.get(position));
			if (item.showMap) {
				map.setVisibility(View.VISIBLE);
				// Builds a static map request centred on the item's position at zoom 16, with a
				// red marker at the same point, and the shared ImageLoader loads it into the view.
				String mapUrl = "https://maps.googleapis.com/maps/api/staticmap?center=";
				mapUrl += item.position.latitude+ ",";
				mapUrl += item.position.longitude;
				mapUrl += "&zoom=16";
				mapUrl += "&markers=color:red|";
				mapUrl += item.position.latitude+",";
				mapUrl += item.position.longitude;
				mapUrl += "&size=640x320";
				mapUrl += "&key="+Utils.getString(fragment.getActivity(), "staticMapApiKey");

				ImageLoader.getInstance().displayImage(mapUrl, map);

			}
			else {
				// GONE removes the map's space from the row rather than leaving a blank area.
				map.setVisibility(View.GONE);
			}
		}

		// Mark arrow
		TextDrawable arrow = new TextDrawable(type.getContext());

		arrow.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig()
				.getPrimaryTextColor());

		arrow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		if (font != null) {
			arrow.setTypeface(font);
		} else {
			Logger.debug("icons font is null!");
		}
		// The read indicator is styled like the type icon, but its view is then hidden, so it
		// never appears in this list.
		arrow.setText("1");
		read.setImageDrawable(arrow);
		read.setVisibility(View.GONE);

		return view;
	}

}
