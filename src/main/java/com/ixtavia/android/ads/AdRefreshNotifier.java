/*
 * Reports the outcome of a refresh to the view's listener, and does nothing when no listener is
 * set.
 */
package com.ixtavia.android.ads;

import android.util.Log;

class AdRefreshNotifier
implements Runnable {
    private int resultCode;
    final AdView adView;

    public AdRefreshNotifier(AdView view, int resultCode) {
        this.adView = view;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        if (this.adView.adListener != null) {
            // Success needs both a current ad and result code 0. A non-zero code reports failure
            // even while an older ad is still shown, and the return keeps a throwing success
            // callback from also firing the failure callback.
            if (this.adView.hasAd() && this.resultCode == 0) {
                try {
                    this.adView.adListener.onReceiveRefreshedAd(this.adView);
                }
                catch (Exception e) {
                    Log.w("TinmooSDK", "Unhandled exception raised in your AdListener.onReceiveRefreshAd.", e);
                }
                return;
            }
            try {
                this.adView.adListener.onFailedToReceiveRefreshedAd(this.adView);
            }
            catch (Exception e) {
                Log.w("TinmooSDK", "Unhandled exception raised in your AdListener.onFailedToReceiveRefreshAd.", e);
            }
        }
    }
}
