package com.obnono.kisho.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast v1 status page (7.html) of a live stream's host off the main thread and
 * hands the status to the callback on the main thread. The page's body holds
 * current,status,peak,max,unique,bitrate,song. On failure the callback gets onError with the
 * stream's URI (-1: not fetched, -3: not parsed) and then PlaybackTrack.empty().
 */
final class MetadataTask extends TrackInfoTask<String, PlaybackTrack>
{

	MetadataTask(PlaybackCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected final PlaybackTrack doInBackground(String... uris)
	{
		uri = uris[0];
		String page;
		try
		{
			URL stream = new URL(uri);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// A Shoutcast server answers 7.html only to browsers; others get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try
			{
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for(int n; (n = in.read(buffer)) != -1;)
				{
					out.write(buffer, 0, n);
				}
				page = out.toString("UTF-8");
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch(IOException e)
		{
			error = -1;
			return null;
		}
		int start = page.toLowerCase().indexOf("<body>");
		int end = page.toLowerCase().indexOf("</body>");
		// The song title may itself hold commas, so it takes the rest of the body.
		String[] fields = start < 0 || end < start ? new String[0] : page.substring(start + 6, end).split(",", 7);
		try
		{
			return new PlaybackTrack(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		}
		catch(NumberFormatException | ArrayIndexOutOfBoundsException e)
		{
			error = -3;
			return null;
		}
	}

	@Override
	protected final void onPostExecute(PlaybackTrack track)
	{
		if(track == null)
		{
			callback.onError(uri, error);
			track = PlaybackTrack.empty();
		}
		callback.onTrackLoaded(track);
	}

	private final PlaybackCallback callback;
	private String uri;
	private int error;
}
