/*
 * Plays an internet radio stream over a raw socket. `play` opens the socket, sends an HTTP GET and
 * checks the response status. It then starts a `StreamReader` thread that fills a `StreamBuffer`
 * from the socket. `playLoop` takes chunks from that buffer and plays each one as its own
 * audio/mpeg `Player`, building the next player while the current one sounds. Each loop checks the
 * playing flag in `PlaybackController`'s state, so clearing it ends playback; `stop` closes the
 * socket and both players, and `run` turns failures into status messages.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class StationPlayer
	implements Runnable, Playback
{

	/**
	 * Milliseconds buildPlayer sleeps before waiting for data; it is 0 unless set from outside.
	 */
	public int startDelay;
	/**
	 * Milliseconds between checks of whether the current player is still running; shared by every
	 * instance.
	 */
	public static int pollInterval = 250;
	public String streamUrl;

	public String icyName;
	public InputStream rawStream;
	public SocketConnection socketConnection;
	public OutputStream outputStream;
	public StreamBuffer buffer;
	public Player currentPlayer;
	public Player nextPlayer;
	public VolumeControl volumeControl;
	public VolumeControl previousVolume;
	public VolumeControl nextVolume;
	/**
	 * Level applied to each new player; it starts 10 below PlaybackControl.volume, so 60 gives 50.
	 */
	public int volumeLevel;



	public StationPlayer(String url)
	{
		volumeLevel = PlaybackControl.volume - 10;
		streamUrl = url;
	}

	/**
	 * Security and bad-URL errors always stop playback and report a status. Other errors do so
	 * only while this object is still PlaybackController's current player, so a replaced stream
	 * ends quietly; a message equal to the text "null" is not shown.
	 */
	public void run()
	{
		try {
			new StringBuffer().append(new Date().toString()).append("hungary version").toString();
			play();

		}
		catch (SecurityException se)
		{
			logError("security :", se);
			PlaybackController.stop();
			PlaybackController.getState().setStatus((new StringBuffer()).append("   Check your security settings :").append(se.getMessage()).append("   ").toString());
		}
		catch (ConnectionNotFoundException e)
		{
			logError("security :", e);
			PlaybackController.stop();
			PlaybackController.getState().setStatus((new StringBuffer()).append("   Station URL is not correct :").append(e.getMessage()).append("   ").toString());
		}
		catch (Exception e)
		{
			try
			{
				new StringBuffer().append("final:").append(e.toString()).toString();
				if (PlaybackController.currentPlayer != this)
					return;
				PlaybackController.stop();

				if (!e.getMessage().equals("null"))
				{
					PlaybackController.getState().setStatus((new StringBuffer()).append("   Connection error : ").append(e.getMessage()).append("   ").toString());
				}

			}
			catch (Exception ee)
			{
				new StringBuffer().append("?????==================???? >> ").append(ee.toString()).toString();
			}
		}
	}

	/**
	 * Sends a minimal HTTP/1.1 GET with a Host header and icy-metadata set to 0, so the stream
	 * should carry plain audio with no interleaved metadata. Returns the socket input, positioned
	 * at the response headers.
	 */
	private InputStream openConnection()
		throws IOException
	{
		PlaybackController.getState().setStatus("Connecting...");
		UrlParser urlp = new UrlParser(streamUrl);
		String data = (new StringBuffer()).append("GET ").append(urlp.path).append(" HTTP/1.1\r\n")
			.append("Host: ").append(urlp.host).append("\r\n").append("Accept: */*\r\n")
			.append("icy-metadata: 0\r\n").append("\r\n").toString();
		socketConnection = (SocketConnection)Connector.open((new StringBuffer()).append("socket://").append(urlp.host).append(":").append(urlp.port).toString());

		socketConnection.setSocketOption(SocketConnection.KEEPALIVE, 15);
		outputStream = socketConnection.openOutputStream();
		byte buf[] = data.getBytes();
		for (int i = 0; i < buf.length; i++)
		{
			outputStream.write(buf[i]);
		}

		outputStream.write(13);
		outputStream.flush();
		PlaybackController.getState().setStatus("decoding stream ...");
		return socketConnection.openInputStream();
	}

	/**
	 * Sleeps startDelay, then polls the buffer until a chunk is ready, reporting the fill
	 * percentage meanwhile. Returns null if playback stops first. The player is realized to reach
	 * its VolumeControl and prefetched so that start begins at once.
	 */
	private Player buildPlayer()
		throws Exception
	{
		ByteArrayInputStream byteInput = null;
		Thread.sleep(this.startDelay);
		while (byteInput == null && PlaybackController.getState().playing)
		{
			byteInput = buffer.nextChunk();
			if (byteInput == null)
			{
				new StringBuffer().append("buffering ").append(buffer.getFillPercent()).append("%").toString();
				PlaybackController.getState().setStatus((new StringBuffer()).append("buffering ").append(buffer.getFillPercent()).append("%").toString());
			}
		}
		if (byteInput == null)
		{
			return null;
		}
		Player player = Manager.createPlayer(byteInput, "audio/mpeg");
		player.realize();
		// Leaves volumeControl pointing at the newest player's control; playLoop depends on this
		// and swaps it back.
		volumeControl = (VolumeControl) player.getControl("VolumeControl");
		if (volumeControl != null)
			volumeControl.setLevel(volumeLevel);
		player.prefetch();
		return player;
	}

	/**
	 * Order matters: the response headers are parsed off rawStream before StreamReader starts
	 * reading it, so only audio bytes reach the buffer. A status that does not start with OK
	 * raises an exception, which run reports.
	 */
	private void play()
		throws Exception
	{

		buffer = new StreamBuffer();

		rawStream = openConnection();

		ResponseParser parser = new ResponseParser();
		parser.parse(rawStream);

		icyName = parser.getStationName();
		String result = parser.getStatus();

		if (!result.startsWith("OK"))
		{
			new StringBuffer().append("   please try another station, this one is temporary unavailable : ").append(result).toString();
			throw new Exception((new StringBuffer()).append("station not available :").append(result).toString());
		}

		StreamReader reader = new StreamReader(rawStream, buffer, Settings.bufferCapacity);//remember is a thread
		new Thread(reader).start();
		playLoop();
	}

	private static void logError(String s, Exception e)
	{
		new StringBuffer().append(s).append("\n").append(e.getClass().getName()).append("\n").append(e.getMessage()).toString();
	}

	/**
	 * Each pass starts the current player, builds the next one while it plays, and waits until the
	 * current player leaves STARTED. It then frees that player, and the next one becomes current.
	 * volumeControl is restored after each build, so setVolume reaches the player that is sounding
	 * while the next one's control waits in nextVolume.
	 */
	private void playLoop()
		throws Exception
	{
		currentPlayer = buildPlayer();
		nextPlayer = null;
		nextVolume = volumeControl;
		for (; PlaybackController.getState().playing; currentPlayer = nextPlayer)
		{
			volumeControl = nextVolume;
			if (volumeControl != null) volumeControl.setLevel(volumeLevel);
			currentPlayer.start();
			previousVolume = volumeControl;
			nextPlayer = buildPlayer();
			nextVolume = volumeControl;
			volumeControl = previousVolume;
			// Polls every pollInterval ms; a player leaves STARTED once its chunk has been played
			// through.
			for (; PlaybackController.getState().playing && currentPlayer.getState() == Player.STARTED; Thread.sleep(pollInterval)) { }

			currentPlayer.deallocate();
			currentPlayer.close();
			if (PlaybackController.getState().playing)
			{
				PlaybackController.getState().setStatus("Playing...");
			}
		}

		// Final cleanup; exceptions are ignored because either player may be null or already
		// closed.
		try
		{
			currentPlayer.deallocate();
			currentPlayer.close();
		}
		catch (Exception e) { }
		try
		{
			nextPlayer.deallocate();
			nextPlayer.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Closes the connection first, then both players; exceptions are ignored within each group,
	 * and afterwards the stream and buffer references are dropped.
	 */
	public void stop(String reason)
	{
		try
		{
			socketConnection.close();
			outputStream.close();
			rawStream.close();
		}
		catch (Exception e) { }
		try
		{
			currentPlayer.stop();
			currentPlayer.deallocate();
			currentPlayer.close();
			currentPlayer = null;
			nextPlayer.stop();
			nextPlayer.deallocate();
			nextPlayer.close();
			nextPlayer = null;
		}
		catch (Exception e) { }
		rawStream = null;
		buffer = null;
	}

	/**
	 * Stores the level for players built later and applies it at once to the control of the player
	 * now sounding.
	 */
	public void setVolume(int newVolume)
	{
		volumeLevel = newVolume;
		if (volumeControl != null)
			volumeControl.setLevel(volumeLevel);
	}

}
