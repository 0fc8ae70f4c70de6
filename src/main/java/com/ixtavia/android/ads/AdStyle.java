/*
 * Keeps the look shared by all banners in static fields: the text colour and a background
 * drawable, which applyBackground rebuilds as a bitmap of the given rectangle's size filled with
 * one colour.
 */
package com.ixtavia.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 广告条幅样式，所有条幅共用
 */
class AdStyle {
	static int textColor = Color.WHITE;

	/**
	 * Set by applyBackground; each banner draws a copy of it.
	 */
	static Drawable background;

	private AdStyle() { }

	static void applyBackground(Rect rect, Context context, int color) {
		Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		background = new BitmapDrawable(context.getResources(), bitmap);
	}
}
