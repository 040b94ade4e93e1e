package com.midavia.weatherapps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Text over the wallpaper, with a shadow so it stays readable on any image. */
public class StyledTextView extends TextView {
	public StyledTextView(Context context) {
		this(context, null);
	}

	public StyledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setShadowLayer(2, 1, 1, 0x80000000);
	}
}
