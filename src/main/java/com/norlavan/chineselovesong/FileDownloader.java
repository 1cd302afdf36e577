/*
 * CANCEL intents are recorded in onStartCommand on the main thread, because the IntentService
 * queue would reach them only after the running download. onHandleIntent skips every intent that
 * has an action, so download requests carry none. Bytes go to a .part file beside the target and
 * are renamed onto it only after a complete, uncancelled read. A request counts as cancelled when
 * its uri's recorded cancel time is at or after its own TIMESTAMP.
 */
package com.norlavan.chineselovesong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP to the given path, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR by local broadcast; each carries the request's
 * extras. A CANCEL stops the downloads of its uri that were asked for before it.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.norlavan.chineselovesong.FileDownloader.";

	/** When each uri's downloads were last cancelled. */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Acted on at once, while an earlier download may still be running.
		if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			// A CANCEL without a TIMESTAMP takes the current time, which covers every request for
			// that uri made up to now.
			cancelTimes.put(intent.getStringExtra("com.norlavan.chineselovesong.extra.FROM_URI"),
					intent.getLongExtra("com.norlavan.chineselovesong.extra.TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null || request.getAction() != null) {
			return;
		}
		String uri = request.getStringExtra("com.norlavan.chineselovesong.extra.FROM_URI");
		File target = new File(request.getStringExtra("com.norlavan.chineselovesong.extra.TO_PATH"));
		File part = new File(target.getPath() + ".part");
		ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(
				"com.norlavan.chineselovesong.extra.UNACCEPTABLE_MIME_TYPES");
		// DOWNLOADING goes out before connecting, so it is sent even when the connection then
		// fails.
		broadcast("DOWNLOADING", request);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			String accept = request.getStringExtra("com.norlavan.chineselovesong.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Only 200 is accepted; any other code becomes an ERROR broadcast with the code in its
			// message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(uri + " answered " + connection.getResponseCode());
			}
			String type = connection.getContentType();
			// Example: Content-Type "text/html; charset=utf-8" is checked as text/html against the
			// list. A missing type or list skips the check.
			if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
				throw new IOException(uri + " is " + type + ", not audio");
			}
			// -1 when the server sends no length. Then done never equals total, and progress is
			// reported only in 64 KiB steps.
			long total = connection.getContentLength();
			long done = 0;
			long reported = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// Checked before each buffer is written, so a CANCEL takes effect within one 8
					// KiB read.
					if (isCancelled(request)) {
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// Reports go out each time at least 64 KiB has come in since the last one, and
					// once when done reaches total. A 200000-byte file gives about three steps
					// plus the final one.
					if (done - reported >= 65536 || done == total) {
						reported = done;
						// new Intent(request) copies the request, so the progress extras do not
						// pile up on the request itself.
						broadcast("PROGRESS", new Intent(request)
								.putExtra("com.norlavan.chineselovesong.extra.PROGRESS_BYTES", done)
								.putExtra("com.norlavan.chineselovesong.extra.TOTAL_BYTES", total));
					}
				}
			}
			// Checked again after the loop, so a cancel that lands after the last read still wins
			// over the rename.
			if (isCancelled(request)) {
				part.delete();
				broadcast("CANCELLED", request);
			} else if (part.renameTo(target)) {
				broadcast("DOWNLOADED", request);
			} else {
				throw new IOException("Unable to write " + target);
			}
		} catch (IOException e) {
			// The partial file is removed on any failure, including a failed rename.
			part.delete();
			broadcast("ERROR", new Intent(request).putExtra("com.norlavan.chineselovesong.extra.ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra("com.norlavan.chineselovesong.extra.FROM_URI"));
		// A request without a TIMESTAMP counts as 0, so any recorded cancel for its uri stops it.
		return cancelTime != null
				&& cancelTime >= request.getLongExtra("com.norlavan.chineselovesong.extra.TIMESTAMP", 0);
	}

	private void broadcast(String name, Intent extras) {
		Intent intent = new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
