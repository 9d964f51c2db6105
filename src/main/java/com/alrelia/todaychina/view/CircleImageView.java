/*
 * Draws the ImageView's picture clipped to a circle centred in the padded content area, with an
 * optional filled disc behind it and an optional ring on top. The styled attributes are read once
 * in the constructor. onDraw then paints in a fixed order: the fill, then the clipped image from
 * super.onDraw, then the border stroke.
 */
package com.alrelia.todaychina.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alrelia.todaychina.R;

/**
 * 圆形头像：图片裁成圆形显示，可带边框(civ_border_width, civ_border_color)和底色(civ_fill_color)；
 * civ_border_overlay 为 true 时边框压在图片上。
 */
public class CircleImageView extends ImageView {

	private int borderWidth = 0;
	private int borderColor = Color.BLACK;
	private boolean borderOverlay = false;
	private int fillColor = Color.TRANSPARENT;

	private final Path clipPath = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Both shorter constructors end here, so any attribute missing from XML falls back to no
	 * border, black, no overlay and a transparent fill. The TypedArray is recycled as soon as the
	 * values are copied out.
	 */
	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CircleImageView, defStyle, 0);
		borderWidth = a.getDimensionPixelSize(
				R.styleable.CircleImageView_civ_border_width, 0);
		borderColor = a.getColor(R.styleable.CircleImageView_civ_border_color,
				Color.BLACK);
		borderOverlay = a.getBoolean(
				R.styleable.CircleImageView_civ_border_overlay, false);
		fillColor = a.getColor(R.styleable.CircleImageView_civ_fill_color,
				Color.TRANSPARENT);
		a.recycle();

		borderPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		// The circle fits the shorter side: a 100x60 content area gives a radius of 30 around its
		// centre.
		float radius = Math.min(width, height) / 2f;
		// 图片圆的半径：边框不压图时让出边框宽度
		float imageRadius = borderOverlay ? radius : radius - borderWidth;

		if (fillColor != Color.TRANSPARENT) {
			fillPaint.setColor(fillColor);
			canvas.drawCircle(cx, cy, imageRadius, fillPaint);
		}

		// The path is reused on every frame, so it is reset first. save/restoreToCount limits the
		// clip to the image, so the border drawn next is not cut off.
		clipPath.reset();
		clipPath.addCircle(cx, cy, imageRadius, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);

		if (borderWidth > 0) {
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(borderWidth);
			// A stroke straddles its path, so drawing at radius minus half the width keeps the
			// ring inside the outer circle. For example, width 4 on radius 30 strokes at 28 and
			// covers 26 to 30.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
