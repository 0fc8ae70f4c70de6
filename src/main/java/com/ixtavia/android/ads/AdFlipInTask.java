/*
 * Runs the second half of a banner flip: it hides the banner currently shown, shows the next one
 * and rotates the container from 90 back to 0 degrees. The finished animation is handed to
 * AdFlipListener, which reads previousAd and nextAd from this task.
 */
package com.ixtavia.android.ads;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

final class AdFlipInTask
implements Runnable {
    AdBanner nextAd;
    AdBanner previousAd;
    final AdView adView;

    public AdFlipInTask(AdView view, AdBanner nextAd) {
        this.adView = view;
        this.nextAd = nextAd;
    }

    @Override
    public void run() {
        // Captured at run time, so the listener removes the banner that was on screen when the
        // flip-in began.
        this.previousAd = this.adView.currentAd;

        if (this.previousAd != null) {
            this.previousAd.setVisibility(View.GONE);
        }

        this.nextAd.setVisibility(View.VISIBLE);

        // Second half of the flip: 90 back to 0 degrees, decelerating to mirror the accelerating
        // flip-out.
        Animation animation = new FlipAnimation(90.0F, 0.0F,
                this.adView.getWidth() / 2.0F, this.adView.getHeight() / 2.0F, this.adView.flipDepthFactor * this.adView.getWidth(), false);

        animation.setDuration(this.adView.flipDurationMillis);
        animation.setFillAfter(true);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new AdFlipListener(this));

        this.adView.startAnimation(animation);
    }
}
