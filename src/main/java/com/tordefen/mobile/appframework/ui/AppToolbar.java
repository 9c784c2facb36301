/*
 * Custom toolbar view that inflates its own layout and styles its text with the library's fonts.
 * Once an activity calls configure, its inner Toolbar becomes that activity's action bar. init
 * runs from every constructor and only looks up child views and fonts. Colours, visibility, the
 * car icon and the back action depend on the activity's configuration and are set in configure, so
 * configure must be called before the toolbar is complete. The setters afterwards only change the
 * plate, last-update and title texts.
 */
package com.tordefen.mobile.appframework.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.R;
import com.tordefen.mobile.appframework.Utils;

public class AppToolbar extends FrameLayout {

    Toolbar toolbar;
    TextView tvPlate;
    TextView tvLastUpdate;
    Button bBack;
    TextView tvTitle;
    ViewGroup infoBar;
    View statusbarbg;
    CobraBaseActivity activity;

    public AppToolbar(Context context) {
        super(context);
        init();
    }

    public AppToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflating with this as the root attaches the layout's children directly to this FrameLayout,
     * so the findViewById calls below search that content. The back button gets the icon font
     * rather than the text font, so its label is drawn as an icon glyph.
     */
    void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.apptoolbar, this);

        toolbar = (Toolbar) findViewById(R.id.apptoolbar_toolbar);
        tvPlate = (TextView) findViewById(R.id.apptoolbar_plate);
        CobraAppLib_.getInstance_(getContext()).applyAppFontToTextView(tvPlate);
        tvLastUpdate = (TextView) findViewById(R.id.apptoolbar_lastupdate);
        CobraAppLib_.getInstance_(getContext()).applyAppFontToTextView(tvLastUpdate);
        bBack = (Button) findViewById(R.id.apptoolbar_back);
        bBack.setTypeface(CobraAppLib_.getInstance_(getContext()).getAppIconsFont());
        tvTitle = (TextView) findViewById(R.id.apptoolbar_title);
        CobraAppLib_.getInstance_(getContext()).applyAppFontToTextView(tvTitle);
        infoBar = (ViewGroup) findViewById(R.id.apptoolbar_infobar);
        statusbarbg = (View) findViewById(R.id.statusbarbg);

        // The text car icon gets the icon font here; configure chooses between it and the image
        // variant.
        final TextView carIcon = (TextView) findViewById(R.id.apptoolbar_caricon);
        final ImageView carIconImage= (ImageView) findViewById(R.id.apptoolbar_caricon_image);
        CobraAppLib_.getInstance_(getContext()).applyAppIconFontToTextView(carIcon);
    }

    public void configure(final CobraBaseActivity activity) {
        configure(activity, true);
    }

    /**
     * Keeps the activity so the back button can finish it. The action bar's own title and home
     * icon are turned off because this toolbar shows its title in tvTitle.
     */
    public void configure(final CobraBaseActivity activity, boolean showInfoBar) {
        this.activity = activity;

        toolbar.setBackgroundColor(activity.appConfig().getDefaultBgColor());
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
        activity.getSupportActionBar().setTitle(null);

        // GONE removes the info bar from layout entirely; when it is shown, it takes the primary
        // colour.
        if (showInfoBar == false) {
            infoBar.setVisibility(View.GONE);
        } else {
            infoBar.setBackgroundColor(activity.appConfig().getPrimaryColor());
        }

        tvPlate.setTextColor(activity.appConfig().getPrimaryTextColor());
        tvLastUpdate.setTextColor(activity.appConfig().getPrimaryTextColor());
        tvTitle.setTextColor(Color.BLACK);

        final TextView carIcon = (TextView) findViewById(R.id.apptoolbar_caricon);
        final ImageView carIconImage= (ImageView) findViewById(R.id.apptoolbar_caricon_image);

        // Custom icon path: the current contract's asset model is turned into a drawable name and
        // looked up in this package. getIdentifier returns 0 when no such drawable exists; the
        // image is then hidden and the text icon stays. This path needs getCurrentContract to
        // return a contract.
        boolean ccon = activity.appConfig().useCustomCarIcons;
        if (ccon) {
            String carname = Utils.getCarFileName(activity.getCurrentContract().asset.model);
            int id = getResources().getIdentifier(carname, "drawable", activity.getPackageName());

            if(id!=0){
                carIconImage.setImageResource(id);
                carIconImage.setVisibility(VISIBLE);
                carIcon.setVisibility(View.GONE);
            }else{
                carIconImage.setVisibility(GONE);
            }
        } else {
            carIconImage.setVisibility(GONE);
        }

        bBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        // The logo view may not exist in the layout, hence the null check.
        final ImageView logoImage = (ImageView) findViewById(R.id.apptoolbar_logo);
        if (logoImage != null) {
            logoImage.setImageBitmap(activity.appConfig().getAppLogoIcon());
        }

        // The status bar background is shown only from Lollipop on, matching the transparent
        // status bar that CobraBaseActivity sets from API 21.
        if (statusbarbg != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                statusbarbg.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * If you are using your own toolbar you can retrieve it from this object,
     * then customize it as you want.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setPlate(String s) {
        tvPlate.setText(s);
    }

    public void setLastUpdate(String s) {
        tvLastUpdate.setText(s);
    }

    public Button getBackButton() {
        return bBack;
    }

    public void setTitle(String s) {
        tvTitle.setText(s);
    }

}
