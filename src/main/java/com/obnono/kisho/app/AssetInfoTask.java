package com.obnono.kisho.app;

import java.io.IOException;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's tags off the main thread and hands them to the callback on the main thread
 * (null when nothing can be read). It closes the asset's descriptor when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails>
{

	AssetInfoTask(MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected final TrackDetails doInBackground(AssetFileDescriptor... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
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
				files[0].close();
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
