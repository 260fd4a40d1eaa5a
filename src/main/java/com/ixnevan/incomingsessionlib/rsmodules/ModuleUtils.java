/*
 * Static helpers for module code: loading an app's icon as compressed PNG bytes with its size,
 * building a JSON object whose keys all map to null, and testing whether a screen host is
 * signaled.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ModuleUtils {
	public final static Bitmap.CompressFormat iconFormat = Bitmap.CompressFormat.PNG;

	public static final class IconImage {
		public final int width;
		public final int height;
		public final byte[] data;

		public IconImage(int width, int height, byte[] data) {
			this.width = width;
			this.height = height;
			this.data = data;
		}
	}

	/**
	 * A BitmapDrawable returns its own bitmap unchanged; any other drawable is drawn into a new
	 * ARGB bitmap that fills the whole canvas.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable, int native_width, int native_height)
	{
		if (drawable instanceof BitmapDrawable)
		{
			return ((BitmapDrawable) drawable).getBitmap();
		}

		final int i_width = drawable.getIntrinsicWidth();
		final int i_height = drawable.getIntrinsicHeight();

		// A missing intrinsic size falls back to the requested size; for example, a drawable
		// reporting -1 with native_width 48 gives a bitmap 48 pixels wide.
		final int width = i_width > 0 ? i_width : native_width;
		final int height = i_height > 0 ? i_height : native_height;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas( bitmap );
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw( canvas );
		return bitmap;
	}

	public static final IconImage getAppIcon(PackageManager packmanager, String packagename, int req_width, int req_height)
	{
		Drawable iconDrawable;
		try
		{
			iconDrawable = packmanager.getApplicationIcon(packagename);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// An unknown package returns null instead of throwing.
			return null;
		}

		Bitmap bm = drawableToBitmap(iconDrawable, req_width, req_height);

		// Scaling happens only when both requested sizes are positive and differ from the bitmap;
		// a 96x96 icon with a 48x48 request becomes 48x48, while a request of 0 keeps the icon's
		// own size.
		if(req_width > 0 && req_height > 0)
		{
			if(bm.getWidth() != req_width || bm.getHeight() != req_height)
				bm = Bitmap.createScaledBitmap(bm, req_width, req_height, true);
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 40 does not reduce image detail.
		bm.compress(ModuleUtils.iconFormat, 40, stream);
		// The reported width and height come from the final, possibly scaled, bitmap.
		return new IconImage(bm.getWidth(), bm.getHeight(), stream.toByteArray());
	}

	public static final JSONObject nullValuesJson(List<String> keys) throws JSONException {
		JSONObject res = new JSONObject();
		for (String key : keys) {
			// JSONObject.NULL keeps each key present; putting a plain null would remove the key
			// instead.
			res.put(key, JSONObject.NULL);
		}
		return res;
	}

	public static final boolean isScreenItemActive(com.ixnevan.incomingsessionlib.screen.ScreenHost screen) {
		// True only for a ScreenWaitable that is signaled; other hosts, and null, give false.
		return screen instanceof com.ixnevan.incomingsessionlib.screen.ScreenWaitable
				&& ((com.ixnevan.incomingsessionlib.screen.ScreenWaitable) screen).isSignaled();
	}
}
