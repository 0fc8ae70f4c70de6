/*
 * Robolectric tests that drive a real AdView against a local AdServer reading a JSON-lines data
 * file. Each test points the manifest's server setting at that server, builds an activity holding
 * the view and runs the main looper. It runs the looper either until a condition holds, for work
 * done on background threads, or through a span of virtual time, for timers and animations. The
 * tests check listener calls, colours and intervals, refresh timing and refusals, the flip between
 * ads, cache use, AdWebView and whether a closed screen's view can be collected.
 */
package com.ixtavia.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    /** The sample data: config with override 1 and refresh 30, then a text ad and an image ad. */
    static final String SAMPLE = "stubs/ads.jsonl";

    /**
     * The listener appends each callback's name in order, and the tests compare the whole list.
     */
    final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    AdServer server;
    Activity activity;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // AdManager's test flag is static, so it is turned off after each test or it would carry
        // into the next.
        AdManager.setTest(false);
    }

    /** Starts the stand-in on a free port and points the app's manifest setting at it. */
    void serve(String data) throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back.
        server = new AdServer(0, Paths.get(data));
        Application app = RuntimeEnvironment.getApplication();
        // Changes the meta-data in which AdManager.get looks up the server's URL; this must happen
        // before the view starts loading.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(AdManager.SERVER_KEY, "http://127.0.0.1:" + server.port() + "/");
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, before failing; each round runs
        // everything due on the main looper, so results posted from background threads get
        // handled.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static void idleFor(int seconds) {
        // Moves the paused main looper's clock ahead, running the delayed posts due in that span,
        // such as the refresh timer, text turns and animations, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** An AdView in an activity over a stand-in serving data, once its first request has ended. */
    AdView start(String data, boolean fromLayout) throws Exception {
        serve(data);
        return startView(fromLayout);
    }

    AdView startView(boolean fromLayout) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With fromLayout the view comes from the ad_view layout, looked up by name, so its XML
        // attributes apply; otherwise it is built in code with none.
        AdView view = fromLayout ? (AdView) LayoutInflater.from(activity).inflate(
                activity.getResources().getIdentifier("ad_view", "layout", activity.getPackageName()), null)
                : new AdView(activity);
        view.setAdListener(new AdListener() {
            public void onReceiveAd(AdView adView) { heard.add("onReceiveAd"); }
            public void onFailedToReceiveAd(AdView adView) { heard.add("onFailedToReceiveAd"); }
            public void onReceiveRefreshedAd(AdView adView) { heard.add("onReceiveRefreshedAd"); }
            public void onFailedToReceiveRefreshedAd(AdView adView) { heard.add("onFailedToReceiveRefreshedAd"); }
        });
        activity.setContentView(view);
        // Attaching the view starts the load, so this returns once the config and the first
        // request have both ended.
        await(() -> view.ready && !view.requestInFlight);
        return view;
    }

    static String text(AdBanner banner) {
        // In a text banner the icon was added first, at index 0, so the TextView is at index 1.
        return ((TextView) banner.getChildAt(1)).getText().toString();
    }

    int count(String request) {
        synchronized (server.requests) {
            // A synchronized list must be locked by hand while it is streamed; this counts the
            // request lines that start with the given path, such as "/img/icon.png".
            return (int) server.requests.stream().filter(r -> r.startsWith(request)).count();
        }
    }

    static int color(View view) {
        // The background is a bitmap of a single colour made by AdStyle.applyBackground, so one
        // pixel gives its colour.
        return ((BitmapDrawable) view.getBackground()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void showsFirstAdAndTellsListener() throws Exception {
        AdView view = start(SAMPLE, false);
        // The first request forces an impression, here for bidId 101; waiting for it also lets its
        // thread finish before the checks.
        await(() -> server.requests.contains("/impression bidId=101&test=0"));

        assertEquals(List.of("onReceiveAd"), heard);
        AdBanner banner = view.currentAd;
        assertSame(banner, view.getChildAt(0));
        // The first ad comes in with a fade rather than a flip.
        assertTrue(view.getAnimation() instanceof AlphaAnimation);
        assertEquals("Fresh coffee nearby", text(banner));
        assertEquals(40, ((ImageView) banner.getChildAt(0)).getDrawable().getIntrinsicHeight());
        // The server's colours, with override 1.
        assertEquals(0xFFFFEB3B, ((TextView) banner.getChildAt(1)).getCurrentTextColor());
        assertEquals(0xFF1A237E, color(banner));
        // The image request carries the test flag too, since every request goes through
        // AdManager.get.
        assertTrue(server.requests.containsAll(List.of("/config test=0", "/ad test=0", "/img/icon.png test=0")));
        // The server's textRefresh of 5 s turns the ad's texts.
        idleFor(5);
        assertEquals("Open till midnight", text(banner));
    }

    @Test
    public void failsWithoutServer() throws Exception {
        serve(SAMPLE);
        // The server closes before the view exists, so both the config request and the ad request
        // fail.
        server.stop();
        AdView view = startView(false);

        assertEquals(List.of("onFailedToReceiveAd"), heard);
        assertFalse(view.hasAd());
        // No interval came, so after 15 s the app may ask again.
        idleFor(15);
        view.setRequestInterval(0);
        view.requestFreshAd();
        assertTrue(view.requestInFlight);
    }

    @Test
    public void layoutAttributesUnlessServerOverrides() throws Exception {
        File dir = Files.createTempDirectory("ads").toFile();
        // The config comes first and the ad follows on the second line, which the leading line
        // break starts.
        String ad = "\n{\"type\":\"Text\",\"bidId\":7,\"text\":\"plain\"}\n";
        Path own = Files.writeString(new File(dir, "own.jsonl").toPath(),
                "{\"textColor\":\"0000FF\",\"backgroundColor\":\"FF0000\",\"refresh\":40}" + ad);
        Path overriding = Files.writeString(new File(dir, "override.jsonl").toPath(),
                "{\"textColor\":\"0000FF\",\"backgroundColor\":\"FF0000\",\"refresh\":40,\"override\":1}" + ad);

        // The layout's textColor #8000FF00 comes out opaque.
        AdView view = start(own.toString(), true);
        assertEquals(0xFF00FF00, view.getTextColor());
        // Without override, the colours and the interval of 20 come from the layout's attributes,
        // not from the server.
        assertEquals(20, view.getRequestInterval());
        assertEquals(0xFF00FF00, ((TextView) view.currentAd.getChildAt(1)).getCurrentTextColor());
        assertEquals(0xFF000080, color(view.currentAd));
        // Stopped here because the second start replaces the server field, and stopServer stops
        // only the last one.
        server.stop();

        view = start(overriding.toString(), true);
        assertEquals(0xFF0000FF, view.getTextColor());
        assertEquals(0xFFFF0000, view.getBackgroundColor());
        assertEquals(40, view.getRequestInterval());
    }

    @Test
    public void timedRefreshFlipsToNextAd() throws Exception {
        AdView view = start(SAMPLE, false);
        AdBanner first = view.currentAd;

        // The sample's refresh of 30 s fires the timer and a request starts; the await waits out
        // its network work.
        idleFor(30);
        await(() -> !view.requestInFlight);
        assertTrue(view.getAnimation() instanceof FlipAnimation);
        // Virtual time for both halves of the flip, which AdFlipOutListener chains, to end.
        idleFor(2);
        await(() -> server.requests.contains("/impression bidId=102&test=0"));
        assertEquals(List.of("onReceiveAd", "onReceiveRefreshedAd"), heard);
        AdBanner second = view.currentAd;
        assertNotSame(first, second);
        // After the flip only the new banner remains a child of the view.
        assertEquals(1, view.getChildCount());
        assertEquals(View.VISIBLE, second.getVisibility());
        // The server's imageRefresh of 8 s turns the ad's banners.
        ImageView image = (ImageView) second.getChildAt(0);
        Object shown = image.getDrawable();
        idleFor(8);
        assertNotSame(shown, image.getDrawable());

        // The timer goes on: the text ad comes again, its icon from the cache.
        idleFor(20);
        assertTrue(view.requestInFlight);
        await(() -> !view.requestInFlight);
        idleFor(2);
        assertEquals("Fresh coffee nearby", text(view.currentAd));
        assertEquals(1, count("/img/icon.png"));
    }

    @Test
    public void failedRefreshKeepsOldAd() throws Exception {
        AdView view = start(SAMPLE, false);
        AdBanner first = view.currentAd;
        // Stopped after the first ad, so the 30 s refresh fails.
        server.stop();

        idleFor(30);
        await(() -> heard.size() == 2);
        assertEquals(List.of("onReceiveAd", "onFailedToReceiveRefreshedAd"), heard);
        assertSame(first, view.currentAd);
    }

    @Test
    public void requestFreshAdRefusals() throws Exception {
        AdView view = start(SAMPLE, false);
        // The server's interval is set by the system.
        view.requestFreshAd();
        assertFalse(view.requestInFlight);

        view.setRequestInterval(5);
        // Values below 15 become 15, values above 600 become 600, and a negative value becomes 0.
        assertEquals(15, view.getRequestInterval());
        view.setRequestInterval(900);
        assertEquals(600, view.getRequestInterval());
        view.setRequestInterval(-3);
        assertEquals(0, view.getRequestInterval());
        // Under 15 s since the last request.
        idleFor(14);
        view.requestFreshAd();
        assertFalse(view.requestInFlight);

        // At 15 s only the hidden view refuses; once visible again, a request starts.
        idleFor(1);
        view.setVisibility(View.INVISIBLE);
        view.requestFreshAd();
        assertFalse(view.requestInFlight);

        view.setVisibility(View.VISIBLE);
        view.requestFreshAd();
        assertTrue(view.requestInFlight);
        // A request in flight refuses another.
        view.requestAd(false);
        await(() -> !view.requestInFlight);
        assertEquals(2, count("/ad"));
    }

    @Test
    public void hidingDisablingOrDetachingStopsTimer() throws Exception {
        AdView view = start(SAMPLE, false);

        // A whole interval passes while the view is GONE without any request starting; after
        // setEnabled(true), another 30 s bring one.
        view.setVisibility(View.GONE);
        idleFor(30);
        view.setEnabled(true);
        assertFalse(view.requestInFlight);
        idleFor(30);
        assertTrue(view.requestInFlight);
        await(() -> !view.requestInFlight);

        // Being disabled, and losing window focus while visible, each keep the timer from starting
        // a request.
        view.setEnabled(false);
        idleFor(30);
        view.onWindowFocusChanged(true);
        view.setVisibility(View.VISIBLE);
        view.onWindowFocusChanged(false);
        idleFor(30);
        assertFalse(view.requestInFlight);

        view.onWindowFocusChanged(true);
        // Robolectric draws nothing, so a view with an animation would be detached only later.
        view.clearAnimation();
        // Replacing the content detaches the view, after which no request starts either.
        activity.setContentView(new View(activity));
        idleFor(30);
        assertFalse(view.requestInFlight);
    }

    @Test
    public void closedScreenLetsViewGoWhileRefreshIsQueued() throws Exception {
        // closeScreen runs in its own method so no local variable here keeps the view reachable;
        // each round calls the collector until the weak reference clears, showing the queued
        // refresh does not keep the closed view alive.
        WeakReference<AdView> closed = closeScreen();
        await(() -> {
            System.gc();
            return closed.get() == null;
        });
    }

    /** Shows an ad, then closes its screen while the next refresh is still queued. */
    WeakReference<AdView> closeScreen() throws Exception {
        AdView view = start(SAMPLE, false);
        // Cleared so that the view is detached at once when the content is replaced.
        view.clearAnimation();
        activity.setContentView(new View(activity));
        return new WeakReference<>(view);
    }

    @Test
    public void testModeAndNoFreshRequestBeforeReady() throws Exception {
        serve(SAMPLE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView view = new AdView(activity);
        // -1 becomes 0, as the clamping test shows for negative values.
        view.setRequestInterval(-1);
        // The fresh request that load makes is refused: the view is not ready yet.
        view.load(false);
        assertFalse(view.requestInFlight);
        activity.setContentView(view);
        await(() -> view.ready && !view.requestInFlight);
        // The request carries test=1, so AdManager's static flag was on; stopServer turns it back
        // off.
        assertTrue(server.requests.contains("/ad test=1"));
    }

    @Test
    public void tapOpensAdWebViewOnTheAdsPage() throws Exception {
        AdView view = start(SAMPLE, false);
        // The tap reaches AdBanner.onClick, which starts AdWebView with the ad's URL as CLICK_URL.
        view.currentAd.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdWebView.class.getName(), intent.getComponent().getClassName());

        ActivityController<AdWebView> controller = Robolectric.buildActivity(AdWebView.class, intent).create();
        AdWebView page = controller.get();
        // Nothing is loaded when the page has only been created.
        assertNull(shadowOf(page.webView).getLastLoadedUrl());
        // The page loads once the 1 s slide from the ad's height has ended.
        controller.start().resume().visible();
        assertEquals("https://example.com/coffee", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.progressBar.getVisibility());
        // Reporting the page as finished hides the progress bar and shows the page.
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, page.clickUrl);
        assertEquals(View.GONE, page.progressBar.getVisibility());
        assertEquals(View.VISIBLE, page.webView.getVisibility());

        assertEquals(40, page.findViewById(3).getHeight());
        // A tap on one of the page's controls finishes it, and so does Back on a fresh page.
        page.findViewById(6).performClick();
        assertTrue(page.isFinishing());
        page = Robolectric.buildActivity(AdWebView.class, intent).setup().get();
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void cacheKeepsImagesAndEmptiesAt500KiB() {
        Application app = RuntimeEnvironment.getApplication();
        // 511999 + 1 = 512000 bytes, exactly 500 KiB, and both files are kept.
        AdCache.save(app, "big", CacheGroup.Banner, new byte[511999]);
        AdCache.save(app, "small", CacheGroup.Banner, new byte[1]);
        // The folder names come from CacheGroup, lower-cased, with the banner folder under the
        // root.
        File dir = new File(app.getCacheDir(), "tinmoo/banner");
        assertTrue(new File(dir, "big").exists());

        // With the folder already at 500 KiB, saving "next" empties it first, so only "next"
        // remains.
        AdCache.save(app, "next", CacheGroup.Banner, new byte[1]);
        assertEquals(List.of("next"), List.of(dir.list()));
    }
}
