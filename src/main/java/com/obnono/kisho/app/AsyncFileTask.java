package com.obnono.kisho.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background, then tells the listener whether all were deleted.
 */
final class AsyncFileTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteResultListener listener;

	AsyncFileTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for(String path : paths) {
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDeleteResult(deleted);
	}
}
