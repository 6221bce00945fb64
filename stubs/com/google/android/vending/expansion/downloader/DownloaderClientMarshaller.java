// Stand-in for the expansion-file downloader library: starts the service and carries its messages
// to the client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final int DOWNLOAD_REQUIRED = 2;

	/** Service to client: the new state in arg1. */
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	/** Service to client: PARAM_OVERALL_TOTAL and PARAM_OVERALL_PROGRESS in the data. */
	public static final int MSG_ONDOWNLOADPROGRESS = 11;
	public static final String PARAM_OVERALL_TOTAL = "overallTotal";
	public static final String PARAM_OVERALL_PROGRESS = "overallProgress";
	public static final String EXTRA_PENDING_INTENT = "pendingIntent";

	/**
	 * No licence answer has named the expansion files here, so the service is started to ask for
	 * them.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) {
		// Always starts the service and answers LVL_CHECK_REQUIRED. The library first checks its
		// download records and may answer NO_DOWNLOAD_REQUIRED without starting anything.
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return LVL_CHECK_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
					client.onDownloadStateChanged(msg.arg1);
				else if (msg.what == MSG_ONDOWNLOADPROGRESS)
					client.onDownloadProgress(new DownloadProgressInfo(
							msg.getData().getLong(PARAM_OVERALL_TOTAL),
							msg.getData().getLong(PARAM_OVERALL_PROGRESS)));
			}
		});
		final ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				client.onServiceConnected(new Messenger(service));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {}
		};
		return new IStub() {
			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context c) {
				c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
			}

			@Override
			public void disconnect(Context c) {
				c.unbindService(connection);
			}
		};
	}
}
