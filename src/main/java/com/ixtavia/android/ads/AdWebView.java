/*
 * Shows the page at the URL passed in the "CLICK_URL" intent extra inside a full-screen activity.
 * A white container holds a WebView and a centered spinner and fills the screen above a bottom bar
 * made of three image pieces and a close image. onCreate reads the URL and calls buildLayout,
 * which builds and installs the views and stores the WebView and ProgressBar in fields that the
 * page-finished callback uses later. If AdManager reports a positive ad height, the whole layout
 * slides down over one second and the page loads only when the slide ends; otherwise it loads at
 * once.
 */
package com.ixtavia.android.ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class AdWebView extends Activity {
	/**
	 * View ids let RelativeLayout rules refer to sibling views; of these, only leftImageId is used
	 * by a rule, where the center piece is placed to its right.
	 */
	private final int webContainerId = 1;
	private final int bottomBarId = 2;
	private final int leftImageId = 3;
	private final int centerImageId = 4;
	private final int rightImageId = 5;
	private final int closeButtonId = 6;
	private final int progressBarId = 7;

	WebView webView = null;
	
	private ImageView leftImage = null;
	private ImageView centerImage = null;
	private ImageView rightImage = null;
	private ImageView closeButton = null;

	ProgressBar progressBar;

	/**
	 * Stays null when the intent carries no extras.
	 */
	String clickUrl = null;


	protected void onCreate(Bundle icicle) {		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			clickUrl = extras.getString("CLICK_URL");
		}
		
		super.onCreate(icicle);

		// Android requires window features to be requested before setContentView, which
		// buildLayout calls, so this line must come before the next one.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View v = buildLayout();

		// webView is only assigned inside buildLayout, so this line must follow that call.
		webView.getSettings().setJavaScriptEnabled(true);
		
		float adHeight = AdManager.getAdHeight(this);
		
		// The slide starts with the layout shifted up by adHeight pixels and ends at its normal
		// place; for example, with adHeight 50 it moves from y = -50 to y = 0.
		if (adHeight > 0) {
			  TranslateAnimation slide = new TranslateAnimation(0,0,-adHeight,0);
		      //keep the view after the animation
		      slide.setFillAfter(true); 
		      slide.setInterpolator(new LinearInterpolator());
		      //animate over one second
		      slide.setDuration(1000); 
		      //use a "listener" to load the page after the animation
		      slide.setAnimationListener(new AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
					
					}
					
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					public void onAnimationEnd(Animation animation) {
						// Deferring the load to the end of the slide means the page starts loading
						// only after the animation finishes.
						webView.loadUrl(clickUrl);
					}
				});
		      //start the animation
		      v.startAnimation(slide);
		 }
		else {
			webView.loadUrl(clickUrl);
		}
		
		

	}

	private View buildLayout() {
		//load images
		Bitmap leftBackgroundImage = AdManager.loadImage(this, "l1.png");
		// These bitmaps are used without null checks, and the height of the left one sets the bar
		// height.
		Bitmap centerBackgroundImage = AdManager.loadImage(this, "l2.png");
		Bitmap rightBackgroundImage = AdManager.loadImage(this, "l3.png");
		Bitmap closeButtonImage = AdManager.loadImage(this, "x.png");

		//get height of bottom bar
		int bottomBarHeight = leftBackgroundImage.getHeight();
		// The bar height becomes the web container's bottom margin, so the page area ends where
		// the bar begins; for example, a 48-pixel-tall left image leaves a 48-pixel strip for the
		// bar.
		if (bottomBarHeight < 0)
			bottomBarHeight = 0;

		//create the main layout view
		RelativeLayout mainLayout = new RelativeLayout(this);
		mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

		//create the web view container
		RelativeLayout webContainer = new RelativeLayout(this);
		webContainer.setId(webContainerId);
		webContainer.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams webContainerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		webContainerLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		webContainerLp.setMargins(0, 0, 0, bottomBarHeight);
		webContainer.setLayoutParams(webContainerLp);

		//create the web view
		webView = new WebView(this);
		
		webView.setWebViewClient(new WebViewClient(){
		    @Override
		    //when the page loads
		    public void onPageFinished(WebView view, String url){
		    	progressBar.setVisibility(View.GONE);
		    	webView.setVisibility(View.VISIBLE);
		    	
		    }

		});
		webContainer.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		webView.setVisibility(View.INVISIBLE);
		
		//create the progress bar
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
		progressBar.setId(progressBarId);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarLayoutParams);
		webContainer.addView(progressBar);
		progressBar.setVisibility(View.VISIBLE);
		

		//set up a bottom bar
		RelativeLayout bottomBarLayout = new RelativeLayout(this);
		bottomBarLayout.setId(bottomBarId);
		RelativeLayout.LayoutParams bottomBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		bottomBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBarLayout.setLayoutParams(bottomBarLayoutParams);
		

		//left part of the bottom bar
		leftImage = new ImageView(this);
		leftImage.setId(leftImageId);
		leftImage.setImageBitmap(leftBackgroundImage);
		RelativeLayout.LayoutParams leftLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftImage.setLayoutParams(leftLp);
		bottomBarLayout.addView(leftImage);
		
		
		//middle part of the bottom bar with background that stretches to fit the screen
		centerImage = new ImageView(this);
		centerImage.setId(centerImageId);
		// FIT_XY stretches the bitmap to the view's size, and FILL_PARENT width with RIGHT_OF
		// makes the center piece span from the left piece to the right edge; the right piece and
		// the close image are added later, so they are drawn on top of its right end.
		centerImage.setScaleType(ScaleType.FIT_XY);
		centerImage.setImageBitmap(centerBackgroundImage);
		
		RelativeLayout.LayoutParams centerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		centerLp.addRule(RelativeLayout.RIGHT_OF, leftImageId);
		centerImage.setLayoutParams(centerLp);
		bottomBarLayout.addView(centerImage);
		
		//right part of the bottom bar 
		rightImage = new ImageView(this);
		rightImage.setId(rightImageId);
		rightImage.setImageBitmap(rightBackgroundImage);
		RelativeLayout.LayoutParams rightLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightImage.setLayoutParams(rightLp);
		bottomBarLayout.addView(rightImage);

		//close x button
		closeButton = new ImageView(this);
		closeButton.setId(closeButtonId);
		closeButton.setImageBitmap(closeButtonImage);
		closeButton.setFocusable(true);
		RelativeLayout.LayoutParams closeButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Aligned to the same right edge as the right piece and added after it, so the close image
		// sits over that piece.
		closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(closeButtonLp);
		closeButton.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						finish();
					}
				}
		);
		bottomBarLayout.addView(closeButton);

		//create layout
		mainLayout.addView(webContainer);
		mainLayout.addView(bottomBarLayout);
		setContentView(mainLayout);

		return mainLayout;
	}
	
	/**
	 * The back key closes the activity directly without stepping back through the WebView's
	 * history, and every other key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	       finish();
	       return true;
	    }
	    return super.onKeyDown(keyCode, event);
	 }
}
