/*
 * Links the two halves of AdView's flip: when the out-turning animation ends, it posts an
 * AdFlipInTask for the incoming banner onto the view's handler instead of running it inside the
 * animation callback.
 */
package com.ixtavia.android.ads;

import android.view.animation.Animation;

/**
 * At the end of the flip-out half, the flip-in half runs for the next banner.
 */
class AdFlipOutListener
implements Animation.AnimationListener {
    final AdView adView;
    final AdBanner nextAd;

    AdFlipOutListener(AdView view, AdBanner nextAd) {
        this.adView = view;
        this.nextAd = nextAd;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        this.adView.handler.post(new AdFlipInTask(this.adView, this.nextAd));
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
