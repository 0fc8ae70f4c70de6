/*
 * Ad banner container that starts loading its first ad on a background thread at construction and
 * later refreshes through a Handler-posted RefreshTask. Visibility, window focus and attach/detach
 * all go through scheduleRefresh, which posts or cancels that task based on refreshIntervalMillis.
 * The task calls requestAd, which marks requestInFlight and starts an AdRequestTask thread. Ads
 * appear with a fade through showAd, or swap with a two-half flip that starts in flipOutAd and
 * ends in AdFlipInTask and AdFlipListener.
 */
package com.ixtavia.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * 广告容器
 * 
 */
public class AdView extends RelativeLayout {

	AdListener adListener;
	
	/**
	 * 广告加载条幅
	 */
	AdBanner currentAd;

	/**
	 * 上下文
	 */
	Context context;

	/**
	 * Uptime in milliseconds of the last started request; it starts at 0, so the 15-second gap in
	 * requestFreshAd is met once the device has been up 15 s.
	 */
	private long lastRequestTime;

	Handler handler = new Handler();

	private RefreshTask refreshTask;

	int backgroundColor;
	int textColor;

	/**
	 * Duration of each flip half.
	 */
	final int flipDurationMillis = 700;
	/**
	 * Multiplied by the view width to give the flip depth argument: a 320 px wide view passes
	 * -128.
	 */
	final float flipDepthFactor = -0.4F;

	/**
	 * Set by requestAd before the request thread starts; while it is true, further requestAd calls
	 * return early.
	 */
	boolean requestInFlight;

	private boolean attached;

	boolean ready;

	/**
	 * 广告刷新间隔
	 */
	int refreshIntervalSeconds;
	private int refreshIntervalMillis;
	
	/**
	 * 是否重写广告刷新间隔
	 */
	boolean refreshOverridden;

	/**
	 * 是否覆盖广告刷新
	 */
	boolean serverOverride;

	int remoteTextColor = Color.WHITE;
	int remoteBackgroundColor = Color.BLACK;
	int remoteRefreshInterval = 0;

	int textRefreshInterval;
	int imageRefreshInterval;

	/**
	 * 创建一个新的广告容器
	 * 
	 * @param context
	 *            上下文
	 */
	public AdView(Context context) {
		this(context, null, 0);
	}

	/**
	 * 创建一个新的广告容器
	 * 
	 * @param context
	 *            上下文
	 * @param attrs
	 *            属性集
	 */
	public AdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 创建一个新的广告容器
	 * 
	 * @param context
	 *            上下文
	 * @param attrs
	 *            属性集
	 * @param defStyle
	 *            样式
	 */
	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// Starts true, so requestFreshAd ignores calls until setRequestInterval(0) clears it; a
		// positive interval sets it true again.
		refreshOverridden = true;
		setFocusable(true);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		setClickable(true);

		// Attributes are read first, so the color and interval fields are already set when the
		// load thread starts.
		readXmlAttributes(attrs);
		// 加载广告
		new Thread(new AdLoadTask(this)).start();
	}

	// 读取XML属性
	private void readXmlAttributes(AttributeSet attrs) {
		// 初始化设置
		textColor = Color.WHITE;
		backgroundColor = Color.BLACK;
		refreshIntervalSeconds = 0;
		// 读取XML
		try {
			if (attrs != null) {
				// Attributes are looked up in the app's own resource namespace. Absent ones fall
				// back to white text, black background and interval 0, and an exception keeps
				// whatever had been assigned so far.
				String ns = "http://schemas.android.com/apk/res/"
						+ context.getPackageName();
				// 字体颜色
				textColor = attrs.getAttributeUnsignedIntValue(ns, "textColor",
						Color.WHITE);
				// 背景颜色
				backgroundColor = attrs.getAttributeUnsignedIntValue(ns,
						"backgroundColor", Color.BLACK);
				// 刷新间隔
				refreshIntervalSeconds = attrs.getAttributeIntValue(ns,
						"refreshInterval", 0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns false only for a null object. Otherwise each key is parsed in its own try, so a
	 * malformed value leaves that field at its previous value while the others still apply.
	 */
	final boolean applyConfig(JSONObject json) {
		if (json == null) {
			return false;
		}

		// 通过颜色（前景色）
		try {
			if (!json.isNull("textColor"))
				remoteTextColor = Color.parseColor("#"
						+ json.getString("textColor"));
		} catch (Exception e) {
		}

		// 通过颜色（背景色）
		try {
			if (!json.isNull("backgroundColor"))
				remoteBackgroundColor = Color.parseColor("#"
						+ json.getString("backgroundColor"));
		} catch (Exception e) {
		}

		// 刷新间隔
		try {
			if (!json.isNull("refresh"))
				remoteRefreshInterval = json.getInt("refresh");
		} catch (Exception e) {
		}

		// 文字广告刷新间隔
		try {
			if (!json.isNull("textRefresh"))
				textRefreshInterval = json.getInt("textRefresh");
		} catch (Exception e) {
		}

		try {
			if (!json.isNull("imageRefresh"))
				imageRefreshInterval = json.getInt("imageRefresh");
		} catch (Exception e) {
		}

		try {
			// A missing override key returns early; serverOverride is only ever set to true here
			// and is never cleared.
			if (json.isNull("override"))
				return true;
			int override = json.getInt("override");
			if (override == 1)
				serverOverride = true;
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * 加载广告
	 * 
	 * @param test
	 *            为 false 时启用测试模式
	 * @deprecated 已弃用
	 */
	public void load(boolean test) {
		// Passes the negated flag, then goes through the same gating as requestFreshAd.
		AdManager.setTest(!test);
		requestFreshAd();
		Log.w("TinmooSDK",
				"Deprecated method load was called. See JavaDoc for instructions to remove.");
	}

	/**
	 * 强制请求广告
	 */
	public void requestFreshAd() {
		if (!ready) {
			Log.d("TinmooSDK",
					"Ignoring requestFreshAd. AdView is not ready for request.");
			return;
		}

		if (refreshOverridden) {
			Log.d("TinmooSDK",
					"Ignoring requestFreshAd. Request interval overridden by the system.");
			return;
		}

		// Integer division truncates: 14999 ms since the last request gives 14 and the call is
		// ignored, while 15000 ms gives 15 and it proceeds.
		long elapsedSeconds = (SystemClock.uptimeMillis() - lastRequestTime) / 1000L;
		if (elapsedSeconds < 15L) {
			Log.d("TinmooSDK",
					"Ignoring requestFreshAd. Refreshes must be at least 15 apart.");
			return;
		}
		requestAd(false);
	}

	/**
	 * 得到请求广告的间隔
	 * 
	 * @return 请求广告间隔（单位：秒）
	 */
	public int getRequestInterval() {
		return refreshIntervalMillis / 1000;
	}

	/**
	 * 设置请求广告间隔
	 * 
	 * @param nSeconds
	 *            时间（秒），15 <= interval <= 600; 0 取消
	 */
	public void setRequestInterval(int nSeconds) {
		// Runs when the interval changes or when a non-positive value is passed. Values are
		// clamped: 10 becomes 15, 700 becomes 600, and 0 or below becomes 0, which clears
		// refreshOverridden and cancels any pending task. No task is posted here; the next
		// scheduleRefresh call picks up the new interval.
		if (refreshIntervalMillis != nSeconds * 1000 || nSeconds <= 0) {
			if (nSeconds <= 0) {
				nSeconds = 0;
			} else if (nSeconds < 15) {
				nSeconds = 15;
				Log.d("TinmooSDK", "refreshInterval must be set more than 15s.");
			} else if (nSeconds > 600) {
				nSeconds = 600;
				Log.d("TinmooSDK", "refreshInterval must be set less than 600s.");
			}

			refreshIntervalSeconds = nSeconds;
			refreshIntervalMillis = refreshIntervalSeconds * 1000;
			refreshOverridden = true;
			if (nSeconds <= 0) {
				refreshOverridden = false;
				cancelRefresh();
			}
		}
	}

	// 安排或取消定时刷新
	void scheduleRefresh(boolean reSchedule) {
		synchronized (this) {
			// When rescheduling while hidden with a positive interval, an existing task is left in
			// place.
			if (reSchedule && (refreshIntervalMillis > 0) && (getVisibility() == View.VISIBLE)) {
				cancelRefresh();
				refreshTask = new RefreshTask(this);
				handler.postDelayed(refreshTask, refreshIntervalMillis);
			} else if ((!reSchedule) || (refreshIntervalMillis == 0)) {
				cancelRefresh();
			}
		}
	}

	/**
	 * Marks the task cancelled instead of removing it from the handler; the post still fires, but
	 * RefreshTask.run then does nothing.
	 */
	private void cancelRefresh() {
		if (refreshTask != null) {
			refreshTask.cancelled = true;
			refreshTask = null;
		}
	}

	void requestAd(boolean forceImpression) {
		// Checks visibility first, then the in-flight flag; only a call that passes both stamps
		// lastRequestTime and starts the request thread.
		if (super.getVisibility() != View.VISIBLE) {
			Log.d("TinmooSDK",
					"Cannot requestFreshAd() when the AdView is not visible.");
			return;
		}
		if (requestInFlight) {
			Log.d("TinmooSDK",
					"Ignoring requestFreshAd() because we are requesting an ad right now already.");
			return;
		}
		requestInFlight = true;
		lastRequestTime = SystemClock.uptimeMillis();
		synchronized (this) {
			new Thread(new AdRequestTask(this, forceImpression)).start();
		}
	}

	/**
	 * 设置文本颜色
	 * 
	 * @param textColor
	 *            文本颜色
	 */
	public void setTextColor(int textColor) {
		// OR-ing in 0xFF000000 forces full alpha, so 0x00FF0000 becomes 0xFFFF0000. The value is
		// also written to the static AdStyle.textColor, which all instances share.
		this.textColor = (0xFF000000 | textColor);
		AdStyle.textColor = this.textColor;
	}

	/**
	 * 得到广告条幅文本颜色
	 * 
	 * @return 广告条幅文本颜色
	 */
	public int getTextColor() {
		return this.textColor;
	}

	/**
	 * 设置背景颜色
	 * 
	 * @param backgroundColor
	 *            背景颜色
	 */
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = (0xFF000000 | backgroundColor);
		AdStyle.applyBackground(new Rect(0, 0, 320, 48), getContext(),
				this.backgroundColor);
	}

	/**
	 * 得到广告条幅颜色
	 * 
	 * @return 广告条幅颜色
	 */
	public int getBackgroundColor() {
		return this.backgroundColor;
	}

	/**
	 * 设置广告监听器
	 * 
	 * @param listener
	 *            广告监听器
	 */
	public void setAdListener(AdListener listener) {
		synchronized (this) {
			this.adListener = listener;
		}
	}

	/**
	 * 得到广告的监听器
	 * 
	 * @return 广告的监听器
	 */
	public AdListener getAdListener() {
		return this.adListener;
	}

	/**
	 * 是否已有广告
	 * 
	 * @return 有广告时为 true
	 */
	public boolean hasAd() {
		return currentAd != null;
	}

	/**
	 * 设置是否可见
	 * 
	 * @param visibility
	 *            可见表示
	 */
	@Override
	public void setVisibility(int visibility) {
		// Children are updated only when the visibility actually changes, but scheduleRefresh runs
		// on every call: VISIBLE reschedules and any other value cancels.
		if (super.getVisibility() != visibility) {
			synchronized (this) {
				int childCount = getChildCount();
				for (int i = 0; i < childCount; ++i) {
					View childView = getChildAt(i);
					childView.setVisibility(visibility);
				}
				super.setVisibility(visibility);
				invalidate();
			}
		}
		scheduleRefresh(View.VISIBLE == visibility);
	}

	/**
	 * 设置是否可用
	 * 
	 * @param enabled
	 *            是否可用
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled)
			setVisibility(View.VISIBLE);
		else
			setVisibility(View.GONE);
	}

	/**
	 * 当窗口焦点改变时调用
	 * 
	 * @param hasWindowFocus
	 *            表示有无焦点
	 */
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Losing focus cancels the refresh task; regaining it posts a new one when the interval is
		// positive and the view is visible.
		scheduleRefresh(hasWindowFocus);
	}

	/**
	 * 当测量时调用
	 * 
	 * @param widthMeasureSpec
	 *            宽度测量说明
	 * @param heightMeasureSpec
	 *            高度测量说明
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height is forced to 48 px whatever the height spec says, while the measured width is
		// kept.
		setMeasuredDimension(getMeasuredWidth(), 48);
	}

	/**
	 * 当添加到窗口时调用
	 */
	@Override
	protected void onAttachedToWindow() {
		attached = true;
		scheduleRefresh(true);
		super.onAttachedToWindow();
	}

	/**
	 * 当分离时调用
	 */
	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		scheduleRefresh(false);
		super.onDetachedFromWindow();
	}

	void showAd(AdBanner ad) {
		// currentAd is set before the attached check, so hasAd reports true even when no fade
		// runs.
		this.currentAd = ad;

		if (!attached)
			return;

		AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
		animation.setDuration(233L);
		animation.startNow();
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());

		startAnimation(animation);
	}

	// 先将当前视图翻转出去，结束后由监听器换上新广告
	void flipOutAd(AdBanner nextAd) {
		// The incoming banner stays hidden while the current content rotates from 0 to -90
		// degrees.
		nextAd.setVisibility(View.GONE);

		Animation animation = new FlipAnimation(0.0F, -90.0F, getWidth() / 2.0F,
				getHeight() / 2.0F, this.flipDepthFactor * getWidth(), true);
		animation.setDuration(this.flipDurationMillis);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new AdFlipOutListener(this, nextAd));

		startAnimation(animation);
	}
}
