/*
 * Reports the outcome of an ad load to the view's listener, and does nothing when no listener is
 * set.
 */
package com.ixtavia.android.ads;

import android.util.Log;

class AdReceiveNotifier
implements Runnable {
    private AdData ad;
    final AdView adView;

    public AdReceiveNotifier(AdView view, AdData adData) {
        this.adView = view;
        this.ad = adData;
    }

    @Override
    public void run() {
        if (this.adView.adListener != null) {
            if (this.ad != null) {
                // Success needs a non-null ad whose type is not None. Both early returns keep it
                // to one callback, so a throwing onReceiveAd is logged and never falls through to
                // onFailedToReceiveAd.
                if (this.ad.getAdType() != AdType.None) {
                    try {
                        this.adView.adListener.onReceiveAd(this.adView);
                        return;
                    }
                    catch (Exception e) {
                        Log.w("TinmooSDK", "Unhandled exception raised in your AdListener.onReceiveAd.", e);
                        return;
                    }
                }
            }
            try {
                this.adView.adListener.onFailedToReceiveAd(this.adView);
            }
            catch (Exception e) {
                Log.w("TinmooSDK", "Unhandled exception raised in your AdListener.onFailedToReceiveAd.", e);
            }
        }
    }
}
