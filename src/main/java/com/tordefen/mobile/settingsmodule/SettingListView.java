/*
 * ListView whose measured height never exceeds the settimg_listview_max_height dimension.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SettingListView extends ListView {
    public SettingListView(Context context) {
        super(context);
    }

    public SettingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is capped at the configured maximum list height
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) getResources().getDimension(R.dimen.settimg_listview_max_height), MeasureSpec.AT_MOST);
        // The incoming height spec is discarded, so the parent's own limit is ignored. AT_MOST
        // still lets a short list measure shorter than the cap.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
