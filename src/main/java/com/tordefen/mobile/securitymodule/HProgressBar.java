/*
 * Horizontal progress bar built from two TextViews stacked in a RelativeLayout: a full-size
 * background strip and a foreground bar whose width setProgress recomputes from a percentage.
 * Every constructor runs initViews, so both children exist before setProgress can touch the bar.
 */
package com.tordefen.mobile.securitymodule;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;

public class HProgressBar extends RelativeLayout{

    private Context ctx;
    /**
     * Shared app library instance whose config supplies the foreground bar's primary color in
     * initViews.
     */
    private CobraAppLib appLib=CobraAppLib_.getInstance_(null);

    private TextView bar;
    public HProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx=context;
        initViews();
    }

    public HProgressBar(Context context) {
        super(context);
        ctx=context;
        initViews();
    }

    public HProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx=context;
        initViews();
    }

    public void initViews(){
        Log.d("HProgressBar","initView");
        TextView barContainer=new TextView(ctx);
        barContainer.setBackgroundColor(getResources().getColor(R.color.security_bg_progressbar));
        barContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(barContainer);

        bar=new TextView(ctx);
        // Starts at zero width, so the bar shows no progress until setProgress is called.
        ViewGroup.LayoutParams barparams=new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        bar.setLayoutParams(barparams);
        bar.setBackgroundColor(appLib.getAppConfig().getPrimaryColor());
        addView(bar);
    }

    /**
     * The value is a percentage of the current width and is not clamped. For example, width 400
     * and value 25 give 400/100.0*25 = 100 pixels. Before layout, getWidth() is 0, so the bar
     * stays empty.
     */
    public void setProgress(double value){
        ViewGroup.LayoutParams params=bar.getLayoutParams();
        // Exactly 100 takes the full width directly instead of going through the truncating cast.
        if(value==100)
            params.width=getWidth();
        else
            params.width= (int) ((getWidth()/100.0) *value);
        bar.setLayoutParams(params);
    }

}
