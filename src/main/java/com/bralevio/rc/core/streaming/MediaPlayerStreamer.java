/*
 * Plays a stream URL through Android's MediaPlayer for a Streamer, and reports preparation,
 * buffering, completion and errors back to it. Call setUrl before run(). run() calls start(),
 * which waits for the previous player, resolves HTTP redirects by hand, takes audio focus and
 * prepares the player asynchronously; onPrepared then starts playback. The prepared and complete
 * flags control what position and duration queries return. A null player field means no player is
 * active; stop, onError and a failed setup each release the player along with its audio focus and
 * clear the field.
 */
package com.bralevio.rc.core.streaming;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.bralevio.rc.core.data.StreamURL;
import com.bralevio.rc.core.global.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class MediaPlayerStreamer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, 
							MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, 
							MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, 
							Runnable
{
	/**
	 * With 5, the start URL and three redirect targets pass; a fourth target makes the history
	 * size reach five and throws.
	 */
	private static final int MAX_REDIRECTS = 5;
	
	private MediaPlayer player;
	private Streamer streamer;
	/**
	 * Set to true only in onPrepared and reset in start; until then seeks are ignored and queries
	 * return -1.
	 */
	private boolean prepared;
	/**
	 * Set by onCompletion; after that, getPosition reports the duration instead of the player's
	 * position.
	 */
	private boolean complete;
	
	private StreamURL url;
	private String directUrl;
	
	public MediaPlayerStreamer(Streamer streamer)
	{
		this.streamer = streamer;
	}
	
	public void setUrl(StreamURL url)
	{
		this.url = url;
	}
	
	/**
	 * Any exception that escapes start is reported as a non-fatal player-start error rather than
	 * propagating out of run.
	 */
	public void run()
	{
		try
		{
			start();
		}
		catch (Exception e)
		{
			Logger.logE("MPS: Run failed", e);
			streamer.onError(new ErrorInfo(	ErrorInfo.Severity.SEVERITY_NON_FATAL, 
					ErrorInfo.Code.CODE_PLAYER_START,
					-1, null, 
					e, null, null, Logger.contextString("MediaPlayerStreamer", "run", "")));
		}
	}
	
	private void start()
	{
		Logger.logV("MPS start: " + url.getURL());
		// A call made while another start is in progress does nothing.
		if (! streamer.launching)
		{
			streamer.launching = true;
			streamer.waitForPrevious();

			try
			{
				directUrl = followRedirect(url.getURL(), null);
				Logger.logV("MPS direct URL: " + directUrl);
				
				streamer.requestAudioFocus();
				
				// Reset so that position and duration read -1 until the new player reports
				// prepared.
				prepared = false;
				complete = false;

				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setWakeMode(streamer.service, PowerManager.PARTIAL_WAKE_LOCK);
				player.setDataSource(directUrl);
				player.setOnPreparedListener(this);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
				player.setOnInfoListener(this);
				player.setOnBufferingUpdateListener(this);
				player.setOnSeekCompleteListener(this);
				// Returns at once; onPrepared or onError arrives later through the listeners set
				// above.
				player.prepareAsync();
			}
			catch (Exception e)
			{
				Logger.logE("MPS.start failed.", e);
				// A player that failed its setup is released, with its audio focus, so it does not look working.
				release(player);
				player = null;
				streamer.onError(new ErrorInfo(ErrorInfo.Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_START,
						-1, null, e, null, null, Logger.contextString("MediaPlayerStreamer", "start", "")));
			}

			// Reached on both paths because the catch does not rethrow, so a failed setup does not
			// block later starts.
			streamer.launching = false;
		}
	}
	
	/**
	 * Follows HTTP 301/302 redirects manually before handing the URL to the player.
	 * @param srcUrl
	 * @param history urls already visited, or null
	 * @return direct url (no or follow redirects)
	 */
	private String followRedirect(String srcUrl, Set<String> history) throws IOException
	{
		// Also matches "https"; a URL without this prefix is returned unchanged.
		if (srcUrl.startsWith("http"))
		{
			if (history == null)
			{
				history = new HashSet<String>();
			}
			// The same set is passed down each recursive call, so a loop such as A to B to A is
			// detected.
			if (history.contains(srcUrl))
			{
				throw new IOException("Circular redirect: " + srcUrl);
			}
			history.add(srcUrl);
			if (history.size() == MAX_REDIRECTS)
			{
				throw new IOException("Too many redirects.");
			}
			HttpParams httpParameters = new BasicHttpParams();
			// With redirects off, the client returns the 301 or 302 response itself, so its
			// Location header can be read here.
			HttpClientParams.setRedirecting(httpParameters, false);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(srcUrl);
			HttpContext context = new BasicHttpContext();
			HttpResponse response = httpClient.execute(httpget, context);
			// Only the status and headers are used, so the connection is closed at once; a live body never ends.
			httpClient.getConnectionManager().shutdown();
			// Only 302 and 301 are followed; any other status returns the current URL as the
			// direct one.
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP || response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_MOVED_PERM)
			{
				Header[] loc = response.getHeaders("Location");
				if (loc.length == 0)
				{
					throw new IOException("No Location header.");
				}
				String newUrl = new URL(new URL(srcUrl), loc[0].getValue()).toString();
				srcUrl = followRedirect(newUrl, history);
			}
		}
		
		return srcUrl;
	}
	
	/**
	 * Does nothing for null. It does not clear the field, so callers set player to null
	 * themselves.
	 */
	void release(MediaPlayer player)
	{
		Logger.logV("MPS release: " + player);
		if (player != null)
		{
			streamer.abandonAudioFocus();
			player.release();
		}
	}
	
	public void setPosition(int position)
	{
		Logger.logV("MPS setPosition position: " + position + " player=" + player + " prepared=" + prepared + " complete=" + complete);
		if (player != null && prepared)
		{
			try
			{
				player.seekTo(position);
			}
			catch (Exception ex)
			{
				Logger.logV("MPS seekTo exception: " + ex);
			}
		}
	}
	
	/**
	 * Example: a finished 180000 ms track returns 180000 even if the player's own position reads
	 * differently; -1 means no prepared player.
	 */
	public int getPosition()
	{
		if (player != null && prepared)
		{
			int duration = getDuration();
			if (complete && duration >= 0)
			{
				return duration;
			}
			try
			{
				return player.getCurrentPosition();
			}
			catch (Exception e)
			{
				return -1;
			}
		}
		return -1;
	}
	
	public int getDuration()
	{
		if (player != null && prepared)
		{
			try
			{
				return player.getDuration();
			}
			catch (Exception e)
			{
				return -1;
			}
		}
		return -1;
	}
	
	@Override
	public void onPrepared(MediaPlayer player)
	{
		Logger.logV("MPS onPrepared.");
		// A session stopped while this player was set up, before stop() could see it, does not start it.
		if (!streamer.canStop())
		{
			stop();
			return;
		}
		prepared = true;
		streamer.onPrepare();
		streamer.anySuccess = true;
		// Uses the callback's argument, which shadows the field.
		player.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Logger.logE("MPS onError: what=" + what + " extra=" + extra);
		
		// Releases the field's player, not mp, and clears it so isWorking reports false.
		release(player);
		player = null;

		String message = "";
		
		// The message has the form "what/extra", e.g. "MEDIA_ERROR_SERVER_DIED/unknown(0)".
		switch (what)
		{
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				message += "MEDIA_ERROR_SERVER_DIED";
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				message += "MEDIA_ERROR_UNKNOWN";
				break;
			default:
				message += "unknown(" + what + ")";
				break;
		}
		message += "/";
		switch (extra)
		{
			case Integer.MIN_VALUE:
				message += "maybe connection refused(-2147483648)";
				break;
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				message += "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
				break;
			default:
				message += "unknown(" + extra + ")";
				break;
		}
		
		ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_ERROR,
				-1, url.getURL(), null, null, message, Logger.contextString("MediaPlayerStreamer", "onError", ""));
		streamer.onError(errorInfo);
		
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	void pause()
	{
		int pos = getPosition();
		int dur = getDuration();
		Logger.logV("MPS pause: " + pos + "/" + dur);
		
		if (player != null)
		{
			// Buffering updates stop reaching the streamer while paused; resume attaches the
			// listener again.
			player.setOnBufferingUpdateListener(null);
			player.pause();
		}
	}
	
	void resume()
	{
		int pos = getPosition();
		int dur = getDuration();
		Logger.logV("MPS Resume: " + pos + "/" + dur);
		
		if (player != null)
		{
			// Example: position 60000 with duration 60000 reports completion instead of
			// restarting; with duration -1, the player always restarts.
			if (dur >= 0 && pos >= dur)
			{
				onCompletion(player);
			}
			else
			{
				player.start();
				player.setOnBufferingUpdateListener(this);
			}
		}
	}
	
	void stop()
	{
		Logger.logV("MPS stop.");
		
		if (player != null)
		{
			// The field is cleared before stopping so isWorking and other callers stop seeing this
			// player at once.
			final MediaPlayer localPlayer = player;
			player = null;
			if (localPlayer.isPlaying())
			{
				localPlayer.stop();
			}
			release(localPlayer);
		}
	}
	
	void setVolume(float volume)
	{
		if (player != null)
		{
			player.setVolume(volume, volume);
		}
	}
	
	boolean isWorking()
	{
		return player != null;
	}
	
	public boolean isPlaying()
	{
		return isWorking() && player.isPlaying();
	}
	
	@Override
	public void onCompletion(MediaPlayer player)
	{
		Logger.logV("MPS onCompletion.");
		complete = true;
		streamer.onCompletion();
	}
	
	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra)
	{
		Logger.logV("MPS onInfo: what=" + what + " extra=" + extra);
		// False means the info event is not treated as handled.
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer player, int percent)
	{
		Logger.logV("MPS onBufferingUpdate: " + percent);
		streamer.onBufferingUpdate(percent);
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		// Position and duration are read here only for the log line.
		int pos = getPosition();
		int dur = getDuration();
		Logger.logV("MPS onSeekComplete: " + pos + "/" + dur);
	}
}
