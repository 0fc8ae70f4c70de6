package com.ixtavia.android.ads;

import java.lang.ref.WeakReference;

class RefreshTask
implements Runnable {
    private WeakReference adViewRef;
    public boolean cancelled;
    final AdView adView;

    public RefreshTask(AdView view) {
        this.adView = view;
        this.adViewRef = new WeakReference<>(view);
    }

    @Override
    public void run() {
        try {
            AdView view = (AdView)this.adViewRef.get();
            // A cancelled task still fires from the handler but requests nothing; exceptions from
            // requestAd are swallowed.
            if (!this.cancelled && view != null) {
                this.adView.requestAd(false);
                return;
            }
        }
        catch (Exception e) {
            return;
        }
    }
}
