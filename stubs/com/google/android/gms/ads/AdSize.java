package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdSize (the ad network can't be had here): a banner size in
 * density-independent pixels. SMART_BANNER is full width (-1) by automatic height (-2).
 */
public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return this == SMART_BANNER ? "smart_banner" : width + "x" + height + "_as";
	}
}
