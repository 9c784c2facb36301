/*
 * Home-screen card showing the current contract's geofence: either a static map image with the
 * fence drawn as a filled circle, plus its name and alert type, or a not-set state with a status
 * date. getView inflates and caches the layout once, then calls updateWidgetView, which resets the
 * texts and starts LoadGeoFence. That task shows the progress bar, reads the user's current
 * contract off the main thread, stores it in the contract field, and onPostExecute switches to the
 * empty or the populated layout. The view fields are filled only in getView, so getView must run
 * before anything else touches them.
 */
package com.tordefen.mobile.geofencemodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class GeoFenceWidget implements UIWidget {
    private ImageView imgView;
    private ProgressBar progressBar;
    private TextView txtInfo;
    private TextView txtType;
    private View view;
    private View date_sep;
    private View text_sep;
    private TextView tvNotSet;

    /**
     * Hides every content view while loading; onPostExecute later decides which of them to show.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        txtInfo.setVisibility(View.GONE);
        txtType.setVisibility(View.GONE);
        imgView.setVisibility(View.GONE);
        date_sep.setVisibility(View.GONE);
        text_sep.setVisibility(View.GONE);
        date.setVisibility(View.GONE);
        tvNotSet.setVisibility(View.GONE);
    }

    /**
     * Shows every view again; onPostExecute then hides the views its branch does not use.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        txtInfo.setVisibility(View.VISIBLE);
        txtType.setVisibility(View.VISIBLE);
        imgView.setVisibility(View.VISIBLE);
        date_sep.setVisibility(View.VISIBLE);
        text_sep.setVisibility(View.VISIBLE);
        date.setVisibility(View.VISIBLE);
        tvNotSet.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateWidgetView(Context context) {
        // Until getView has run, view is null and the call does nothing, so the text fields below
        // are never touched before they are found.
        if (view == null || context == null)
            return;

        // Resets to the bold not-set text and clears the type, so no stale geofence shows while
        // loading.
        txtInfo.setText(R.string.gf_no_set);
        txtInfo.setPadding(0, 0, 0, 0);
        txtInfo.setTypeface(Typeface.DEFAULT_BOLD);
        txtType.setText("");

        // An AsyncTask can run only once, so every refresh needs a new instance.
        new LoadGeoFence().execute();
    }

    @Override
    public String getTitle() {
        return CobraAppLib_.context.getString(R.string.geofence_title_activity_geofence);
    }

    private TextView date;

    @Override
    public View getView(Context context, int wSpecs, int hSpecs) {
        // ImageLoader is configured on every getView call with memory and disk caching, which
        // later calls use for the map image.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(CobraAppLib_.context)
                .defaultDisplayImageOptions(options).build();

        ImageLoader.getInstance().init(config);

        // Inflation and lookups happen once; later calls reuse the same view and only refresh it.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.geofence_widget_layout, null);

            view.setBackgroundColor(Color.WHITE);

            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

            imgView = (ImageView) view.findViewById(R.id.geof_imgView);

            date = (TextView) view.findViewById(R.id.date);

            date_sep = view.findViewById(R.id.date_sep);
            text_sep = view.findViewById(R.id.text_sep);

            tvNotSet = (TextView) view.findViewById(R.id.gfWidgetNoSet);

            TextDrawable emptyDrawable = new TextDrawable(context);
            emptyDrawable.setText("s");
            emptyDrawable.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getPrimaryColor());
            emptyDrawable.setTypeface(CobraAppLib_.getInstance_(context).getAppIconsFont());
            // The glyph size comes from a dimen resource, read in dip.
            emptyDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.getFloatResource(context, R.dimen.widget_icon_size));

            imgView.setScaleType(ImageView.ScaleType.CENTER);
            imgView.setImageDrawable(emptyDrawable);

            txtInfo = (TextView) view.findViewById(R.id.txtInfo);
            txtInfo.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getDefaultTextColor());

            txtType = (TextView) view.findViewById(R.id.txtType);
            txtType.setTextColor(CobraAppLib_.getInstance_(context).getAppConfig().getDefaultTextColor());
        }

        updateWidgetView(context);

        return view;
    }

    protected class LoadGeoFence extends AsyncTask<Void, Void, GeoFence> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected GeoFence doInBackground(Void... params) {
            // A missing user leaves the result null, which leads to the empty layout.
            User user = CobraAppLib_.getInstance_(CobraAppLib_.context).getServerLib().getUser();
            if (user == null)
                return null;

            // The contract is chosen by the saved contract index. It is stored before the null
            // check, so a null contract also clears the previous one and onPostExecute skips the
            // date.
            Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            GeoFenceWidget.this.contract = contract;
            if (contract == null)
                return null;

            Logger.debug("current geofence:" + contract.currentGeoFence);

            return contract.currentGeoFence;
        }

        @Override
        protected void onPostExecute(GeoFence geoFence) {
            // Runs on the main thread after doInBackground, so the contract written there is
            // visible here.
            hideProgress();

            TextDrawable dateDrawable = new TextDrawable(CobraAppLib_.context);
            dateDrawable.setText("y");
            AppConfiguration cfg = CobraAppLib_.getInstance_(CobraAppLib_.context).getAppConfig();
            dateDrawable.setTextColor(cfg.getPrimaryColor());
            dateDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

            Typeface iconsFont = CobraAppLib_.getInstance_(CobraAppLib_.context).getAppIconsFont();
            if (iconsFont != null) {
                dateDrawable.setTypeface(iconsFont);
            } else
                Logger.debug("icons font is null!");

            // With no contract, the date keeps its old text, and only the icon is set.
            if (contract != null)
                date.setText(Utils.formatDate(contract.geoFenceStatusDate));
            date.setCompoundDrawablesWithIntrinsicBounds(dateDrawable, null, null, null);

            // Not-set layout: icon with 8dp padding, date and its separator shown, texts hidden.
            if (geoFence == null) {
                TextDrawable emptyDrawable = new TextDrawable(CobraAppLib_.context);
                emptyDrawable.setText("s");
                emptyDrawable.setTextColor(CobraAppLib_.getInstance_(CobraAppLib_.context).getAppConfig().getPrimaryColor());
                emptyDrawable.setTypeface(iconsFont);
                emptyDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Utils.getFloatResource(CobraAppLib_.context, R.dimen.widget_icon_size));

                imgView.setImageDrawable(emptyDrawable);
                imgView.setScaleType(ImageView.ScaleType.CENTER);
                int padding = Utils.dpToPx(8, CobraAppLib_.context.getResources());
                imgView.setPadding(padding, padding, padding, padding);

                date.setVisibility(View.VISIBLE);
                date_sep.setVisibility(View.VISIBLE);
                text_sep.setVisibility(View.GONE);
                txtInfo.setVisibility(View.GONE);
                txtType.setVisibility(View.GONE);
                tvNotSet.setVisibility(View.VISIBLE);
                return;
            }

            // Radius in km: half the north-south extent of the fence
            double distanceBtwPoints = SphericalUtil.computeDistanceBetween(new LatLng(geoFence.nwLatitude, geoFence.nwLongitude), new LatLng(geoFence.seLatitude, geoFence.nwLongitude));
            // Example: corners 3000 m apart in latitude give rad = 3000 / 2000 = 1.5, the value
            // passed to gMapCircle.
            double rad = distanceBtwPoints / 2000;

            date.setVisibility(View.GONE);
            date_sep.setVisibility(View.GONE);
            text_sep.setVisibility(View.VISIBLE);
            tvNotSet.setVisibility(View.GONE);

            // Google Static Maps request centred on the fence centre at 640x420 pixels.
            String imgUri = "https://maps.googleapis.com/maps/api/staticmap?center=" + geoFence.centerLat + "," + geoFence.centerLng;
            imgUri += "&size=640x420";
            // The mask drops the alpha, then "33" is appended as the new alpha. For example,
            // 0xFF2196F3 becomes fillcolor 0x2196F333. The outline color has alpha 00, so it is
            // invisible. %7C is an encoded pipe, and enc: marks an encoded polyline.
            imgUri += "&path=fillcolor:" + String.format("0x%06X", 0xFFFFFF & cfg.getPrimaryColor()) + "33%7Ccolor:0xFFFFFF00%7Cenc:" + GeoFenceAdapter.gMapCircle(geoFence.centerLat, geoFence.centerLng, rad);
            // The API key is read from the manifest meta-data, using the date view's context.
            imgUri += "&key=" + Utils.getMetaData(date.getContext(), "com.google.android.geo.API_KEY");

            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgView.setPadding(0, 0, 0, 0);
            // Loads asynchronously into imgView, cropped to fill it, with no padding.
            ImageLoader.getInstance().displayImage(imgUri, imgView);

            txtInfo.setText(geoFence.name);
            txtInfo.setTypeface(Typeface.DEFAULT);

            txtInfo.setPadding(0, 0, Utils.dpToPx(8, CobraAppLib_.context.getResources()), 0);

            TextDrawable typeDrawable = new TextDrawable(CobraAppLib_.context);
            typeDrawable.setTextColor(cfg.getPrimaryColor());
            typeDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

            if (iconsFont != null) {
                typeDrawable.setTypeface(iconsFont);
            } else
                Logger.debug("icons font is null!");

            // Only "INPUT" and "OUTPUT" are matched; any other value, including null, is shown as
            // both directions.
            if ("INPUT".equals(geoFence.alertType)) {
                typeDrawable.setText("Z");
                txtType.setText(R.string.geofence_in);
            } else if ("OUTPUT".equals(geoFence.alertType)) {
                typeDrawable.setText("V");
                txtType.setText(R.string.geofence_out);
            } else {
                typeDrawable.setText("U");
                txtType.setText(R.string.geofence_both);
            }

            txtType.setCompoundDrawablesWithIntrinsicBounds(typeDrawable, null, null, null);
            // The gap between the icon and the text is 3 pixels, not dp.
            txtType.setCompoundDrawablePadding(3);

            txtType.setVisibility(View.VISIBLE);
            txtInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Written by doInBackground and read by onPostExecute of the same task.
     */
    private Contract contract;

    @Override
    public Point getPreferredSize() {
        return null;
    }
}
