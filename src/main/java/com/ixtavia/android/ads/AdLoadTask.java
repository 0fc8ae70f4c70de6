/*
 * Runs the first step of loading an AdView. Off the main thread, it fetches and parses the
 * server's config and hands it to applyConfig, passing null when fetching or parsing failed. It
 * then posts to the view's handler the part that touches the view: it picks the server's or the
 * view's own colours and interval, marks the view ready and requests the first ad with a forced
 * impression.
 */
package com.ixtavia.android.ads;

import android.util.Log;

import org.json.JSONObject;

/**
 * Fetches the server's config, then on the view's handler applies it and asks for the first ad.
 */
final class AdLoadTask
implements Runnable {
    final AdView adView;

    AdLoadTask(AdView view) {
        this.adView = view;
    }

    @Override
    public void run() {
        JSONObject config = null;
        try {
            config = new JSONObject(new String(AdManager.get(this.adView.context, "config"), "UTF-8"));
        }
        catch (Exception e) {
            Log.w("TinmooSDK", "Could not load the ad config; the layout's values stay.", e);
        }
        this.adView.applyConfig(config);
        this.adView.handler.post(new Runnable() {
            public void run() {
                // The server's values win only when it sent override 1.
                AdView view = AdLoadTask.this.adView;
                boolean remote = view.serverOverride;
                view.setTextColor(remote ? view.remoteTextColor : view.textColor);
                view.setBackgroundColor(remote ? view.remoteBackgroundColor : view.backgroundColor);
                view.setRequestInterval(remote ? view.remoteRefreshInterval : view.refreshIntervalSeconds);
                view.ready = true;
                view.requestAd(true);
            }
        });
    }
}
