/*
 * Draws one CharSequence centred in its bounds with a single TextPaint. Each setter changes that
 * paint and calls invalidateSelf so the host redraws. The intrinsic size is measured from the text
 * with the same paint, so size and drawing always agree.
 */
package com.tordefen.mobile.appframework.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.annotation.NonNull;

/** A drawable of one line of text, used for the glyphs of the icon font. */
public class TextDrawable extends android.graphics.drawable.Drawable {

    private final Context context;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";

    public TextDrawable(Context context) {
        this.context = context;
        paint.setTextAlign(Paint.Align.CENTER);
        // The default size is 15 sp, converted to pixels for this display.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    }

    public void setText(CharSequence text) {
        // Null is stored as empty text, so measuring and drawing never see null.
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidateSelf();
    }

    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextSize(int unit, float size) {
        paint.setTextSize(TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics()));
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        // Empty text measures 0, and the floor of 1 keeps the size positive; the width is rounded
        // up so no glyph is clipped.
        return Math.max(1, (int) Math.ceil(paint.measureText(text, 0, text.length())));
    }

    @Override
    public int getIntrinsicHeight() {
        // Passing null returns the font's recommended line spacing in whole pixels.
        return Math.max(1, paint.getFontMetricsInt(null));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so this puts the glyphs' vertical middle on the centre line: with
        // ascent -20 and descent 5, the baseline falls 7.5 px below the centre.
        float y = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(text, 0, text.length(), bounds.exactCenterX(), y, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Glyph edges and the space around them are partly transparent, so the drawable reports
        // itself as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
