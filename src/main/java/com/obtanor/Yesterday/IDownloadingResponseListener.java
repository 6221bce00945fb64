package com.obtanor.Yesterday;

//downloading result description
public interface IDownloadingResponseListener{
	/**
	 * Outcome passed to the listener; the manager only sends SUCCESS, FAILED and PAUSED.
	 */
	public enum DownloadingResult{
		DOWNLOADING_RESULT_SUCCESS,				//download completed
		DOWNLOADING_RESULT_FAILED,				//failed to complete downloading
		DOWNLOADING_RESULT_FAILED_CANCELLED,	//cancelled by user
		DOWNLOADING_RESULT_FAILED_UNLICENSED,	//device is not licensed
		DOWNLOADING_RESULT_FAILED_FETCHING_URL,	//failed to fetching downloading urls
		DOWNLOADING_RESULT_PAUSED,				//downloading paused
		DOWNLOADING_RESULT_PAUSED_SDCARD_UNAVAILABLE,			//sd card unavailable
		DOWNLOADING_RESULT_PAUSED_ROAMING,		//roaming mod paused
		DOWNLOADING_RESULT_PAUSED_NEED_CELLULAR_PERMISSION,	//cellular permission required
		/**
		 * wifi disabled, cellular permission required
		 */
		DOWNLOADING_RESULT_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION
	};
	
	public void onResultAvailable(DownloadingResult result);
}
