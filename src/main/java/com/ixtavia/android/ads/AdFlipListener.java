/*
 * Completes a flip-in once its animation ends by swapping the container's child and current ad.
 */
package com.ixtavia.android.ads;

import android.view.animation.Animation;

class AdFlipListener
implements Animation.AnimationListener {
    final AdFlipInTask flipInTask;

    AdFlipListener(AdFlipInTask adFlipInTask) {
        this.flipInTask = adFlipInTask;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        if (this.flipInTask.previousAd != null) {
            this.flipInTask.adView.removeView(this.flipInTask.previousAd);
        }
        // currentAd is updated before onDisplayed, so an exception from that callback, which is
        // swallowed, cannot leave the old banner recorded.
        this.flipInTask.adView.currentAd = this.flipInTask.nextAd;
        try {
            this.flipInTask.nextAd.onDisplayed();
        }
        catch (Exception e) {
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
