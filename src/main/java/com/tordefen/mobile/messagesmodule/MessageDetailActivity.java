/*
 * Shows one message in detail. initViews reads a MessageData from the launching intent, themes the
 * toolbar, up button and type button from the app config, fills the date, speed and title texts,
 * and then asks the map fragment for its map. onMapReady runs later: it centres the camera on the
 * message position and adds a pin marker, or shows a toast when there is no position. messageData
 * is the state the two calls share, so it must be read before getMapAsync is called.
 */
package com.tordefen.mobile.messagesmodule;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_message_detail)
public class MessageDetailActivity extends CobraBaseActivity implements OnMapReadyCallback{

    /**
     * Extras key under which the caller must put a Serializable MessageData.
     */
    public static final String MESSAGE_KEY = "MESSAGE_KEY";
    /**
     * Camera zoom level used when centring on the message position.
     */
    public static final int DEFAULT_MAP_ZOOM = 15;

    @ViewById
    RelativeLayout footer_header;

    @ViewById
    Toolbar toolbar;

    @ViewById
    ImageView clock_icon;
    @ViewById
    ImageView speed_icon;

    @ViewById
    TextView title;
    @ViewById
    TextView date;
    @ViewById
    TextView speed;

    @ViewById
    FloatingActionButton button_type;

    @ViewById
    TextView duration_label;
    @ViewById
    TextView distance_label;

    /**
     * Null when the intent carried no extras. It is set once in initViews and read again by
     * onMapReady.
     */
    protected MessageData messageData;

    /**
     * Map handed over by onMapReady; null until that callback arrives.
     */
    protected GoogleMap map;
    protected Marker carMarker;

    @AfterViews
    public void initViews(){

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            messageData = (MessageData) extras.getSerializable(MESSAGE_KEY);
        }

        if(toolbar != null) {
            toolbar.setTitle("");

            // On portrait screens with API above 18, the toolbar grows to 84dp with 24dp of top
            // padding, which leaves 60dp below the padding for its content. Landscape keeps the
            // layout height.
            if (Build.VERSION.SDK_INT > 18 && !isLandscape()) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(toolbar.getLayoutParams());
                params.height = Utils.dpToPx(84, getResources());
                toolbar.setLayoutParams(params);

                toolbar.setPadding(0, Utils.dpToPx(24, getResources()), 0, 0);
            }

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            // Runs after setDisplayHomeAsUpEnabled has shown the up button. It finds that
            // ImageButton child and replaces its icon with a 32dp icons-font glyph tinted with the
            // primary text color.
            for (int i = 0; i < toolbar.getChildCount(); ++i) {
                View nextChild = toolbar.getChildAt(i);
                if (nextChild instanceof ImageButton) {

                    Typeface appIconsFont = appLib.getAppIconsFont();
                    TextDrawable d = new TextDrawable(this);
                    d.setText("D");
                    d.setTextColor(appConfig().getPrimaryTextColor());
                    d.setTypeface(appIconsFont);
                    d.setTextSize(TypedValue.COMPLEX_UNIT_DIP,32);

                    ImageButton im = (ImageButton) nextChild;
                    im.setImageDrawable(d);
                    im.getDrawable().setColorFilter(new PorterDuffColorFilter(appConfig().getPrimaryTextColor(), PorterDuff.Mode.MULTIPLY));
                }
            }

            footer_header.setBackgroundColor(appConfig().getPrimaryColor());
            title.setTextColor(appConfig().getPrimaryTextColor());


            // In tablet landscape, the toolbar and button are filled with the primary color and
            // the glyph is drawn in the primary text color. Every other case swaps the two colors.
            if(isTablet() && isLandscape()){
                toolbar.setBackgroundColor(appConfig().getPrimaryColor());
                button_type.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));

                Typeface appIconsFont = appLib.getAppIconsFont();
                TextDrawable d = new TextDrawable(this);
                // A speed event picks one glyph and every other type picks another. The same test
                // gates the speed text below.
                if(messageData.eventType == MessagesFragment.EVENT_TYPE_SPEED)
                    d.setText("i");
                else
                    d.setText("p");
                d.setTextColor(appConfig().getPrimaryTextColor());
                d.setTypeface(appIconsFont);
                d.setTextSize(TypedValue.COMPLEX_UNIT_DIP,32);
                button_type.setImageDrawable(d);

            }
            else{

                button_type.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));

                Typeface appIconsFont = appLib.getAppIconsFont();
                TextDrawable d = new TextDrawable(this);
                if(messageData.eventType == MessagesFragment.EVENT_TYPE_SPEED)
                    d.setText("i");
                else
                    d.setText("p");
                d.setTextColor(appConfig().getPrimaryColor());
                d.setTypeface(appIconsFont);
                d.setTextSize(TypedValue.COMPLEX_UNIT_DIP,32);
                button_type.setImageDrawable(d);
            }
        }

        // The clock and speed icons are 24dp glyphs in the primary color. If the icons font is
        // missing, the drawable keeps its default typeface and only a debug line is logged.
        TextDrawable d = new TextDrawable(clock_icon.getContext());
        d.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        Typeface icons_font = CobraAppLib_.getInstance_(null).getAppIconsFont();
        d.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);
        if(icons_font != null)
            d.setTypeface(icons_font);
        else
            Logger.debug("icons font is null!");
        d.setText("Q");
        clock_icon.setImageDrawable(d);

        TextDrawable d2 = new TextDrawable(clock_icon.getContext());
        d2.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        d2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);
        if(icons_font != null)
            d2.setTypeface(icons_font);
        else
            Logger.debug("icons font is null!");
        d2.setText("O");
        speed_icon.setImageDrawable(d2);

        date.setTextColor(getResources().getColor(R.color.date_color));
        date.setText(Utils.formatDateTime(messageData.eventDateTime,false));

        // Speed units follow the distance preference. With Km the value is scaled by 1.61, so
        // speedAlert 50 gives round(80.5) = 81 and shows as "81 Km/h". Any other setting keeps 50
        // and shows "50 mph".
        String units = "Km/h";
        double convert = 1.61;
        if(!Prefs.getAppPrefs().getDistanceUnits().equals("Km")){
            convert = 1;
            units = "mph";
        }

        // speed is shown only for speed alerts
        String speedText = "";
        if(messageData.eventType == MessagesFragment.EVENT_TYPE_SPEED)
            speedText = speedText + String.valueOf((int)Math.round(messageData.speedAlert * convert)) + " " + units;

        speed.setText(speedText);
        speed.setTextColor(getResources().getColor(R.color.date_color));

        duration_label.setTextColor(getResources().getColor(R.color.text_color));
        distance_label.setTextColor(getResources().getColor(R.color.text_color));

        title.setText(messageData.msg);

        // getMapAsync returns at once and delivers the map to onMapReady later, so the map cannot
        // be used inside initViews.
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);

        this.map = googleMap;

        UiSettings settings = googleMap.getUiSettings();
        // Enables all gestures so the user can pan and zoom away from the starting view.
        settings.setAllGesturesEnabled(true);

        // With no position there is nothing to centre on, so the map keeps its default camera and
        // a long toast says so.
        if(messageData != null && messageData.position != null) {

            // Copies the coordinate into the Maps LatLng type, which the camera and marker calls
            // take.
            LatLng coordinate = new LatLng(messageData.position.latitude, messageData.position.longitude);

            this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, DEFAULT_MAP_ZOOM));

            // Builds the marker icon by drawing a 64dp icons-font glyph in the primary color into
            // a bitmap.
            TextDrawable d = new TextDrawable(this);
            d.setText("n");
            d.setTextColor(appConfig().getPrimaryColor());
            d.setTextSize(TypedValue.COMPLEX_UNIT_DIP,64);
            d.setTypeface(appLib.getAppIconsFont());

            // Sizes are clamped to at least 1 because Bitmap.createBitmap rejects zero or negative
            // dimensions.
            int w = d.getIntrinsicWidth();
            w = w > 0 ? w : 1;
            int h = d.getIntrinsicHeight();
            h = h > 0 ? h : 1;

            // The bitmap is 20px taller than the glyph and the drawable is drawn from y = 20. For
            // a glyph 80px high, the bitmap is 100px tall and the glyph starts 20px down.
            Bitmap pin = Bitmap.createBitmap(w, h+ 20,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(pin);
            d.setBounds(0,20, canvas.getWidth(), canvas.getHeight() );
            d.draw(canvas);

            map.addMarker(new MarkerOptions().position(coordinate).icon(BitmapDescriptorFactory.fromBitmap(pin)));
        }
        else
            Toast.makeText(this, getResources().getString(R.string.messages_no_position),Toast.LENGTH_LONG).show();
    }
}
