/*
 * Handler callback that asks its AdView for a new ad unless it has been cancelled; the weak
 * reference lets a pending post outlive a discarded view without keeping it alive.
 */
package com.ixtavia.android.ads;

import java.lang.ref.WeakReference;

class RefreshTask
implements Runnable {
    private WeakReference<AdView> adViewRef;
    public boolean cancelled;

    public RefreshTask(AdView view) {
        this.adViewRef = new WeakReference<>(view);
    }

    @Override
    public void run() {
        try {
            AdView view = this.adViewRef.get();
            if (!this.cancelled && view != null) {
                view.requestAd(false);
            }
        }
        catch (Exception e) {
        }
    }
}
