package c.a.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), under the obfuscated name the app uses. It
 * keeps the kits the app starts.
 */
public class d {
	public static final List<Object> kits = new ArrayList<Object>();

	/** Fabric.with(context, kits) */
	public static synchronized void a(Context context, Object... started) {
		kits.addAll(Arrays.asList(started));
	}
}
