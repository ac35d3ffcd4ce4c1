/*
 * Deletes a batch of paths on AsyncTask's background thread and reports one combined result
 * through a DeleteCallback on the main thread.
 */
package com.bellaro.SneezingSounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files whose paths execute(...) gets, off the main thread, then tells its DeleteCallback on the
 * main thread whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// A path that fails, including one that no longer exists, clears success but the loop
			// goes on; an empty batch gives true.
			if (!new File(path).delete()) success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleted(success);
	}
}
