// Stand-in for the expansion-file downloader library: messages that clients send the service.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
	/** Registers the client whose Messenger is the message's replyTo. */
	public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				msg.replyTo = clientMessenger;
				try {
					service.send(msg);
				} catch (RemoteException e) {
					Log.e("downloader", "service unreachable: " + e);
				}
			}
		};
	}
}
