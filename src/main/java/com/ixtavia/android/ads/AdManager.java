/*
 * Holds the static test flag and the one routine through which the library talks to its server.
 * get reads the server's base URL from the app's manifest meta-data, adds the test flag to the
 * request and returns the whole response body as bytes. loadImage decodes an image packed beside
 * these classes.
 */
package com.ixtavia.android.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 广告管理：测试模式、与广告服务器的通信和库自带的图片
 */
public class AdManager {
	/**
	 * The app's manifest names the ad server's URL, ending in '/', in a meta-data entry of this
	 * name.
	 */
	static final String SERVER_KEY = "com.ixtavia.android.ads.SERVER";

	private static boolean test;

	private AdManager() { }

	/**
	 * 设置测试模式
	 * 
	 * @param test
	 *            为 true 时所有请求都标为测试
	 */
	public static void setTest(boolean test) {
		AdManager.test = test;
	}

	/**
	 * Gets spec, resolved against the server's URL (an absolute URL stays as it is), with the test
	 * flag added.
	 */
	static byte[] get(Context context, String spec) throws IOException, PackageManager.NameNotFoundException {
		String server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString(SERVER_KEY);
		URL url = new URL(new URL(server), spec + (spec.contains("?") ? "&" : "?") + "test=" + (test ? 1 : 0));
		InputStream in = url.openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads 4 KiB at a time until read returns -1, holding the whole body in memory; the
			// finally closes the stream even when a read throws.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * The library's own images (l1.png, l2.png, l3.png, x.png), kept beside this class.
	 */
	static Bitmap loadImage(Context context, String name) {
		return BitmapFactory.decodeStream(AdManager.class.getResourceAsStream(name));
	}

	/**
	 * The height from which AdWebView slides down: the ad's, which AdView fixes at 48 px.
	 */
	static float getAdHeight(Context context) {
		return 48.0F;
	}
}
