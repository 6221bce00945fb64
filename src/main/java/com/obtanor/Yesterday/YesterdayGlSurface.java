/*
 * Hosts a native game in a SurfaceView. When the surface is created, its Surface and this view are
 * handed to native code; the first creation starts one game-loop thread, and later creations call
 * restartYesterday instead. Touches go to native code as single-pointer begin, move, end and
 * cancel calls, except presses inside the banner area, which are first offered to the ad banner
 * view. initEgl, swapBuffers and cleanUpEgl are public but never called here; initEgl needs the
 * holder stored by surfaceCreated. The static gameStarted and gameThread outlive any one view
 * instance, and requestStop resets them after joining the thread.
 */
package com.obtanor.Yesterday;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class YesterdayGlSurface extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder viewSurface;
	private EGL10 egl;
	private EGLContext eglContext;
	private EGLConfig eglConfig;
	private EGLDisplay eglDisplay;
	private EGLSurface eglSurface;
	private long time;
	/**
	 * Number of DOWN events not yet matched by an UP; used to start only one native touch and to
	 * allow banner checks only when no press is active.
	 */
	private int pressCount = 0;
	/**
	 * Static so a recreated view restarts the running native loop rather than starting a second
	 * thread.
	 */
	private static boolean gameStarted = false;
	private static Thread gameThread = null;
	
	private native static void setDimension(int width,int height);
	private native static void setDensity(float density);
	private native static void injectSurface(Surface surface);
	private native static void nativeTouchBegin (int  pointer, float x, float y);
	private native static void nativeTouchEnd (int  pointer, float x, float y);
	private native static void nativeTouchMoved (int pointer,  float x, float y);
	private native static void nativeTouchCancel (int  pointer, float x, float y);
	private native static int nativeBack ();
	private native static void initSurfaceEnv ();
	public native static void GameLoop ();
	public native static int updateAdvertTexture(Object bitmap);
	public native static void stopYesterday();
	public native static void restartYesterday();
	public native static void setSurfaceForJniCalls(YesterdayGlSurface window);
	
	
	// Callback selector
	public interface ICallbackSelector {
		public void showSpinner(int show);
		public void showNotification(String lang); 
	}
	
	/**
	 * While null, showSpinner and showNotification do nothing.
	 */
	private ICallbackSelector callbackSelector = null;
	
	public void setCallbackSelector(ICallbackSelector callbackSelector) {
		this.callbackSelector = callbackSelector;
	}
	
	public void showSpinner(int show) {
		if(callbackSelector != null) {
			callbackSelector.showSpinner(show);
		}
	}
	
	public void showNotification(String lang) {
		if(callbackSelector != null) {
			callbackSelector.showNotification(lang);
		}
	}
	
	
	
	private AdvertiseManager adManager = null;

	
	public YesterdayGlSurface(Context context) {
		super(context);
		this.initView();
	}
	
	public YesterdayGlSurface(Context context,AttributeSet set) {
		super(context, set);
		this.initView();
	}

	/**
	 * The EGL handles start as the "no" sentinels; initEgl treats any eglSurface other than
	 * EGL_NO_SURFACE as already initialised and returns early.
	 */
	protected void initView()  {
		Log.v("bla","init called");
		eglSurface = EGL10.EGL_NO_SURFACE;
		eglContext = EGL10.EGL_NO_CONTEXT;
		eglDisplay = EGL10.EGL_NO_DISPLAY;
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		this.setFocusableInTouchMode(true);
	}
	
	/**
	 * Only logs; the surface size is read later through eglQuerySurface in initEgl.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.w("java view","surface changed");
		
	}
	
	/**
	 * Runs on the game thread: it sets up the native surface environment, then blocks in GameLoop
	 * until the native loop returns.
	 */
	private class GameLoopRunnable implements Runnable {
		private Context context = null;
		public GameLoopRunnable(Context context) {
			this.context = context;
		}
		public void run() {
			Log.d("java view","enter game thread");
			initSurfaceEnv();
			GameLoop();
			// The activity is finished only when the view's context is an Activity; otherwise the
			// loop's end is only logged.
			if(context instanceof Activity) {
				Log.w("java thread","thread termination successful");
				((Activity)context).finish();
			} else {
				Log.w("java thread","thread termination error");
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("java view","surface created");
		// Kept for initEgl, which checks its validity and creates the window surface from it.
		viewSurface = holder;
		Log.d("api level", Integer.toString(android.os.Build.VERSION.SDK_INT));
		injectSurface(holder.getSurface());
		setSurfaceForJniCalls(this);
		try {
			// Every creation after the first resumes the loop, matching the stopYesterday call in
			// surfaceDestroyed.
			if(gameStarted) {
				restartYesterday();
			} else {
				gameThread = new Thread(new GameLoopRunnable(this.getContext()));
				gameThread.start();
				gameStarted = true;
			}
		} catch (Exception e) {
			Log.e("java view", e.toString());
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		stopYesterday();
		Log.w("java view","surface destroid");		
	}
	
	/**
	 * Hit-tests a banner laid out on a 1024-wide, 4:3 frame. Example: a 1280x720 view gives
	 * dAspect 1.778 > 1.333, so advertWidth = 960 and scale = 0.9375. A 320x50 ad gives X in
	 * (536.875, 836.875) and Y in (668.4375, 715.3125). The comparisons are strict, so edge pixels
	 * miss.
	 */
	private boolean checkAdvertClick(MotionEvent e) {
		boolean advertClicked = false;
		if(adManager != null)
			if(adManager.isAdwhirlShown()) {
				float X = e.getX();
				float Y = e.getY();
				
				float screenHeight = this.getHeight();
				float screenWidth = this.getWidth();
				float advertHeight = screenHeight;
				float advertWidth = screenWidth;
				
				float aspect = 1024.0f/768.0f;
				float dAspect = screenWidth/screenHeight;
				if( dAspect > aspect ) {
					//black bars on sides
					advertWidth = (aspect/dAspect)*screenWidth;
				} else {
					//black bars on top
					advertHeight = (dAspect/aspect)*screenHeight;
				}
				float scale = advertWidth/1024.0f;
				float elx = 50.0f*scale;
				float ely = -5.0f*scale;
				float minX = (screenWidth-adManager.getAdHorizontalSize()*scale)/2.0f+elx;
				float maxX = (screenWidth+adManager.getAdHorizontalSize()*scale)/2.0f+elx;
				float minY = advertHeight-adManager.getAdVerticalSize()*scale+ely;
				float maxY = advertHeight+ely;
				advertClicked = X>minX && X<maxX && Y>minY && Y<maxY;
			}
		return advertClicked;
	}
	
	public boolean onTouchEvent(android.view.MotionEvent e) {
		// The banner is tested only when no press is active, so a press already in progress is
		// never taken from the game.
		if(pressCount == 0 && checkAdvertClick(e)) {
			Log.d("touch event X: ",Float.toString(e.getX()));
			Log.d("touch event Y: ",Float.toString(e.getY()));
			Log.d("touch event banner L: ",Float.toString(adManager.getAdwhirlBanner().getLeft()));
			Log.d("touch event banner R: ",Float.toString(adManager.getAdwhirlBanner().getRight()));
			Log.d("touch event banner T: ",Float.toString(adManager.getAdwhirlBanner().getTop()));
			Log.d("touch event banner B: ",Float.toString(adManager.getAdwhirlBanner().getBottom()));
			// Moves the event to the banner's centre in its own coordinates (half its width and
			// height), so the banner sees a hit wherever in the area the touch fell.
			e.offsetLocation(-e.getX()+ (adManager.getAdwhirlBanner().getRight()-adManager.getAdwhirlBanner().getLeft())/2, -e.getY() + (adManager.getAdwhirlBanner().getBottom()-adManager.getAdwhirlBanner().getTop()) / 2);
			if (adManager.getAdwhirlBanner().dispatchTouchEvent(e)) {
				Log.d("advertise","touch event dispatched");
				return true;
			}
			// When the banner declines the event, the event, now with shifted coordinates, still
			// goes on to the native handlers below.
			Log.d("advertise","touch event wasn't dispatched");
		}
		float x = e.getX();
		float y = e.getY();
		// ACTION_MASK removes the pointer index, and only pointer 0 with the primary coordinates
		// is passed on; other multitouch actions reach no case.
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				// pressCount counts DOWN events so that only the first one starts a native touch;
				// an UP with no counted DOWN (e.g. the banner took the press) leaves it at zero.
				if(pressCount == 0)
					nativeTouchBegin(0, x, y);
				pressCount++;
				break;
			}
			case MotionEvent.ACTION_UP: {
	      		// An UP with no counted DOWN sends no native end, so pressCount never goes below
	      		// zero.
	      		if(pressCount >= 1) {
	      			nativeTouchEnd(0, x, y);
	      			pressCount--;
	      		}
	      		break;
			}
			case MotionEvent.ACTION_MOVE: {
        		nativeTouchMoved(0, x, y);
        		break;
			}
			case MotionEvent.ACTION_CANCEL: {
	        	nativeTouchCancel(0, x, y);
	        	// A cancel ends every counted press at once.
	        	pressCount = 0;
	        	break;
			}
		}
		// Every event is consumed, even ones no case handled.
		return true;
	}
	
	/**
	 * Passes on whatever value nativeBack returns.
	 */
	public int onBackEvent () {
		return nativeBack();
	}

	/**
	 * Any failure, including a missing or invalid surface, is logged and ends the process through
	 * System.exit(0).
	 */
	public void initEgl() {
		if(eglSurface != EGL10.EGL_NO_SURFACE) {
			Log.w("java view","context already initialized");
			return;
		}

		try {
			if(!viewSurface.getSurface().isValid())
				throw (new Exception("surface is not valid"));
			egl = (EGL10) EGLContext.getEGL();
			eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if(eglDisplay == EGL10.EGL_NO_DISPLAY)
				throw (new Exception("display failed"));
			int [] version = new int [2];
			if(!egl.eglInitialize(eglDisplay, version))
				throw (new Exception("display failed"));
			Log.v("java view","version " + version[0] + " " + version[1]);

				// Asks for RGB565 colour, no alpha, a 16-bit depth buffer and no stencil; EGL_NONE
				// ends the list.
				int mConfigSpec[] = new int[13];
				mConfigSpec[0] = egl.EGL_RED_SIZE;
				mConfigSpec[1] = 5;
				mConfigSpec[2] = egl.EGL_GREEN_SIZE;
				mConfigSpec[3] = 6;
				mConfigSpec[4] = egl.EGL_BLUE_SIZE;
				mConfigSpec[5] = 5;
				mConfigSpec[6] = egl.EGL_ALPHA_SIZE;
				mConfigSpec[7] = 0;
				mConfigSpec[8] = egl.EGL_DEPTH_SIZE;
				mConfigSpec[9] = 16;
				mConfigSpec[10] = egl.EGL_STENCIL_SIZE;
				mConfigSpec[11] = 0;
				mConfigSpec[12] = egl.EGL_NONE;
			
			int[] num_config = new int[1];
			
			// With a null array this call only counts the matching configs. The second call fills
			// an array of exactly that size; with zero matches the loop below never runs and
			// surface creation fails.
			egl.eglChooseConfig(eglDisplay,mConfigSpec,null,100000,num_config);
			int configCount = num_config[0];
			EGLConfig[] configs = new EGLConfig [configCount];
			Log.w("asdf"," "+num_config[0]);
			if(!egl.eglChooseConfig(eglDisplay, mConfigSpec, configs , configCount , num_config))
				throw (new Exception("config choose failed"));
			int err = egl.eglGetError();
			if( err != egl.EGL_SUCCESS)
				throw (new Exception("config choose failed with: "+err));
			// Configs are tried in the order EGL returned them, and the first one that yields a
			// window surface is kept in eglConfig.
			for (int i = 0; i < num_config[0]; ++i) {
				// Clears any pending error, so the check after the loop reflects only the last
				// attempt.
				egl.eglGetError();
				eglConfig = configs[i];
				eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, viewSurface, null);
				if(eglSurface != EGL10.EGL_NO_SURFACE)
					break;
				else
					Log.w("egl initialization","config failed: "+ i);
			}
			err = egl.eglGetError();
			// A surface created with a pending error is treated as a failure.
			if(eglSurface == EGL10.EGL_NO_SURFACE  || err != egl.EGL_SUCCESS) {
				throw (new Exception("surface creation failed with: "+err+" error"));
			}
			
			eglContext = egl.eglCreateContext(eglDisplay,eglConfig, EGL10.EGL_NO_CONTEXT, null);
			if(eglContext == EGL10.EGL_NO_CONTEXT)
				throw (new Exception("surface creation failed"));
			Log.w("java view","making current");
			if(!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
				throw (new Exception("make current failed"));

			// status becomes false if either the width or the height query fails, and then a
			// query-failed exception is thrown.
			boolean status = true;
			int[] width = new int[1];
			int[] height = new int[1];
			Log.w("java view","setting up egl context");
			if(egl.eglQuerySurface(eglDisplay, eglSurface, egl.EGL_WIDTH, width) && status)
					status = true;
				else
					status = false;
			
			if(egl.eglQuerySurface(eglDisplay, eglSurface, egl.EGL_HEIGHT, height) && status)
				status = true;
			else
				status = false;
			
			if(status) {
				// Native code gets the surface size in pixels, then the display density.
				setDimension(width[0],height[0]);
				Resources res = this.getContext().getResources();
				DisplayMetrics metrics = res.getDisplayMetrics();
				setDensity(metrics.density);
				
			} else {
				throw (new Exception("query failed"));
			}
			
		} catch (Exception e) {
			Log.e("java view", e.toString());
			System.exit(0);
		}
		Log.w("java view","egl context initialization complete");
	}
	
	/**
	 * Unbinds, destroys the context and terminates the display, then restores the sentinels so
	 * initEgl will run its setup again. It needs egl, which only initEgl sets.
	 */
	public void cleanUpEgl() {
		egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroyContext(this.eglDisplay, this.eglContext);
		egl.eglTerminate(this.eglDisplay);
		eglDisplay = EGL10.EGL_NO_DISPLAY;
		eglSurface = EGL10.EGL_NO_SURFACE;
		eglContext = EGL10.EGL_NO_CONTEXT;
	}
	
	public void swapBuffers(){
		egl.eglSwapBuffers(eglDisplay, eglSurface);
	}

	public void setAdvertManager(AdvertiseManager manager) {
		adManager = manager;
	}
	
	/**
	 * Blocks the caller until GameLoop returns on the game thread. It then clears the static state
	 * so the next surfaceCreated starts a fresh thread. If interrupted, that state is left as it
	 * was.
	 */
	public void requestStop() {
		// wait for the game thread to finish
		try {
			gameThread.join();
			gameThread = null;
			gameStarted = false;
		} catch (InterruptedException e) {
			Log.d("interrupt","interrupted exception in requestStop");
		}
	}
}
