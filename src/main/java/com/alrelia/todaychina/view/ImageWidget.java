/*
 * A FrameLayout whose image child is fetched lazily. setMargin places it at an offset from the
 * chosen corner of its parent, and setVisible shows or hides it while recording the state in the
 * public visible field.
 */
package com.alrelia.todaychina.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alrelia.todaychina.R;

/**
 * 地图上的图片按钮，布局 widget_image 的根，图片为其中的 R.id.image。
 */
public class ImageWidget extends FrameLayout {

	/** 是否显示，setVisible 同时改变控件的可见性 */
	public boolean visible = true;

	private ImageView imageView;

	public ImageWidget(Context context) {
		super(context);
	}

	public ImageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageView getImageView() {
		// The lookup is cached once found, so this must run after the layout's children exist.
		// Before that, findViewById returns null and nothing is cached.
		if (imageView == null) {
			imageView = (ImageView) findViewById(R.id.image);
		}
		return imageView;
	}

	/**
	 * 在地图上的位置(像素)：x 不小于 0 时为距左边的距离，小于 0 时为距右边的距离 -x；
	 * y 同理，不小于 0 时距上边，小于 0 时距下边。
	 */
	public void setMargin(int x, int y) {
		// Fresh params replace any earlier ones, and each call picks one horizontal and one
		// vertical edge. For example, setMargin(-20, 30) gives RIGHT|TOP with rightMargin 20 and
		// topMargin 30.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int gravity;
		if (x >= 0) {
			gravity = Gravity.LEFT;
			params.leftMargin = x;
		} else {
			gravity = Gravity.RIGHT;
			params.rightMargin = -x;
		}
		if (y >= 0) {
			gravity |= Gravity.TOP;
			params.topMargin = y;
		} else {
			gravity |= Gravity.BOTTOM;
			params.bottomMargin = -y;
		}
		params.gravity = gravity;
		setLayoutParams(params);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		// INVISIBLE rather than GONE keeps the widget's space in the layout.
		setVisibility(visible ? VISIBLE : INVISIBLE);
	}
}
