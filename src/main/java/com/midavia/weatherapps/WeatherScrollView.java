package com.midavia.weatherapps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/** A weather page's scroll view. It tells how far it is scrolled, and can be held still. */
public class WeatherScrollView extends ScrollView {
	private boolean scrollEnabled = true;

	public WeatherScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getScrollOffset() {
		return getScrollY();
	}

	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return scrollEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scrollEnabled && super.onTouchEvent(event);
	}
}
