package com.garbenor.suara_burung_perkutut;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths given to execute in the background and reports on the main thread whether all
 * of them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onResult(boolean result);
	}

	private final DeleteResultListener listener;

	public FileDeleter(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			// Every path is tried even after a failure. The result is false if any delete fails,
			// including for a path already gone; no paths gives true.
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the main thread; listener must not be null.
		listener.onResult(result);
	}
}
