// Stand-in for the expansion-file downloader library's service. Started, it asks the licence
// server which expansion files to fetch; that server can't be had here and its stand-in always
// refuses, so every download ends in STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Bound clients send a client-update request whose reply Messenger is kept; the current state goes
 * to it then and again on each later change.
 */
public abstract class DownloaderService extends Service {
	private int state = IDownloaderClient.STATE_IDLE;
	private Messenger client = null;
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
				client = msg.replyTo;
				sendState();
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		Log.d("downloader", "licence server refused the expansion files");
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		return START_NOT_STICKY;
	}

	private void setState(int newState) {
		state = newState;
		sendState();
	}

	private void sendState() {
		if (client == null)
			return;
		try {
			client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
		} catch (RemoteException e) {
			Log.e("downloader", "client unreachable: " + e);
		}
	}
}
