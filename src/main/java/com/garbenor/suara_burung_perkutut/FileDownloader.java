/*
 * Downloads one URI per request on the service's worker thread into a local file. It reports
 * DOWNLOADING, one PROGRESS per chunk read, then DOWNLOADED, CANCELLED or ERROR as local
 * broadcasts built from one request bundle. An existing target is refused unless OVERWRITE is set.
 * HTTP statuses of 400 and above and listed content types are refused before any byte is written.
 * Once the try block is entered, a download that does not complete leaves no file at the target.
 */
package com.garbenor.suara_burung_perkutut;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH and reports the transfer with local broadcasts; each broadcast
 * carries the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST = "com.garbenor.suara_burung_perkutut.FileDownloader.broadcast.";
	private static final String EXTRA = "com.garbenor.suara_burung_perkutut.extra.";

	private volatile boolean cancelled;

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) return;
		// Every broadcast starts from this bundle, so each one carries the request's fields.
		Bundle request = new Bundle();
		request.putString(EXTRA + "FROM_URI", workIntent.getStringExtra(EXTRA + "FROM_URI"));
		request.putString(EXTRA + "TO_PATH", workIntent.getStringExtra(EXTRA + "TO_PATH"));
		request.putString(EXTRA + "AUDIO_CACHE_FILENAME", workIntent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		request.putBoolean(EXTRA + "AUTOPLAY", workIntent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		request.putParcelable(EXTRA + "AUTOPLAY_INTENT", workIntent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));

		String fromUri = workIntent.getStringExtra(EXTRA + "FROM_URI");
		File file = new File(workIntent.getStringExtra(EXTRA + "TO_PATH"));
		// This return comes before the try, so the finally block does not run and the existing
		// file stays untouched; no connection is opened.
		if (file.exists() && !workIntent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcastError(request, "File exists: " + file.getPath());
			return;
		}
		boolean complete = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			URLConnection connection = new URL(fromUri).openConnection();
			String accept = workIntent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection)connection).getResponseCode();
				if (code >= 400) {
					broadcastError(request, "HTTP " + code);
					return;
				}
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = workIntent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lowercased: "Text/HTML; charset=UTF-8" becomes
			// "text/html", so list entries must be lowercase to match.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				broadcastError(request, "Unacceptable content type: " + type);
				return;
			}
			// getContentLength gives -1 when the length is unknown, and that value is broadcast
			// unchanged as TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			broadcast("DOWNLOADING", request);
			byte[] buffer = new byte[8192];
			long receivedBytes = 0;
			// Cancellation is checked before each read, so it takes effect within one chunk; the
			// loop also ends at end of stream, where read returns -1.
			for (int count; !cancelled && (count = in.read(buffer)) >= 0; ) {
				out.write(buffer, 0, count);
				receivedBytes += count;
				Bundle progress = new Bundle(request);
				progress.putLong(EXTRA + "PROGRESS_BYTES", receivedBytes);
				progress.putLong(EXTRA + "TOTAL_BYTES", totalBytes);
				broadcast("PROGRESS", progress);
			}
			// Closing here lets a failing flush on close surface as an error, and clearing out
			// keeps finally from closing the stream again.
			out.close();
			out = null;
			complete = !cancelled;
			broadcast(complete ? "DOWNLOADED" : "CANCELLED", request);
		} catch (IOException e) {
			broadcastError(request, e.toString());
		} finally {
			close(in);
			close(out);
			// Runs after an error, a cancel or an early return inside the try, and removes any
			// file at the target.
			if (!complete) {
				file.delete();
			}
		}
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (IOException e) {
			/* NO-OP */
		}
	}

	private void broadcastError(Bundle request, String message) {
		Bundle extras = new Bundle(request);
		extras.putString(EXTRA + "ERROR_MESSAGE", message);
		broadcast("ERROR", extras);
	}

	private void broadcast(String name, Bundle extras) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
