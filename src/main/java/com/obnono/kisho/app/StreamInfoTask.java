package com.obnono.kisho.app;

import java.io.IOException;
import java.util.HashMap;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a remote track from its URL off the main thread and hands them to the
 * callback on the main thread (null when nothing can be read).
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackDetails>
{

	StreamInfoTask(MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected final TrackDetails doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The two-argument form takes a URL; the one-argument form takes a file path only.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new TrackDetails(retriever);
		}
		catch(RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected final void onPostExecute(TrackDetails details)
	{
		callback.onMetadataLoaded(details);
	}

	private final MetadataCallback callback;
}
