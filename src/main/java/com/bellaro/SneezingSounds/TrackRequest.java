/*
 * Runs one AsyncTask that opens the item's fileName as a Uri with MediaMetadataRetriever and
 * extracts artist, title and album. On success the task returns a TrackResult; on failure it
 * records an error message and code and returns null. onPostExecute routes these to onResult or
 * onError, and stop cancels the task so neither callback fires.
 */
package com.bellaro.SneezingSounds;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's tags (artist, title, album) off the main thread and calls back on the main thread.
 */
final class TrackRequest
	{
	/**
	 * Receives the outcome of a TrackRequest on the main thread.
	 */
	interface Callback
		{
		void onResult(TrackResult result);

		void onError(String error, int responseCode);
		}

	/** Response code when the track's file can't be opened */
	static final int ERROR_OPENING = -1;

	/** Response code when the track's tags can't be read */
	static final int ERROR_READING = -3;

	private final Context context;
	private final AudioItem item;
	private final Callback callback;
	private Task task;

	TrackRequest(Context context, AudioItem item, Callback callback)
		{
		this.context = context;
		this.item = item;
		this.callback = callback;
		}

	/**
	 * Starts reading the track's tags.
	 */
	void start()
		{
		// An AsyncTask executes only once, so each start makes a fresh Task, and stop reaches only
		// the latest one.
		task = new Task();
		task.execute();
		}

	/**
	 * Stops the request: no callback follows.
	 */
	void stop()
		{
		if (task != null)
			{
			// cancel(false) lets doInBackground finish, but AsyncTask then calls onCancelled
			// instead of onPostExecute, so no callback runs.
			task.cancel(false);
			}
		}

	/**
	 * Reads the tags in the background; the outcome is handed to the callback in onPostExecute,
	 * which a cancelled task never reaches.
	 */
	private final class Task extends AsyncTask<Void, Void, TrackResult>
		{
		/**
		 * Set on the background thread and read in onPostExecute; AsyncTask makes these writes
		 * visible on the main thread.
		 */
		private String error;
		private int responseCode;

		@Override
		protected TrackResult doInBackground(Void... params)
			{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();

			try
				{
				try
					{
					retriever.setDataSource(context, Uri.parse(item.fileName));
					}
				catch (RuntimeException e)
					{
					error = e.getMessage();
					responseCode = ERROR_OPENING;
					// A null result tells onPostExecute to report error and responseCode instead
					// of a result.
					return null;
					}

				try
					{
					String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
					String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);

					// No TrackInfo when the file has none of the three
					if (artist == null && title == null && album == null)
						{
						// A TrackResult holding null info marks an untagged file, unlike a
						// failure, which returns null.
						return new TrackResult(null);
						}

					return new TrackResult(new TrackInfo(artist, title, album));
					}
				catch (RuntimeException e)
					{
					error = e.getMessage();
					responseCode = ERROR_READING;
					return null;
					}
				}
			finally
				{
				// Runs on every path, including the early error returns, so the retriever is
				// always released.
				try
					{
					retriever.release();
					}
				catch (IOException e)
					{
					// Nothing more to release
					}
				}
			}

		@Override
		protected void onPostExecute(TrackResult result)
			{
			if (result != null)
				{
				callback.onResult(result);
				}
			else
				{
				callback.onError(error, responseCode);
				}
			}
		}
	}
