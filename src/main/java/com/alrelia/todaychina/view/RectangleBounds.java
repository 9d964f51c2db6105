package com.alrelia.todaychina.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 订阅地图上的取景框：沿控件边缘画一个矩形框，框内即要订阅的范围(见 SubcribeActivity)。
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
		strokeWidth = 2 * context.getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(0xFFFFD817);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = strokeWidth / 2;
		canvas.drawRect(half, half, getWidth() - half, getHeight() - half, paint);
	}
}
