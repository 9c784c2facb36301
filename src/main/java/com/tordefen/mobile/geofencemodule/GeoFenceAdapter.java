/*
 * Feeds the geofence list: each row shows a static map image with the fence drawn as a circle, the
 * fence name, an on/off switch marking the activity's current geofence, and an icon and label for
 * the alert type. Row views are inflated and given their listeners once, then rebound on every
 * getView; the listeners find their GeoFence through the position stored in the view tags. Tapping
 * a row opens GeoFenceDetailActivity_ with the fence as the "GEOFENCE" extra, and flipping the
 * switch passes the fence to the activity's activateGeoFence. setCurrentGeoFence changes the
 * highlighted fence and redraws the list.
 */
package com.tordefen.mobile.geofencemodule;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GeoFenceAdapter extends BaseAdapter {

    /**
     * True while getView sets the switch state itself, so the change listener ignores those
     * programmatic changes.
     */
    protected boolean checkedFromCode = false;
    protected GeoFenceActivity geofenceActivity;
    protected GeoFence currentGeoFence;
    /**
     * The list reference is kept as given, so the caller's later changes show after
     * notifyDataSetChanged.
     */
    protected ArrayList<GeoFence> geoFences;

    public GeoFenceAdapter(GeoFenceActivity geofenceActivity, GeoFence currentGeoFence, ArrayList<GeoFence> geoFences) {
        this.geofenceActivity = geofenceActivity;
        this.currentGeoFence = currentGeoFence;
        this.geoFences = geoFences;
    }

    /**
     * Every visible row rebinds, so the active state moves to the new fence; null leaves all rows
     * inactive.
     */
    public void setCurrentGeoFence(GeoFence currentGeoFence) {
        this.currentGeoFence = currentGeoFence;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return geoFences.size();
    }

    @Override
    public Object getItem(int position) {
        return geoFences.get(position);
    }

    @Override
    public long getItemId(int position) {
        return geoFences.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GeoFence item = (GeoFence) getItem(position);

        View v;
        // Only a new row is styled and given listeners; a recycled convertView keeps them, so the
        // listeners cannot hold a position and read it from the tags instead.
        if (convertView == null) {
            v = ((LayoutInflater) geofenceActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.geofence_item, null);
            SwitchCompat sw = ((SwitchCompat) v.findViewById(R.id.geofence_status_switch));
            sw.setShowText(false);

            // The thumb stays the same light gray in both states; the track is gray when off and
            // the app's primary color when on.
            int thumbOff = 0xFFF1F1F1;
            int thumbOn = 0xFFF1F1F1;
            int trackOff = 0xFFCCCCCC;
            int trackOn = geofenceActivity.appConfig().getPrimaryColor();
            ColorStateList thumbList = new ColorStateList(new int [][]{new int []{-android.R.attr.state_checked }, new int []{android.R.attr.state_checked }}, new int[]{thumbOff,thumbOn});
            ColorStateList trackList = new ColorStateList(new int [][]{new int []{-android.R.attr.state_checked }, new int []{android.R.attr.state_checked }}, new int[]{trackOff, trackOn});
            Drawable trackDrawable = DrawableCompat.wrap(sw.getTrackDrawable());
            DrawableCompat.setTintList(trackDrawable, trackList);
            sw.setTrackDrawable(trackDrawable);
            Drawable thumbDrawable = DrawableCompat.wrap(sw.getThumbDrawable());
            DrawableCompat.setTintList(thumbDrawable, thumbList);
            sw.setThumbDrawable(thumbDrawable);

            sw.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (checkedFromCode)
                        return;

                    // The tag is reset on each bind, so a recycled row reports the item it
                    // currently shows.
                    int position = (int)buttonView.getTag();
                    GeoFence gf = (GeoFence)getItem(position);

                    if (isChecked) {
                        geofenceActivity.activateGeoFence(gf);
                    } else {
                        geofenceActivity.activateGeoFence(gf);
                    }
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int)v.getTag();
                    GeoFence gf = (GeoFence)getItem(position);
                    Intent i = new Intent(geofenceActivity, GeoFenceDetailActivity_.class);
                    i.putExtra("GEOFENCE", gf);
                    geofenceActivity.startActivity(i);
                }
            });
        } else {
            v = convertView;
        }

        ImageView mapImage = ((ImageView) v.findViewById(R.id.map_image));
        ImageView geofence_type_icon = ((ImageView) v.findViewById(R.id.geofence_type_icon));
        SwitchCompat geofence_status_switch = ((SwitchCompat)v.findViewById(R.id.geofence_status_switch));
        geofence_status_switch.setTag(position);
        TextView name = ((TextView) v.findViewById(R.id.name));
        TextView geofence_type_name = ((TextView) v.findViewById(R.id.geofence_type_name));
        TextView geofence_status_name = ((TextView) v.findViewById(R.id.geofence_status_name));

        // No center given: use the middle of the bounding box
        if (item.centerLat == 0 && item.centerLng == 0) {
            // The midpoint is written back into the item, so later binds skip this; e.g.
            // nwLatitude 10 and seLatitude 8 give centerLat 9. A fence centered exactly at 0,0 is
            // treated the same way.
            item.centerLat = (item.nwLatitude + item.seLatitude) / 2;
            item.centerLng = (item.nwLongitude + item.seLongitude) / 2;
        }
        Logger.debug("Geofence "+ item.name +" lat->" + item.centerLat + ", lon->" + item.centerLng + ", " + item.getCenterPosition());

        // Both points share nwLongitude, so d is the north-south extent of the box in meters,
        // halved and turned into kilometers: a 4000 m extent gives a 2.0 km radius.
        LatLng t = new LatLng(item.nwLatitude, item.nwLongitude);
        LatLng l = new LatLng(item.seLatitude, item.nwLongitude);
        double d = SphericalUtil.computeDistanceBetween(t, l)/2000.0;
        Logger.debug("radius computed:"+d);

        String mapReqUrl = "https://maps.googleapis.com/maps/api/staticmap?center="+item.centerLat+","+item.centerLng;
        mapReqUrl +="&size=640x420";

        String GOOGLE_MAP_POLYLINE_FILLCOLOR="0x";
        // Only the RGB part of the primary color is kept as six hex digits, and "33" is appended
        // as alpha below; e.g. 0xFF2196F3 gives fillcolor 0x2196F333.
        int FillColor = geofenceActivity.appConfig().getPrimaryColor() & 0xFFFFFF;
        GOOGLE_MAP_POLYLINE_FILLCOLOR+=String.format("%06X",FillColor);
        String GOOGLE_MAP_POLYLINE_STROKECOLOR="0xFFFFFF00";

        mapReqUrl +="&path=fillcolor:"+GOOGLE_MAP_POLYLINE_FILLCOLOR+"33";
        // %7C is the URL-encoded "|" separating the path's style fields and its encoded points.
        mapReqUrl +="%7C";
        mapReqUrl +="color:"+GOOGLE_MAP_POLYLINE_STROKECOLOR;
        mapReqUrl +="%7C";
        mapReqUrl +="enc:";
        mapReqUrl += gMapCircle(item.centerLat, item.centerLng, d);
        // The key comes from the manifest meta-data; the debug log below cuts the URL at "&key="
        // so the key stays out of the log.
        mapReqUrl +="&key="+com.tordefen.mobile.appframework.Utils.getMetaData(v.getContext(), "com.google.android.geo.API_KEY");
        Logger.debug("req url: "+mapReqUrl.substring(0, mapReqUrl.indexOf("&key=")));

        ImageLoader.getInstance().displayImage(mapReqUrl, mapImage);

        String itemname = item.name;
        // Carriage returns and newlines are removed so the name shows on one line.
        itemname=itemname.replace("\n","");
        itemname=itemname.replace("\r","");
        name.setText(itemname);

        // The guard covers both setChecked calls so rebinding a row never reaches
        // activateGeoFence; the current fence is matched by id, not by object identity.
        checkedFromCode = true;
        if (currentGeoFence != null && item.id == currentGeoFence.id) {
            geofence_status_switch.setChecked(true);
            geofence_status_name.setText(geofenceActivity.getString(R.string.geofence_active));
            geofence_status_name.setTextColor(geofenceActivity.appConfig().getPrimaryColor());
        } else {
            geofence_status_switch.setChecked(false);
            geofence_status_name.setText(geofenceActivity.getString(R.string.geofence_inactive));
            geofence_status_name.setTextColor(geofenceActivity.appConfig().getAccentColorBase());
        }
        checkedFromCode = false;

        Typeface mCustomFont = CobraAppLib_.getInstance_(geofenceActivity).getAppIconsFont();
        TextDrawable textDrawable = new TextDrawable(geofenceActivity);
        textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        textDrawable.setTextColor(CobraAppLib_.getInstance_(geofenceActivity).getAppConfig().getPrimaryColor());
        textDrawable.setTypeface(mCustomFont);
        // Any alertType other than "OUTPUT" or "INPUT", null included, falls to the last case and
        // its "both" label; each single letter selects a glyph from the app's icon font.
        if ("OUTPUT".equals(item.alertType)) {
            textDrawable.setText("V");
            geofence_type_name.setText(geofenceActivity.getString(R.string.geofence_out));
        } else if ("INPUT".equals(item.alertType)) {
            textDrawable.setText("Z");
            geofence_type_name.setText(geofenceActivity.getString(R.string.geofence_in));
        } else {
            textDrawable.setText("U");
            geofence_type_name.setText(geofenceActivity.getString(R.string.geofence_both));
        }
        geofence_type_name.setTextColor(geofenceActivity.appConfig().getAccentColorBase());
        geofence_type_icon.setImageDrawable(textDrawable);

        // A new gray 5-pixel stroke border is built on every bind and set on the item container.
        ShapeDrawable d2 = new ShapeDrawable();
        Paint p2 = d2.getPaint();
        p2.setColor(0xFFE4E4E4);
        p2.setStyle(Paint.Style.STROKE);
        p2.setStrokeWidth(5.0f);
        v.findViewById(R.id.item_container).setBackgroundDrawable(d2);

        v.setTag(position);

        return v;
    }

    /**
     * Each point uses the spherical destination formula at bearing i from the center, then is
     * converted back to degrees, and PolyUtil encodes the list as a polyline string. Bearings run
     * 0, 8, ..., 360, giving 46 points whose last repeats the first; e.g. a 2 km radius gives an
     * angular distance of about 0.000314 radians.
     */
    public static String gMapCircle(double lat,double lng,double radius) {
        // Encoded path of points on a circle of the given radius (km), one every 8 degrees
        double earthsradius = 6371.0;

        // radius as an angular distance on the earth's surface
        double angularDistance = radius / earthsradius;

        ArrayList<LatLng> circlePoints = new ArrayList<>();
        for (int i=0; i<=360; i=i+8) {
            // one extra here makes sure we connect the path
            double brng = i*Math.PI/180;
            double lat2 = Math.asin(Math.sin(lat*Math.PI/180)*Math.cos(angularDistance)+Math.cos(lat*Math.PI/180)*Math.sin(angularDistance)*Math.cos(brng));
            double lon2 = (lng*Math.PI/180) + Math.atan2(Math.sin(brng)*Math.sin(angularDistance)*Math.cos(lat*Math.PI/180), Math.cos(angularDistance)-Math.sin(lat*Math.PI/180)*Math.sin(lat2));

            lat2 = lat2*180/Math.PI;
            lon2 = lon2*180/Math.PI;

            circlePoints.add(new LatLng(lat2,lon2));
        }
        return PolyUtil.encode(circlePoints);
    }
}
