/*
 * Lays out one ad inside AdView and keeps it changing: a text ad gets an icon with a text view to
 * its right, and any other ad gets one full-size image, both over a copy of the shared AdStyle
 * background. When the ad carries a list of texts or banners, the banner posts itself on its own
 * view queue while it is attached. Each run advances a turn counter, shows the next entry and
 * posts again after turnSeconds, and detaching drops the pending post. A tap opens AdWebView on
 * the ad's target URL, and onDisplayed reports an impression from a new thread.
 */
package com.ixtavia.android.ads;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 一个广告的视图：文字广告显示图标和文字，图片广告显示条幅。多段文字或多个条幅轮流显示。
 */
class AdBanner extends RelativeLayout implements Runnable, View.OnClickListener {
	private final AdData ad;
	/**
	 * Taken from AdView's text or image interval when the banner is built, so a later change of
	 * that interval does not reach an existing banner.
	 */
	private final int turnSeconds;
	private final int turns;
	/**
	 * Only grows, by one for each run, and is never reset; showTurn uses it modulo turns.
	 */
	private int turn;
	private TextView textView;
	private ImageView imageView;

	AdBanner(AdView adView, AdData ad) {
		super(adView.getContext());
		this.ad = ad;
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// newDrawable gives each banner a Drawable of its own built from the shared state, so each
		// banner's bounds and callback are its own and not shared with other banners.
		setBackgroundDrawable(AdStyle.background.getConstantState().newDrawable());
		if (ad.getAdType() == AdType.Text) {
			ImageView icon = new ImageView(getContext());
			// RIGHT_OF below refers to this id; without it the text would lie over the icon.
			icon.setId(1);
			icon.setImageBitmap(ad.getIcon());
			LayoutParams iconLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iconLp.addRule(CENTER_VERTICAL);
			addView(icon, iconLp);

			textView = new TextView(getContext());
			textView.setTextColor(AdStyle.textColor);
			LayoutParams textLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textLp.addRule(RIGHT_OF, 1);
			textLp.addRule(CENTER_VERTICAL);
			addView(textView, textLp);
			turnSeconds = adView.textRefreshInterval;
			// A missing list counts as 0 turns, which makes showTurn fall back to the single
			// getText.
			turns = ad.getTexts() == null ? 0 : ad.getTexts().length;
		} else {
			imageView = new ImageView(getContext());
			addView(imageView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			turnSeconds = adView.imageRefreshInterval;
			turns = ad.getBanners() == null ? 0 : ad.getBanners().length;
		}
		showTurn();
		setOnClickListener(this);
	}

	// Shows the text or banner of this turn: the list's, else the single one.
	private void showTurn() {
		if (textView != null) {
			// For example, with 3 texts and turn 4 this shows texts[1]; with turns 0 it shows
			// getText instead.
			textView.setText(turns > 0 ? ad.getTexts()[turn % turns] : ad.getText());
		} else {
			imageView.setImageDrawable(turns > 0 ? ad.getBanners()[turn % turns] : ad.getBanner());
		}
	}

	private void scheduleTurn() {
		// With 0 seconds, or fewer than two to show in turn, the first stays.
		if (turnSeconds > 0 && turns > 1) {
			// Each run posts the next one, so a single chain of posts exists per attachment; 5
			// seconds become 5000 ms, and the long keeps the product from overflowing.
			postDelayed(this, turnSeconds * 1000L);
		}
	}

	public void run() {
		turn++;
		showTurn();
		scheduleTurn();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		scheduleTurn();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Dropped before detaching so no turn runs on a view that is off screen; attaching again
		// restarts the chain at the current turn.
		removeCallbacks(this);
		super.onDetachedFromWindow();
	}

	/**
	 * 点击广告时在 AdWebView 中打开它的目标
	 */
	public void onClick(View v) {
		Intent intent = new Intent(getContext(), AdWebView.class);
		intent.putExtra("CLICK_URL", ad.getTargetUrl());
		getContext().startActivity(intent);
	}

	/**
	 * Reports the ad's bidId to the server as an impression, off the main thread.
	 */
	void onDisplayed() {
		final Context context = getContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					AdManager.get(context, "impression?bidId=" + ad.getBidId());
				} catch (Exception e) {
					Log.w("TinmooSDK", "Could not report the impression.", e);
				}
			}
		}).start();
	}
}
