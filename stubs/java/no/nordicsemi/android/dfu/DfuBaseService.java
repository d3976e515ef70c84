/*
 * Stand-in for Nordic's DFU service (no.nordicsemi.android.dfu.DfuBaseService) and for the
 * wristband's DFU loader it would talk to. The served library has only an abstract service that
 * needs a real device, so this plain Service reads the firmware file it is given, packet by packet
 * as it would send them, and broadcasts the progress that OtaActivity reads: -1 connecting, -2
 * starting, 0..100 as the bytes go, -4 validating, -5 disconnecting, -6 completed. With no device
 * address, or a missing or empty file, it broadcasts BROADCAST_ERROR, and nothing more: -7 (aborted)
 * answers only an abort asked for, which the app never asks.
 */
package no.nordicsemi.android.dfu;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DfuBaseService extends Service {
	private static final String TAG = "DfuBaseService";

	private static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
	private static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME";
	private static final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";
	private static final String EXTRA_FILE_TYPE = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE";
	private static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
	private static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
	private static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";

	private static final int PROGRESS_CONNECTING = -1;
	private static final int PROGRESS_STARTING = -2;
	private static final int PROGRESS_VALIDATING = -4;
	private static final int PROGRESS_DISCONNECTING = -5;
	private static final int PROGRESS_COMPLETED = -6;

	/** Error codes sent as EXTRA_DATA of BROADCAST_ERROR. */
	private static final int ERROR_NO_ADDRESS = 1;
	private static final int ERROR_FILE_NOT_FOUND = 2;
	private static final int ERROR_FILE_EMPTY = 3;
	private static final int ERROR_FILE_IO = 4;

	/** Bytes per packet, as much as one BLE write carries. */
	private static final int PACKET_SIZE = 20;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Each start runs its upload on its own thread and stops the service when done.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// Nordic's service is an IntentService that runs one start at a time on its worker thread;
		// here each start gets its own thread, so two starts upload side by side and their
		// broadcasts interleave.
		new Thread(TAG) {
			@Override
			public void run() {
				if (intent != null) {
					upload(intent.getStringExtra(EXTRA_DEVICE_ADDRESS), intent.getStringExtra(EXTRA_FILE_PATH));
				} else {
					fail(ERROR_NO_ADDRESS);
				}
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	private void upload(String address, String path) {
		if (address == null || address.length() == 0) {
			fail(ERROR_NO_ADDRESS);
			return;
		}
		File file = path == null ? null : new File(path);
		if (file == null || !file.isFile()) {
			fail(ERROR_FILE_NOT_FOUND);
			return;
		}
		long total = file.length();
		if (total == 0) {
			fail(ERROR_FILE_EMPTY);
			return;
		}
		Log.i(TAG, "upload " + file + " (" + total + " bytes) to " + address);
		sendProgress(PROGRESS_CONNECTING);
		sendProgress(PROGRESS_STARTING);
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] packet = new byte[PACKET_SIZE];
			long sent = 0;
			int lastPercent = -1;
			int n;
			while ((n = in.read(packet)) != -1) {
				sent += n;
				int percent = (int) (sent * 100 / total);
				if (percent != lastPercent) {
					sendProgress(percent);
					lastPercent = percent;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "upload failed", e);
			fail(ERROR_FILE_IO);
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "close failed", e);
				}
			}
		}
		sendProgress(PROGRESS_VALIDATING);
		sendProgress(PROGRESS_DISCONNECTING);
		sendProgress(PROGRESS_COMPLETED);
	}

	private void fail(int error) {
		Log.w(TAG, "DFU aborted, error " + error);
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_DATA, error);
		sendBroadcast(intent);
	}

	private void sendProgress(int progress) {
		Intent intent = new Intent(BROADCAST_PROGRESS);
		intent.putExtra(EXTRA_DATA, progress);
		sendBroadcast(intent);
	}
}
