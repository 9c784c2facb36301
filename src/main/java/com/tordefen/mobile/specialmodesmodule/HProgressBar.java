/*
 * Draws a horizontal progress bar as two stacked child views: a full-size background and a bar in
 * the app's primary color whose width comes from a percentage. Every constructor calls initViews,
 * so both children exist before any setProgress call.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;

public class HProgressBar extends RelativeLayout {

    private Context ctx;
    private TextView bar;

    /**
     * Field initializers run after the superclass constructor returns but before the constructor
     * body, so appLib is already set when initViews reads the primary color.
     */
    private CobraAppLib appLib = CobraAppLib_.getInstance_(null);
    
    public HProgressBar(Context context) {
        super(context);
        this.ctx=context;
        initViews();
    }

    public HProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx=context;
        initViews();
    }

    public HProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.ctx=context;
        initViews();
    }
    
    public void initViews(){
        Log.d("HProgressBar", "initView");
        
        TextView mainBackground=new TextView(ctx);
        mainBackground.setBackgroundColor(getResources().getColor(R.color.special_modes_bg_progressbar));
        mainBackground.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mainBackground);

        // Added after the background so it draws on top of it. It starts with width zero, which
        // shows empty progress until setProgress runs.
        bar=new TextView(ctx);
        ViewGroup.LayoutParams lp2=new ViewGroup.LayoutParams(0,
                                          android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        bar.setLayoutParams(lp2);
        bar.setBackgroundColor(appLib.getAppConfig().getPrimaryColor());
        addView(bar);
    }
    
    /**
     * Set the percentage of the progressbar
     */
    public void setProgress(double perc){
        ViewGroup.LayoutParams lp=bar.getLayoutParams();
        // Scales the current view width and truncates: a 300 px view at 33.3 gives 99 px. Exactly
        // 100 takes the full width with no rounding. Before layout getWidth is 0, so the bar stays
        // empty.
        if(perc==100)
            lp.width=getWidth();
        else
            lp.width=(int)((double)getWidth()/100.0*perc);
        bar.setLayoutParams(lp);
    }
    

}
