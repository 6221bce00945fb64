/*
 * Reads ad settings from resources, starts whichever of Chartboost and AdWhirl is enabled, and
 * runs itself as a background thread. Each tick, the thread posts a job that snapshots the hidden
 * AdWhirl banner into a scaled bitmap for YesterdayGlSurface. It also counts time until a
 * Chartboost interstitial is due and checkAdvertise allows it. Lifecycle and back-press calls
 * reach Chartboost only when it is enabled, and interruptAdvertThread ends the loop.
 */
package com.obtanor.Yesterday;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.adwhirl.adapters.AdWhirlAdapter;
import com.obtanor.Yesterday.demo.R;
import com.chartboost.sdk.Chartboost;

public class AdvertiseManager implements Runnable, AdWhirlLayout.AdWhirlInterface {
	
	private Activity context;

	private boolean showAd = true;
	private boolean showAdWhirl = false;
	private boolean showChartboost = true;
	
	private int adHorizontalSize = 0;
	private int adVerticalSize = 0;
	private float density = 0;
	
	/**
	 * These are static, so every instance shares the periods and the timer, and each constructor
	 * overwrites both periods.
	 */
	private static int adwhirlUpdatePeriod = 0;
	private static int chartboostDisplayPeriod = 0;
	private static int advertGlobalTime = 0;
	/**
	 * Limits the launch interstitial in initializeChartBoost to one per loaded class, even when
	 * several managers are created.
	 */
	private static boolean startShowChartboost = false;
	
	private Bitmap advertBitmap = null;
	private Thread advertThread = null;
	private AdWhirlLayout adwhirlBanner = null;
	private HandledFrameLayout adwhirlBannerLayout = null;
	
	/**
	 * Implemented in native code; run shows the periodic interstitial only when it returns 0.
	 */
	public native static int checkAdvertise();
	
	public AdvertiseManager(Activity context){
		this.context = context;
		
		Log.d("com.obtanor.Yesterday", "AdvertiseManager ctor");
		
		//set ad's properties
		adHorizontalSize = context.getResources ()
		.getInteger (R.integer.advert_adwhirl_banner_width);
		adVerticalSize = context.getResources ()
		.getInteger (R.integer.advert_adwhirl_banner_height);
		density = context.getResources ().getDisplayMetrics ().density;
		adwhirlUpdatePeriod = context.getResources ()
		.getInteger (R.integer.advert_adwhirl_banner_update);
		chartboostDisplayPeriod = context.getResources ()
		.getInteger (R.integer.advert_chartboost_interval);
		showAdWhirl = context.getResources ()
		.getBoolean (R.bool.advert_enable_adwhirl);
		showChartboost = context.getResources ()
		.getBoolean (R.bool.advert_enable_chartboost);
		// Ads are on only when at least one network is enabled and the global switch is set, so
		// isAdShown always equals showAd.
		showAd = (showAdWhirl || showChartboost) &&
				context.getResources ().getBoolean (R.bool.advert_should_be_shown);
		Log.d ("advertise", "density : " + String.valueOf (density)); 

		// Called last because the started thread reads the periods and flags set above.
		initializeAds ();
	}
	
	private void initializeAds(){
		
		if (showAd)
		{
			if (showChartboost)
				initializeChartBoost ();		
			if (showAdWhirl)
				initializeAdWhirl ();
			
			//initialize host thread
			advertThread = new Thread(this);
			// When showAd is false no thread starts, and interruptAdvertThread then does nothing.
			advertThread.start ();
		}
	}
	
	public AdWhirlLayout getAdwhirlBanner(){
		return adwhirlBanner;
	}
	
	public HandledFrameLayout getAdwhirlBannerLayout(){
		return adwhirlBannerLayout;
	}
	
	public void interruptAdvertThread(){
		if (advertThread != null && advertThread.isAlive ())
		{
			try{
				advertThread.interrupt ();
				// join waits until run has left its loop; the catch here fires only if the calling
				// thread is itself interrupted while waiting.
				advertThread.join ();
			}
			catch (InterruptedException ex){
				Log.d("interrupt", "interrupted exception while advert thread interruption");
			}
		}
	}
	
	public int getAdHorizontalSize(){
		return adHorizontalSize;
	}
	
	public int getAdVerticalSize(){
		return adVerticalSize;
	}
	
	private void updateAdTexture(){
		// adwhirlBanner and adwhirlBannerLayout are created together in initializeAdWhirl, so this
		// check also covers the layout used below.
		if (adwhirlBanner == null) {
			Log.d ("advertise", "adwhirlLayout not found");
			return;
		}
		
		// The view work is posted to the handler from HandledFrameLayout, which exists even before
		// the layout is attached, so it does not run on the advert thread.
		adwhirlBannerLayout.getHandler ()
		.post (new Runnable() {
			  public void run() {
				  adwhirlBanner.buildDrawingCache();
	    		  advertBitmap = adwhirlBanner.getDrawingCache ();
	    		  // getDrawingCache can return null, and that null goes on to updateAdvertTexture
	    		  // unchanged.
	    		  if (advertBitmap != null)
	    		  {
	    			  advertBitmap = Bitmap.createScaledBitmap (
	    					  advertBitmap, 
	    					  getAdHorizontalSize (),
	    					  getAdVerticalSize (), 
	    					  false);
	    		  }
	    		  adwhirlBanner.setVisibility (View.INVISIBLE);
	    		  
	    		  YesterdayGlSurface.updateAdvertTexture (advertBitmap);
			  }
		});
	}
	
	private void initializeAdvertizeThread(){
		advertThread = new Thread(this);
		advertThread.start ();
	}
	
	private void initializeChartBoost(){
		Log.d ("advertise", "chartboost initialization started");
		//chartboost init
		String appID = context.getResources ()
				.getString (R.string.advert_chartboost_app_id);
		String sig = context.getResources ()
				.getString (R.string.advert_chartboost_signature);
		Chartboost.startWithAppId(context, appID, sig);
		Chartboost.onCreate(context);
		if (!startShowChartboost){
			Chartboost.showInterstitial ("Default");
			startShowChartboost = true;
		}
		Log.d ("advertise", "chartboost initialization finished");
	}
	
	private void initializeAdWhirl(){
		AdWhirlTargeting.setTestMode(false);
		AdWhirlAdapter.setGoogleAdSenseAppName ( 
			context.getResources ()
			.getString (R.string.advert_adsense_app_name));
		AdWhirlAdapter.setGoogleAdSenseCompanyName (
			context.getResources ()
			.getString (R.string.advert_adsense_company_name));
		AdWhirlManager.setConfigExpireTimeout (
				context.getResources ()
				.getInteger (R.integer.advert_adwhirl_config_update));
		adwhirlBanner = new AdWhirlLayout (
			context, 
			context.getResources ()
			.getString (R.string.advert_adwhirl_key));
		adwhirlBanner.setDrawingCacheEnabled (true);
		adwhirlBanner.setAdWhirlInterface (this);
		// Starts hidden; the banner reaches the screen only as the bitmap built in
		// updateAdTexture, which hides it again after each capture.
		adwhirlBanner.setVisibility (View.INVISIBLE);
		
		adwhirlBannerLayout = new HandledFrameLayout(context);
		adwhirlBannerLayout.addView (adwhirlBanner, 
				new FrameLayout.LayoutParams (
						FrameLayout.LayoutParams.WRAP_CONTENT, 
						FrameLayout.LayoutParams.WRAP_CONTENT, 
						Gravity.CENTER_VERTICAL | Gravity.RIGHT));
	}
	
	@Override
	public void run(){
		// Resets the shared timer, so each new thread waits a full interval before its first
		// interstitial.
		advertGlobalTime = 0;
		try{
			while (showAd)
			{
				// The period is in milliseconds, and showAd never changes after construction. An
				// interrupt during this sleep is therefore the only way out of the loop.
				Thread.sleep (adwhirlUpdatePeriod);
				if (showAdWhirl)
					updateAdTexture ();
				if (showChartboost)
				{
					advertGlobalTime += adwhirlUpdatePeriod;
					// Example: a 30000 ms period and a 120000 ms interval make every fourth tick
					// check. If checkAdvertise is nonzero, the timer keeps growing and the check
					// repeats on each later tick until it returns 0.
					if (advertGlobalTime >= chartboostDisplayPeriod)
						if (checkAdvertise () == 0)
						{
							Chartboost.showInterstitial ("Default");
							advertGlobalTime = 0;
						}
				}
			}
		}
		catch (InterruptedException ex){
			Log.d("advertise thread", "thread interrupted");
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//AdWhirl listener
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void adWhirlGeneric() {
		Log.d ("advertise", "adWhirlInterface.adWhirlgeneric() called");
	}
	
	public boolean isAdwhirlShown(){
		return showAdWhirl && showAd;
	}
	
	public boolean isChartboostShown(){
		return showChartboost && showAd;
	}
	
	public boolean isAdShown(){
		return showAd && (showChartboost || showAdWhirl);
	}
	
	public void onStart ()
	{
		if (showChartboost)
			Chartboost.onStart(context);
	}
	
	public void onResume ()
	{
		if (showChartboost)
			Chartboost.onResume(context);
	}
	
	public void onPause ()
	{
		if (showChartboost)
			Chartboost.onPause(context);
	}
	
	public void onStop ()
	{
		if (showChartboost)
			Chartboost.onStop(context);
	}
	
	public void onDestroy ()
	{
		if (showChartboost)
			Chartboost.onDestroy(context);
	}
	
	/**
	 * When Chartboost is disabled this returns false, so the back press is left unhandled here.
	 */
	public boolean onBackPressed ()
	{
		if (!showChartboost)
			return false;
		return Chartboost.onBackPressed();
	}
}
