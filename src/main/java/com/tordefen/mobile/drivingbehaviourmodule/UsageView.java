/*
 * Draws a three-ring progress dial: three concentric filled discs and, for each non-null value, a
 * clockwise arc that starts at the top of its ring and sweeps that many degrees, with dots at both
 * ends and an optional bitmap centred on the end dot. Paints and sizes are set in initView from
 * the app's primary colour. The value setters and setValues store state and call invalidate, so
 * onDraw repaints from the current fields.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Utils;

public class UsageView extends View
{
	/**
	 * Sweep angles in degrees for the outer, middle and inner ring; null hides that ring's arc,
	 * dots and icon.
	 */
	private Float value1,value2,value3;
	private Paint pbg1 = new Paint();
	private Paint pbg2 = new Paint();
	private Paint pbg3 = new Paint();
	private Paint pLine = new Paint();
	private Paint pdot = new Paint();
	private float strokeW;
	private Bitmap icon1,icon2,icon3;
	private Rect clipBounds;
	private float dotRadius;
	/**
	 * Arc bounds reused on every draw so onDraw allocates none; onDraw's local radii r1..r3 shadow
	 * these, hence the this. prefix there.
	 */
	RectF r1 = new RectF(),r2 = new RectF(), r3 = new RectF();

	public UsageView(Context context)
	{
		super(context);
		initView(context);
	}

	public UsageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public UsageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context);
	}

	public Bitmap getIcon1()
	{
		return icon1;
	}

	/**
	 * Icon setters do not call invalidate, so a new icon appears only on the next redraw, for
	 * example after a value setter.
	 */
	public void setIcon1(Bitmap icon1)
	{
		this.icon1 = icon1;
	}

	public Bitmap getIcon2()
	{
		return icon2;
	}

	public void setIcon2(Bitmap icon2)
	{
		this.icon2 = icon2;
	}

	public Bitmap getIcon3()
	{
		return icon3;
	}

	public void setIcon3(Bitmap icon3)
	{
		this.icon3 = icon3;
	}

	public Float getValue1()
	{
		return value1;
	}

	public void setValue1(Float value1)
	{
		this.value1 = value1;
		invalidate();
	}

	public Float getValue2()
	{
		return value2;
	}

	public void setValue2(Float value2)
	{
		this.value2 = value2;
		invalidate();
	}

	public Float getValue3()
	{
		return value3;
	}

	public void setValue3(Float value3)
	{
		this.value3 = value3;
		invalidate();
	}

	protected void initView(Context context)
	{
		int primaryColor = CobraAppLib_.getInstance_(context).getAppConfig().getPrimaryColor();
		clipBounds = new Rect();
		
		pbg1.setAntiAlias(true);
		// ANDing the ARGB int keeps the primary colour's RGB and caps its alpha at 0x44 (0x55 for
		// the middle disc); with an opaque primary the outer disc is about 27% opaque and the
		// middle one about 33%.
		pbg1.setColor(primaryColor & 0x44ffffff);
		pbg1.setStyle(Style.FILL);

		pbg2.setAntiAlias(true);
		pbg2.setColor(primaryColor & 0x55ffffff);
		pbg2.setStyle(Style.FILL);

		pbg3.setAntiAlias(true);
		pbg3.setColor(Color.WHITE);
		pbg3.setStyle(Style.FILL);

		pLine.setAntiAlias(true);
		pLine.setColor(primaryColor);
		pLine.setStyle(Style.STROKE);
		// The stroke is twice strokeW (3dp gives 6dp), so strokeW also equals half the stroke;
		// onDraw relies on that to put end dots on the arc's centre line.
		strokeW = Utils.dpToPx(3, getContext().getResources());
		pLine.setStrokeWidth(strokeW*2);

		pdot.setAntiAlias(true);
		pdot.setColor(primaryColor);
		pdot.setStyle(Style.FILL);

		dotRadius = Utils.dpToPx(12, getContext().getResources());
	}

	/**
	 * v1 is a primitive float, so this always gives ring one a value; only rings two and three can
	 * be hidden here by passing null.
	 */
	public void setValues(float v1, Float v2, Float v3)
	{
		value1 = v1;
		value2 = v2;
		value3 = v3;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int margin = Utils.dpToPx(12, getContext().getResources());
		// Drawing area inset 12dp on every side; it is not applied to the canvas as a clip.
		clipBounds.set(margin, margin, getWidth() - margin, getHeight() - margin);
		float centerX = (clipBounds.left + clipBounds.width()/2f);
		float centerY = (clipBounds.top + clipBounds.height()/2f);
		// The outer radius comes from the width alone and each inner ring is 24dp smaller: for an
		// area 300px wide at density 3 (24dp = 72px) the radii are 150, 78 and 6.
		float r0 = (clipBounds.width()/2f);
		float rOffset = Utils.dpToPx(24, getContext().getResources());

		float r1 = r0;
		float r2 = r1 - rOffset;
		float r3 = r2 - rOffset;
		canvas.drawCircle(centerX, centerY, r1, pbg1);
		canvas.drawCircle(centerX, centerY, r2, pbg2);
		canvas.drawCircle(centerX, centerY, r3, pbg3); 

		// Half the stroke width; insetting each arc rectangle by it keeps the whole stroke inside
		// its disc instead of half outside the edge.
		float toSubstract = pLine.getStrokeWidth()/2f;

		if(value1 != null)
		{
			this.r1.set(clipBounds.left + toSubstract, clipBounds.top + toSubstract, clipBounds.right - toSubstract, clipBounds.bottom - toSubstract);
			// Start angle -90 is twelve o'clock and a positive sweep runs clockwise, so value1 =
			// 90 ends at three o'clock.
			canvas.drawArc(this.r1, -90, value1, false, pLine);
			canvas.drawCircle(centerX, centerY - r1, dotRadius, pdot); //starting point
			// Clockwise-from-top angle to point: x = cx + R·sin θ, y = cy − R·cos θ; θ = 90 gives
			// (cx + R, cy). R is r1 − strokeW, the radius of the arc's centre line.
			float xend = centerX + (r1-strokeW) * (float)Math.sin(Math.toRadians(value1)); //end point of arc
			float yend = centerY - (r1-strokeW) * (float)Math.cos(Math.toRadians(value1));
			canvas.drawCircle(xend, yend, dotRadius, pdot);
			if(icon1 != null)
				drawIcon(icon1,canvas,xend,yend);
		}

		if(value2 != null)
		{
			// Same steps as ring one with every edge moved in by one rOffset (two for ring three),
			// so each arc follows its own disc.
			this.r2.set(clipBounds.left + rOffset + toSubstract, clipBounds.top + rOffset + toSubstract, clipBounds.right - rOffset - toSubstract, clipBounds.bottom - rOffset - toSubstract);
			canvas.drawArc(this.r2, -90, value2, false, pLine);
			canvas.drawCircle(centerX, centerY - r2, dotRadius, pdot); //starting point
			float xend = centerX + (r2 - strokeW) * (float)Math.sin(Math.toRadians(value2));
			float yend = centerY - (r2 - strokeW) * (float)Math.cos(Math.toRadians(value2));
			canvas.drawCircle(xend, yend, dotRadius, pdot);
			if(icon2 != null)
				drawIcon(icon2,canvas,xend,yend);
		}
		if(value3 != null)
		{
			this.r3.set(clipBounds.left + rOffset + rOffset + toSubstract, clipBounds.top + rOffset + rOffset + toSubstract, clipBounds.right - rOffset - rOffset - toSubstract, clipBounds.bottom - rOffset - rOffset - toSubstract);
			canvas.drawArc(this.r3, -90, value3, false, pLine);
			canvas.drawCircle(centerX, centerY - r3, dotRadius, pdot); //starting point
			float xend = centerX + (r3 - strokeW) * (float)Math.sin(Math.toRadians(value3));
			float yend = centerY - (r3 - strokeW) * (float)Math.cos(Math.toRadians(value3));
			canvas.drawCircle(xend, yend, dotRadius, pdot);
			if(icon3 != null)
				drawIcon(icon3,canvas,xend,yend);
		}
	}

	private void drawIcon(Bitmap icon,Canvas canvas,float x,float y)
	{
		// Shifts by half the bitmap size (integer division) so the icon is centred on the end dot.
		canvas.drawBitmap(icon, x - icon.getWidth()/2, y - icon.getHeight()/2, null);
	}
}
