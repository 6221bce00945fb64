/*
 * Hosts a native game in an Android activity. It first checks for an expansion resource file. If
 * the file is present, the game starts at once. Otherwise a download runs behind a progress
 * dialog: success starts the game and failure finishes the activity. Starting hands the language
 * and file paths to native code, then adds an OpenGL surface and an optional ad banner to one
 * frame layout. Lifecycle callbacks are forwarded to the ad and file managers, and native pause
 * and resume are queued 500 ms ahead on a shared Handler, so a pause quickly followed by regained
 * focus cancels out.
 */
package com.obtanor.Yesterday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.obtanor.Yesterday.demo.R;

import java.util.Locale;

public class Yesterday extends Activity implements YesterdayGlSurface.ICallbackSelector, IDownloadingResponseListener {
    static {
	    	// The libraries load when the class initialises, before any native method here can
	    	// run; the codec and audio libraries come ahead of the engine and game libraries.
	    	System.loadLibrary("ogg");
	    	System.loadLibrary("vorbis");
	    	System.loadLibrary("openal");
	    	
	    	System.loadLibrary("avutil");
	    	System.loadLibrary("avcodec");
	    	System.loadLibrary("swresample");
	    	System.loadLibrary("swscale");
	    	System.loadLibrary("avformat");
	    	System.loadLibrary("avfilter");
	    	System.loadLibrary("avdevice");

	    	System.loadLibrary("psengine");
	    	System.loadLibrary("psgame");
	    }

    
    /**
     * The native game entry points: the leave-game dialog's yes button calls killYesterday, and
     * the two delayed runnables call pauseYesterday and resumeYesterday.
     */
    public static native void killYesterday();
    public static native void pauseYesterday();
    public static native void resumeYesterday();
    /**
     * This id ties showDialog and removeDialog to the ProgressDialog built in onCreateDialog.
     */
    static final int LOADING_RESOURCES_DIALOG = 1;

    private static native void nativeSetSystemLanguage(String lang);
    private static native void nativeSetResFilePath(String path);
    private static native void nativeSetWritableFilePath(String path);
    /**
     * focusLost is set by onPause and cleared only when the window regains focus. While it is set,
     * onResume schedules nothing, so the resume is left to onWindowFocusChanged.
     */
    private static boolean focusLost = false;
    private static boolean paused = false;
    private HandledFrameLayout globalLayout = null; 
    private YesterdayGlSurface glview = null;
    private ProgressBar spinner = null;
    private ExtensionFileManager extensionFileManager = null;
    private AdvertiseManager advertManager = null;
    // pause/resume of the native game is posted with a delay so quick focus changes cancel each other
    private Handler handler = new Handler();
    /**
     * The runnable sets paused after the native call, so the flag records which of the two
     * runnables ran last.
     */
    private Runnable pauseRunnable = new Runnable() {
     	@Override
    	   public void run() {
     		 pauseYesterday();
     		 paused = true;
     	}};
    private Runnable resumeRunnable = new Runnable() {
     	@Override
    	   public void run() {
     		 resumeYesterday();
     		 paused = false;
     	}};
	    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("activity", "onCreate called");
	    
	    // Any exception, including a NameNotFoundException from prepareDownloader, is only logged,
	    // which leaves the activity open with an empty layout.
	    try {
	    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	prepareViews();
			extensionFileManager = new ExtensionFileManager(this);
			extensionFileManager.setDownloadingResponseListener(this);
	    	if (extensionFileManager.expansionFilesDelivered()) {
	    		Log.d("activity", "expansion file exists. Let's start");
	    		startApplication();
	    	} else {
	    		Log.d("activity", "expansion file doesn't exist. Let's download it!");
	    		prepareDownloader();
	    	}
	    } catch (Exception e) {
	    	Log.e("exception", "yesterday failed");
	    	Log.e("exception", String.valueOf(e.getMessage()));
	    	
	    }
	}


	/**
	 * The spinner is created hidden and unattached; showSpinner adds it to the layout and removes
	 * it again.
	 */
	private void prepareViews() {

    	globalLayout = new HandledFrameLayout (this);
    	globalLayout.setForegroundGravity(Gravity.CENTER | Gravity.BOTTOM);
    	
    	spinner = new ProgressBar(this);
    	spinner.setVisibility(View.GONE);
    	spinner.setIndeterminate(true);

    	setContentView(globalLayout);
    	
	}
    /**
     * Language and both paths reach native code before the GL surface exists. Clearing
     * extensionFileManager afterwards makes onStart, onStop and onCreateDialog skip it from then
     * on.
     */
    private void startApplication() {
		nativeSetSystemLanguage(Locale.getDefault().getLanguage());  
		nativeSetResFilePath(extensionFileManager.getResFilePath());
		nativeSetWritableFilePath(extensionFileManager.getWritablePath());
		extensionFileManager = null;
		// drop the loading dialog
		removeDialog(LOADING_RESOURCES_DIALOG);
    	
		advertManager = new AdvertiseManager(this);
		
    	glview = new YesterdayGlSurface(this);
    	glview.setAdvertManager(advertManager);
		glview.setCallbackSelector(Yesterday.this);
    	// The view changes are posted to the layout's handler, so they run on that handler's
    	// thread even when startApplication is reached from the download callback.
    	globalLayout.getHandler().post(new Runnable() {
    	    public void run() {
    	    	 globalLayout.addView(glview);   	    	
    	    	//then advertisement
     	    	if (advertManager.isAdwhirlShown()) {
     	    		// The ad size is multiplied by the screen density, so 320 by 50 at a density
     	    		// of 1.5 becomes a 480 by 75 pixel banner.
     	    		float scale = getResources().getDisplayMetrics().density;
        	    	globalLayout.addView(advertManager.getAdwhirlBannerLayout(), new FrameLayout.LayoutParams((int)(advertManager.getAdHorizontalSize()*scale), (int)(advertManager.getAdVerticalSize()*scale),Gravity.CENTER));
     	    	}
    	    }
    	});

	}

	/**
	 * If tryDownloadExpansion starts a download, the spinner and progress dialog stay up until
	 * onResultAvailable reports. A false result means the file was already verified, so the game
	 * starts directly.
	 */
	private void prepareDownloader() throws PackageManager.NameNotFoundException {
    	if (extensionFileManager.tryDownloadExpansion()) {
    		Log.d("activity", "downloader started");
    		showSpinner(1);
    		showDialog(LOADING_RESOURCES_DIALOG);
    	} else {
    		Log.d("activity", "something strange: downloader checked file successfuly, we can start application");
    		startApplication();
    		
    	}

    }
    
    
    // progress dialog shown while the expansion file is downloaded
	@Override
	protected Dialog onCreateDialog(int id) {

	    // Any id other than LOADING_RESOURCES_DIALOG returns null. The progress dialog is handed
	    // to the file manager, which can update it, only while that manager still exists.
	    Dialog dialog=null;
	    switch(id) {
	    case LOADING_RESOURCES_DIALOG:
	    	ProgressDialog progressDialog = new ProgressDialog(this);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        progressDialog.setMessage("Loading...");
	        if (extensionFileManager != null)
	        	extensionFileManager.setProgressDialog(progressDialog);
	        dialog = progressDialog;
	    }

	    return dialog;
	}
    
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d("activity", "onWindowFocusChanged called with focus = " + hasFocus);
		// Resumes after a pause, also one still pending, which is cancelled. Clearing focusLost
		// lets later onResume calls resume directly again.
		if (hasFocus && focusLost) {
			focusLost = false;
			handler.removeCallbacks(resumeRunnable);
			handler.removeCallbacks(pauseRunnable);
			handler.postDelayed(resumeRunnable, 500);
		}
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	if (advertManager != null)
    		advertManager.onResume();
		Log.d("activity", "onResumeCalled");
		// For example, onPause at 0 ms queues a pause for 500 ms. onResume at 200 ms then does
		// nothing because focusLost is set. Focus returning at 300 ms cancels the pause and queues
		// a resume for 800 ms, so the native game is never paused.
		if (!focusLost) {
			handler.removeCallbacks(pauseRunnable);
			handler.removeCallbacks(resumeRunnable);
			handler.postDelayed(resumeRunnable, 500);
		}
    }
	
	@Override
	protected void onPause() {
    	super.onPause();
    	if (advertManager != null)
    		advertManager.onPause();
		Log.d("activity", "onPauseCalled");
		// Both pending runnables are removed first, so only the latest request among pause and
		// resume can run.
		focusLost = true;
		handler.removeCallbacks(pauseRunnable);
		handler.removeCallbacks(resumeRunnable);
		handler.postDelayed(pauseRunnable, 500);
	}
        
    @Override
    protected void onStop() {
    	super.onStop();
    	if (advertManager != null)
    		advertManager.onStop();
    	if (extensionFileManager != null)
    		extensionFileManager.onActivityStop();
    	Log.e("activity", "onStop called");
    }

    
    @Override
    protected void onDestroy() {
    	if (advertManager != null) {
    		advertManager.onDestroy();
    		advertManager.interruptAdvertThread();
    	}
		Log.e("activity", "onDestroy called");
    	// When finishing, rendering is stopped and the JNI surface reference is cleared.
    	// System.exit(0) then ends the process, so super.onDestroy runs only when the activity is
    	// destroyed without finishing.
    	if (isFinishing()) {
     	    if (glview != null) {
     	    	glview.requestStop();
     	    	glview = null;
     	    }    
     	    
     	    YesterdayGlSurface.setSurfaceForJniCalls(null);
 	    	System.exit(0);
    	}
        super.onDestroy();
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		if (advertManager != null)
			advertManager.onStart();
		if (extensionFileManager != null)
			extensionFileManager.onActivityStart();
		Log.e("activity", "onStart called");
	}
	
	@Override
	protected void onRestart() {
	    super.onRestart();
		Log.e("activity", "onRestart called");
	}
	
    @Override
	public void onBackPressed() {
    	// The ad manager may consume the press. Otherwise the game's onBackEvent decides: 0 lets
    	// the default handling close the activity, and any other value means the game handled it.
    	// Before the game starts, the default always applies.
    	if (advertManager != null && advertManager.onBackPressed())
    		return;
    	if (glview != null) {
     		if (glview.onBackEvent() == 0)
     			super.onBackPressed();
    	} else {
    		super.onBackPressed();
    	}
	}	
    @Override
	public void showSpinner(int show) {
		if (spinner == null)
			return;
		if (show != 0) {
			Log.d("spinner", "enable spinner");			
			globalLayout.getHandler().post(new Runnable() {
				 
			    public void run() {
					spinner.setVisibility(View.VISIBLE);
					globalLayout.addView(spinner, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			    	globalLayout.invalidate();
			    }
			});
		} else {
			Log.d("spinner", "disable spinner");			
			globalLayout.getHandler().post(new Runnable() {
			    public void run() {
			    	spinner.setVisibility(View.GONE);
			    	globalLayout.removeView(spinner);
			    	globalLayout.invalidate();
			    }
			});
		}
	}
    
    @Override
	public void showNotification(String lang) {
     	Log.d("show notification", "let's show notification with language "+lang);
    	int quest_id; int quest_answ_yes_id; int quest_answ_no_id;
     	// Each language code picks its own set of question and button strings, and any other code,
     	// such as "pt", falls back to the uk set.
     	if (lang.equals("fr")) {
     		quest_id = R.string.leave_game_fr;
     		quest_answ_yes_id = R.string.leave_game_answ_yes_fr;
     		quest_answ_no_id = R.string.leave_game_answ_no_fr;
     	} else if (lang.equals("de")) {
     		quest_id = R.string.leave_game_de;
     		quest_answ_yes_id = R.string.leave_game_answ_yes_de;
     		quest_answ_no_id = R.string.leave_game_answ_no_de;
     	} else if (lang.equals("es")) {
     		quest_id = R.string.leave_game_sp;
     		quest_answ_yes_id = R.string.leave_game_answ_yes_sp;
     		quest_answ_no_id = R.string.leave_game_answ_no_sp;
     	} else if (lang.equals("it")) {
     		quest_id = R.string.leave_game_it;
     		quest_answ_yes_id = R.string.leave_game_answ_yes_it;
     		quest_answ_no_id = R.string.leave_game_answ_no_it;
     	} else {
     		quest_id = R.string.leave_game_uk;
     		quest_answ_yes_id = R.string.leave_game_answ_yes_uk;
     		quest_answ_no_id = R.string.leave_game_answ_no_uk;
     	}
		// The dialog is built inside the posted runnable, which captures the three ids as
		// effectively final locals. No just closes the dialog, while yes calls killYesterday.
		globalLayout.getHandler().post(new Runnable() {
			   public void run() {
				   AlertDialog.Builder myAlertDialog=new AlertDialog.Builder(Yesterday.this);    
				   myAlertDialog.setMessage(quest_id);
				   myAlertDialog.setPositiveButton(quest_answ_yes_id, new DialogInterface.OnClickListener() {
				   		public void onClick(DialogInterface dialog, int which) {
				   			killYesterday();
				   		}
				   });
				   myAlertDialog.setNegativeButton(quest_answ_no_id, null);
				   myAlertDialog.show();
			    }
		});
    		
	}

	@Override
	public void onResultAvailable(DownloadingResult result) {
		// Success starts the game, and every failure kind finishes the activity. Paused states
		// only log, leaving the progress dialog up while the downloader waits.
		switch (result) {
		case DOWNLOADING_RESULT_SUCCESS:
			Log.d("downloading", "downloading resources successful. start");
			
			startApplication();
			break;
		case DOWNLOADING_RESULT_FAILED:
		case DOWNLOADING_RESULT_FAILED_CANCELLED:
		case DOWNLOADING_RESULT_FAILED_UNLICENSED:
		case DOWNLOADING_RESULT_FAILED_FETCHING_URL:			
			Log.d("downloading", "downloading resources failed. final");			
			finish();			
			break;
		case DOWNLOADING_RESULT_PAUSED:
		case DOWNLOADING_RESULT_PAUSED_SDCARD_UNAVAILABLE:
		case DOWNLOADING_RESULT_PAUSED_ROAMING:
		case DOWNLOADING_RESULT_PAUSED_NEED_CELLULAR_PERMISSION:
		case DOWNLOADING_RESULT_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			Log.d("downloading", "downloading resources paused. wait");
			
			break;
		default:
			break;
		}
	}

}
