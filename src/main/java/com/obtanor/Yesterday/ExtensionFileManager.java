/*
 * Manages the main expansion file through the Play expansion downloader library. The constructor
 * fixes the expected size and version that the name, path and existence checks use.
 * tryDownloadExpansion starts the downloader service when needed and creates the client stub,
 * which onActivityStart and onActivityStop then connect and disconnect. Once connected, the
 * service reports through onDownloadStateChanged, which turns states into
 * IDownloadingResponseListener results, and onDownloadProgress, which drives the optional progress
 * dialog. The stub exists only after tryDownloadExpansion returned true, so connecting does
 * nothing before that.
 */
package com.obtanor.Yesterday;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;

import com.obtanor.Yesterday.demo.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;

//expansion files helper
public class ExtensionFileManager implements IDownloaderClient
{
	private Context context = null;	
	//downloader
	private IStub downloaderStub = null;
	//progress dialog
	private ProgressDialog dialog = null;
	//download response listener
	private IDownloadingResponseListener responseListener = null;
	//expansion file version and size
	private int resFileVersion = 0;
	/**
	 * resFileSize is the exact byte count an existing file must have, and resFileVersion goes into
	 * the file name.
	 */
	private int resFileSize = 0;
	
	private final static String EXP_PATH = "/Android/obb/";
	private IDownloaderService downloaderService = null;
	
	public ExtensionFileManager(Context context) { 
		this.context = context;
		// Chooses between the big and small expansion-file settings in resources.
		if (context.getResources ().getBoolean (R.bool.expansion_file_should_use_big))
		{
			resFileSize = context.getResources ().getInteger (R.integer.expansion_file_size_big);
			resFileVersion = context.getResources ().getInteger (R.integer.expansion_file_version_big);
		}
		else{
			resFileSize = context.getResources ().getInteger (R.integer.expansion_file_size_small);
			resFileVersion = context.getResources ().getInteger (R.integer.expansion_file_version_small);
		} 
		try{
			// Replaces the version read above with the package versionCode; the resource value
			// survives only if this lookup fails.
			resFileVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException ex){
			Log.d ("version code", "can't access to version code field");
		}
	}
	
	public void setProgressDialog(ProgressDialog dialog) { this.dialog = dialog; }
	
	public void setDownloadingResponseListener(IDownloadingResponseListener listener) { responseListener = listener; }
	public String getWritablePath() { 
		// The second call's result is discarded and it is made only for its effect of ensuring the
		// Profiles directory exists; the returned path is the external files root.
		String path = context.getExternalFilesDir(null).getAbsolutePath(); 
		context.getExternalFilesDir("Profiles").getAbsolutePath();
		return path;
	}
	public String getResFileName() { 
		// true selects the main file rather than a patch, giving a name of the form
		// main.<version>.<package>.obb.
		return Helpers.getExpansionAPKFileName(context, true, resFileVersion);
	}
	
	public boolean expansionFilesDelivered() {
		// Succeeds only if the file exists with exactly resFileSize bytes; the final false keeps a
		// mismatched file instead of deleting it.
		return Helpers.doesFileExist(
				context, getResFileName(), resFileSize, false);
	}
	
	public String getResFilePath(){
        	String mainFilename = getResFileName();
		File root = Environment.getExternalStorageDirectory();
		File expPath = new File (root.toString() + EXP_PATH + context.getPackageName());
		return expPath.getAbsolutePath() + File.separator + mainFilename;
	}
			
	public boolean tryDownloadExpansion() throws PackageManager.NameNotFoundException{
		//downloading service handler
		boolean result = false;
		// The pending intent relaunches this context's class when the download notification is
		// tapped, and CLEAR_TOP closes activities above an existing instance.
		Intent launchIntent = new Intent (context, context.getClass());
		launchIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | 
			Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity (context, 0, launchIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Returns NO_DOWNLOAD_REQUIRED when the file is already present; otherwise it starts the
		// service and reports whether a download or a license check is needed.
		int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired (
				context, pendingIntent, ExtensionDownloaderService.class);
				
		if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
		{
			if (startResult == DownloaderClientMarshaller.DOWNLOAD_REQUIRED)
				Log.d("extension", "downloading service returned download required");
			else
				Log.d("extension", "downloading service returned checking lvl reqiured");
			// The stub is created only on this path, so the connect calls and onServiceConnected
			// depend on this method having returned true.
			downloaderStub = DownloaderClientMarshaller.CreateStub (this, ExtensionDownloaderService.class);
			result = true;
		}
		else
		{
			Log.d("extension", "downloading service returned that extension already exits");
		}
		// true when a download or license check was started, false when the expansion is already
		// delivered.
		return result;
	}
	
	public void onActivityStart ()
	{
		if (downloaderStub != null)
			downloaderStub.connect (context);
	}
	
	public void onActivityStop ()
	{
		if (downloaderStub != null)
			downloaderStub.disconnect (context);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//downloading service interface
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onServiceConnected(Messenger m) {
		Log.d("extension", "onServiceConnected called");
		downloaderService = DownloaderServiceMarshaller.CreateProxy (m);
		// Gives the service the stub's messenger so it can send state and progress callbacks back
		// to this object.
		downloaderService.onClientUpdated (downloaderStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		Log.d("extension", "onDownloadStatusChanged called");
		// Only completion, the four failure states and the pause states reach the listener, folded
		// into SUCCESS, FAILED or PAUSED; downloading, idle and connecting states are only logged.
		switch (newState)
		{
			case IDownloaderClient.STATE_DOWNLOADING:
			{
				Log.d ("downloader", "state downloading"); 
				break;
			}
			case IDownloaderClient.STATE_IDLE:{
					Log.d ("downloader", "state idle");
					break;
			}
			case IDownloaderClient.STATE_CONNECTING:
			case IDownloaderClient.STATE_FETCHING_URL:
			{
				Log.d ("downloader", "state connecting");
				break;
			}
			case IDownloaderClient.STATE_COMPLETED:
			{
				Log.d ("downloader", "state completed");
				if (responseListener != null)
				{
					responseListener.onResultAvailable(IDownloadingResponseListener.DownloadingResult.DOWNLOADING_RESULT_SUCCESS);
				}
				break;
			}
			case IDownloaderClient.STATE_FAILED:
			case IDownloaderClient.STATE_FAILED_CANCELED:
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
			{
				Log.d ("downloader", "state failed");
				if (responseListener != null)
				{
					responseListener.onResultAvailable (IDownloadingResponseListener.DownloadingResult.DOWNLOADING_RESULT_FAILED);
				}
				break;
			}
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:{
				Log.d ("downloader", "state paused by request");
				if (responseListener != null)
				{
					responseListener.onResultAvailable(IDownloadingResponseListener.DownloadingResult.DOWNLOADING_RESULT_PAUSED);
				}
				break;
			}
			case IDownloaderClient.STATE_PAUSED_ROAMING:
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			{
				Log.d ("downloader", "state paused roaming or sdcard_unavailable");
				if (responseListener != null)
				{
					responseListener.onResultAvailable(IDownloadingResponseListener.DownloadingResult.DOWNLOADING_RESULT_PAUSED);
				}
				break;
			}
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			{
				Log.d ("downloader", "state permissions required");
				if (responseListener != null)
				{
					responseListener.onResultAvailable(IDownloadingResponseListener.DownloadingResult.DOWNLOADING_RESULT_PAUSED);
				}
				break;
			}
			default:{
				Log.d ("downloader", "state unknown");
			}
			break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		Log.d("extension", "onDownloadProgress called");
		// Progress is ignored until setProgressDialog has supplied a dialog.
		if (dialog != null)
		{
			// Both byte counts are shifted right by 8, dividing by 256, so large files still fit
			// in an int without changing the ratio; a 1,000,000-byte total gives a maximum of
			// 3906.
			dialog.setMax ((int)(progress.mOverallTotal >> 8));
			dialog.setProgress ((int) (progress.mOverallProgress >> 8));
			dialog.setMessage (Helpers.getDownloadProgressString (
					progress.mOverallProgress, 
					progress.mOverallTotal));
		}
	}
}
