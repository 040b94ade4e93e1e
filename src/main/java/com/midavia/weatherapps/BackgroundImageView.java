/*
 * Image view that scales its drawable to fill the view's width and pins the drawable's bottom to
 * the view's bottom. It does this by recomputing the image matrix every time the frame is set, and
 * each constructor switches to matrix scaling so that the matrix is applied.
 */
package com.midavia.weatherapps;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BackgroundImageView extends ImageView {
	public BackgroundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	public BackgroundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public BackgroundImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// A drawable must be set before layout, because its intrinsic size is read here. Example:
		// a 1080-wide view with a 540x400 drawable gives scale 2 and horizontal shift 0, and the
		// vertical shift is the view height minus 800, so any excess height is cut off at the top.
		float width = (r - l);
		float dWidth = getDrawable().getIntrinsicWidth();
		float dHeight = getDrawable().getIntrinsicHeight();

		float scale = width / dWidth;

		Matrix m = getImageMatrix();
		m.setScale(scale, scale, 0, 0);
		m.postTranslate((width - (dWidth * scale)) / 2, (b - t) - (dHeight * scale));
		setImageMatrix(m);

		return super.setFrame(l, t, r, b);
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		if (getAlpha() == 0)
			setAlpha(1);
	}
}
