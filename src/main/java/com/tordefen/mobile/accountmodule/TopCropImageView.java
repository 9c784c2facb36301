/*
 * ImageView that places its drawable with its own matrix. The drawable is scaled, keeping its
 * aspect ratio, until it covers the padded area; it is left-aligned, and its vertical placement
 * moves with the drawable's scaled height. The matrix is recomputed whenever the frame is set and
 * after each layout.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {
    /**
     * Each constructor sets MATRIX scale type so the matrix from recomputeImgMatrix is the one
     * applied.
     */
    public TopCropImageView(Context context) {
        super(context);
        this.setScaleType(ScaleType.MATRIX);
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setScaleType(ScaleType.MATRIX);

    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setScaleType(ScaleType.MATRIX);


    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.setScaleType(ScaleType.MATRIX);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        recomputeImgMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Runs before super.setFrame, so getWidth and getHeight still give the previous size;
        // onLayout recomputes once the new bounds are set.
        recomputeImgMatrix();
        return super.setFrame(l, t, r, b);
    }

    private void recomputeImgMatrix() {
        // Without a drawable the matrix is left as it is.
        if (getDrawable() == null) return;
        final Matrix matrix = getImageMatrix();
        final float scale;
        final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        final int drawableWidth = getDrawable().getIntrinsicWidth();
        final int drawableHeight = getDrawable().getIntrinsicHeight();
        // Compares aspect ratios by cross-multiplying. A drawable relatively wider than the view
        // is scaled by height, otherwise by width, so the scaled image covers both dimensions.
        // Example: view 100x100, drawable 100x200 gives 10000 > 20000 false, so scale = 100/100 =
        // 1.
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scale = ((float) viewHeight) / ((float) drawableHeight);
        } else {
            scale = ((float) viewWidth) / ((float) drawableWidth);
        }
        matrix.setScale(scale, scale);
        float actualH = drawableHeight*scale;
        // With the same numbers, actualH = 200, verticalPadding = 100 and finalTransition = 33.3,
        // so y moves by -66.7 and drawable rows 66.7 to 166.7 show. When the scale comes from
        // height, verticalPadding is 0 and the image moves down by a sixth of the view height.
        float verticalPadding = actualH - viewHeight;
        float finalTransition = (actualH/6.0f);
        matrix.postTranslate(0, -(verticalPadding)+finalTransition);
        setImageMatrix(matrix);
    }
}
