/*
 * Callbacks an app gets: first ad received or failed, and later refreshes received or failed.
 */
package com.ixtavia.android.ads;

/**
 * 广告监听器，由应用实现
 */
public interface AdListener {
	void onReceiveAd(AdView adView);

	void onFailedToReceiveAd(AdView adView);

	void onReceiveRefreshedAd(AdView adView);

	void onFailedToReceiveRefreshedAd(AdView adView);
}
