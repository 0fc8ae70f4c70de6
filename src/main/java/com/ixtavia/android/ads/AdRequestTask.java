/*
 * Performs one ad request for AdView. On a worker thread it fetches the ad JSON, builds an AdData
 * and stores any icon and banner images in AdCache; any exception leaves the ad null. It then
 * posts a show step to the view's handler. show adds a new AdBanner, fading it in when the view
 * had no ad or flipping from the old one otherwise. It reports an impression when asked, tells the
 * listener through a posted notifier and restarts the refresh timer.
 */
package com.ixtavia.android.ads;

import android.graphics.drawable.Drawable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server for an ad, then on the view's handler shows it and reports the result.
 */
final class AdRequestTask
implements Runnable {
    final AdView adView;
    final boolean forceImpression;

    AdRequestTask(AdView view, boolean forceImpression) {
        this.adView = view;
        this.forceImpression = forceImpression;
    }

    @Override
    public void run() {
        AdData ad = null;
        try {
            ad = fetchAd();
        }
        catch (Exception e) {
            Log.w("TinmooSDK", "Could not get an ad.", e);
        }
        final AdData received = ad;
        this.adView.handler.post(new Runnable() {
            public void run() {
                show(received);
            }
        });
    }

    private AdData fetchAd() throws Exception {
        JSONObject json = new JSONObject(new String(AdManager.get(this.adView.context, "ad"), "UTF-8"));
        AdData ad = new AdData();
        // A missing type gives None, which show treats as no ad; an unknown name makes valueOf
        // throw, and run logs that as a failed request.
        ad.setAdType(AdType.valueOf(json.optString("type", "None")));
        // A missing bidId gives 0.
        ad.setBidId(json.optLong("bidId"));
        ad.setText(json.optString("text", null));
        ad.setTargetUrl(json.optString("targetUrl", null));
        JSONArray texts = json.optJSONArray("texts");
        if (texts != null) {
            String[] strings = new String[texts.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = texts.getString(i);
            }
            ad.setTexts(strings);
        }
        // isNull is true both for a missing key and for a JSON null, so either leaves the icon
        // unset.
        if (!json.isNull("icon")) {
            ad.setIcon(AdCache.loadBitmap(this.adView.context, cache(json.getString("icon"), CacheGroup.Icon), CacheGroup.Icon));
        }
        if (!json.isNull("banner")) {
            ad.setBanner(AdCache.loadDrawable(this.adView.context, cache(json.getString("banner"), CacheGroup.Banner), CacheGroup.Banner));
        }
        JSONArray banners = json.optJSONArray("banners");
        if (banners != null) {
            Drawable[] drawables = new Drawable[banners.length()];
            for (int i = 0; i < drawables.length; i++) {
                drawables[i] = AdCache.loadDrawable(this.adView.context, cache(banners.getString(i), CacheGroup.Banner), CacheGroup.Banner);
            }
            ad.setBanners(drawables);
        }
        return ad;
    }

    /**
     * The name under which url's image is cached in group; it is fetched only when not there yet.
     */
    private String cache(String url, CacheGroup group) throws Exception {
        // toHexString reads the hash as unsigned, so a negative hash gives eight hex digits and
        // never a minus sign.
        String name = Integer.toHexString(url.hashCode());
        // Presence is checked by trying to load the cached image; only a miss downloads it, which
        // is why a repeated icon URL is fetched once (see timedRefreshFlipsToNextAd).
        if (AdCache.loadDrawable(this.adView.context, name, group) == null) {
            AdCache.save(this.adView.context, name, group, AdManager.get(this.adView.context, url));
        }
        return name;
    }

    void show(AdData ad) {
        // Cleared first, so that the next request can start whatever happens below.
        this.adView.requestInFlight = false;
        // Taken before the new banner is added or shown, so it tells whether this was the view's
        // first ad.
        boolean first = !this.adView.hasAd();
        boolean received = ad != null && ad.getAdType() != AdType.None;
        if (received) {
            AdBanner banner = new AdBanner(this.adView, ad);
            this.adView.addView(banner);
            if (first) {
                this.adView.showAd(banner);
            } else {
                this.adView.flipOutAd(banner);
            }
            if (this.forceImpression) {
                banner.onDisplayed();
            }
        }
        // After the first request, AdReceiveNotifier gets the ad, which is null on failure; after
        // later requests, AdRefreshNotifier gets 0 when an ad came and 1 when none did. Posting
        // runs the listener after this step has returned.
        this.adView.handler.post(first ? new AdReceiveNotifier(this.adView, ad)
                : new AdRefreshNotifier(this.adView, received ? 0 : 1));
        // The timer goes on after each request, by AdView's own rules.
        this.adView.scheduleRefresh(true);
    }
}
