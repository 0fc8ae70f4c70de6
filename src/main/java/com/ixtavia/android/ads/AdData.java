/*
 * Mutable holder for one received ad's type, bid id, images, texts and target URL; the accessors
 * store and return the given references unchanged, and any field stays null until it is set.
 */
package com.ixtavia.android.ads;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.Arrays;

class AdData {
	private AdType adType;
	/**
	 * Boxed Long, so null means no bid id has been set.
	 */
	private Long bidId;
	private Drawable banner;
	private Drawable[] banners;
	private Bitmap icon;
	private String targetUrl;
	private String text;
	private String[] texts;

	public AdType getAdType() {
		return adType;
	}

	public void setAdType(AdType adType) {
		this.adType = adType;
	}

	public Long getBidId() {
		return bidId;
	}

	public void setBidId(Long bidId) {
		this.bidId = bidId;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Drawable getBanner() {
		return banner;
	}

	public void setBanner(Drawable banner) {
		this.banner = banner;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public Bitmap getIcon() {
		return this.icon;
	}

	public void setTexts(String[] texts) {
		this.texts = texts;
	}

	public String[] getTexts() {
		return texts;
	}

	public void setBanners(Drawable[] banners) {
		this.banners = banners;
	}

	public Drawable[] getBanners() {
		return banners;
	}

	@Override
	public String toString() {
		// Arrays.toString prints "null" for an unset array, so a partly filled ad still formats
		// without error.
		return "Ad [banner=" + this.banner + ", banners="

		+ Arrays.toString(this.banners) + ", bidId=" + this.bidId + ", icon="
				+ this.icon + ", targetUrl=" + this.targetUrl + ", text="
				+ this.text + ", texts="

				+ Arrays.toString(this.texts) + ", type=" + this.adType + "]";
	}
}
