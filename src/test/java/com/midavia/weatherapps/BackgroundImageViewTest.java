/*
 * Checks the image matrix BackgroundImageView sets after layout when its bitmap is narrower than
 * the view.
 */
package com.midavia.weatherapps;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundImageViewTest {
	@Test
	public void wallpaperFillsWidthAndKeepsItsBottom() {
		BackgroundImageView view = new BackgroundImageView(RuntimeEnvironment.getApplication());
		Bitmap image = Bitmap.createBitmap(540, 1200, Bitmap.Config.ARGB_8888);
		BitmapDrawable drawable = new BitmapDrawable(null, image);
		view.setImageDrawable(drawable);
		view.layout(0, 0, 1080, 1920);
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// The scale is 1080 / 540 = 2, which makes the 1200 px image 2400 px tall; translating by
		// 1920 − 2400 = −480 lines the image's bottom edge up with the view's.
		assertArrayEquals(new float[] {2f, 0f, 0f, 0f, 2f, -480f, 0f, 0f, 1f}, values, 0.001f);
	}
}
