package com.alrelia.todaychina.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 订阅地图上的取景框：以控件宽度为边长、在控件中垂直居中画一个正方形框，框内即要订阅的范围
 * (SubcribeActivity 按控件的宽高比算出的 spanY 正是这个正方形的高)。
 */
public class RectangleBounds extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float strokeWidth;

	public RectangleBounds(Context context) {
		this(context, null);
	}

	public RectangleBounds(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RectangleBounds(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Density converts the 2 dp line to pixels, for example 6 px on a density-3 screen.
		strokeWidth = 2 * context.getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(0xFFFFD817);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Insetting by half the stroke keeps the whole line inside the square. On a 720x1000 view
		// with a 6 px stroke, top is 140 and the rectangle runs from (3,143) to (717,857).
		float half = strokeWidth / 2;
		float top = (getHeight() - getWidth()) / 2f;
		canvas.drawRect(half, top + half, getWidth() - half, top + getWidth() - half, paint);
	}
}
