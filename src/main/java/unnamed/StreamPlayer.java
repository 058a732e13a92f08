/*
 * Plays an MP3 radio stream over a raw socket: connect sends an HTTP GET, ResponseParser reads the
 * response headers for the status and station name, and a StreamReader thread then fills a
 * StreamBuffer from the same socket. Playback alternates between two MMAPI Players, each built
 * from one buffered chunk. When one starts, the other is prepared from the next chunk, and when
 * one closes, the other is started. Progress and errors go to
 * PlaybackController.getState().setStatus, and each wait and callback checks the controller's
 * playing flag, while stop closes both players and the connection.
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
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class StreamPlayer implements Runnable, PlayerListener, Playback {
    
    /**
     * Counts player starts; play resets it to 0 and startPlayer increments it.
     */
    public static int rollCount = 1;
    public Player player;
    public Player secondPlayer;
    public String stationName;
    public String stationUrl;
    public StreamBuffer bufferStream;
    /**
     * Delay taken before each chunk is fetched, copied from Settings.bufferMillis when playback
     * starts.
     */
    public int bufferMillis;

    /**
     * Starts 10 below the shared volume, for example 70 when PlaybackControl.volume is 80, and
     * setVolume replaces it.
     */
    public int volume = PlaybackControl.volume - 10;
    public InputStream inputStream;
    public SocketConnection connection;
    public OutputStream outputStream;
    public VolumeControl volumeControl;
    public VolumeControl secondVolumeControl;

    public StreamPlayer(String stationUrl) {
        this.stationUrl = stationUrl;
    }

    /**
     * Handlers run in this order: a security error, a bad URL, an Error such as running out of
     * memory, then any other exception. The first three always stop playback and report a status.
     * The last acts only while this object is still PlaybackController.currentPlayer, so a failing
     * old stream does not stop a newer one.
     */
    public final void run() {
        try {
            new StringBuffer().append(new Date()
                    .toString()).append("hungary version").toString();
            play();
        } catch (SecurityException e) {
            logError("security :", e);
            PlaybackController.stop();
            PlaybackController.getState()
                    .setStatus(new StringBuffer().append(
                            "   Check your security settings :")
                            .append(e.getMessage()).append("   ").toString());
        } catch (ConnectionNotFoundException e) {
            logError("security :", e);
            PlaybackController.stop();
            PlaybackController.getState()
                    .setStatus(new StringBuffer().append(
                            "   Station URL is not correct :")
                            .append(e.getMessage()).append("   ").toString());
        } catch (Error e) {
            //out of mem
            PlaybackController.stop();
            PlaybackController.getState().setStatus(
                    new StringBuffer().append("   Not enough memory :")
                            .append(e.toString()).append("   ").toString());
            System.gc();
        } catch (Exception e) {
            try {
                new StringBuffer().append("final:").append(e.toString())
                        .toString();
                if (PlaybackController.currentPlayer != this)
                    return;
                PlaybackController.stop();
                // The status is set only when the message text differs from the literal "null".
                if (!e.getMessage().equals("null")) {
                    PlaybackController
                            .getState()
                            .setStatus(
                                    new StringBuffer().append(
                                            "   Connection error : ").append(
                                            e.getMessage()).append("   ")
                                            .toString());
                }
            } catch (Exception e2) {
                new StringBuffer().append("?????==================???? >> ")
                        .append(e2.toString()).toString();
            }
        }
    }

    /**
     * Sends the request line, Host, Accept and icy-metadata: 0 headers one byte at a time, then an
     * extra carriage return byte, and flushes. It returns the socket's input stream unread, so the
     * response headers are still in it.
     */
    private InputStream connect() throws IOException {

        PlaybackController.getState().setStatus("Connecting...");
        UrlParser url = new UrlParser(stationUrl);
        String headers = new StringBuffer().append("GET ").append(url.path)
                .append(" HTTP/1.1\r\n").append("Host: ").append(url.host)
                .append("\r\n").append("Accept: */*")
                .append("icy-metadata: 0\r\n").append("\r\n").toString();

        connection = (SocketConnection) Connector
                .open(new StringBuffer().append("socket://").append(url.host)
                        .append(":").append(url.port).toString());
        connection.setSocketOption(SocketConnection.KEEPALIVE, 15);
        outputStream = connection.openOutputStream();

        byte[] bytes = headers.getBytes();
        for (int n = 0; n < bytes.length; n++) {
            outputStream.write(bytes[n]);
        }
        outputStream.write(13);
        outputStream.flush();
        PlaybackController.getState().setStatus("decoding stream ...");
        return connection.openInputStream();

    }

    private void play() throws Exception {

        rollCount = 0;
        // The buffer is created before connecting, so the reader thread started below has
        // somewhere to write.
        bufferStream = new StreamBuffer();
        inputStream = connect();

        ResponseParser parser = new ResponseParser();
        // The headers must be read before the reader thread starts, because both read the same
        // stream and the reader should get only audio data.
        parser.parse(inputStream);

        stationName = parser.getStationName();
        String status = parser.getStatus();

        // Any status not starting with "OK" becomes an exception, which run reports as a
        // connection error.
        if (!status.startsWith("OK")) {
            throw new Exception(new StringBuffer().append(
                    "station not available :").append(status).toString());
        }

        StreamReader reader = new StreamReader(inputStream, bufferStream,
                Settings.bufferCapacity);
        new Thread(reader).start();

        startPlaying();

    }

    private void startPlaying() throws Exception {

        // The first player is prepared and then started here; its STARTED event then prepares the
        // second one.
        bufferMillis = (int) Settings.bufferMillis;

        PlaybackController.getState().setStatus("Buffering...");
        startFirstPlayer();

        new StringBuffer().append("playing ")
                .append(this.stationName).toString();
        PlaybackController.getState().setStatus("Playing...");
        startPlayer(player);

    }

    private void logError(String msg, Exception ex) {
        new StringBuffer().append(msg).append("\n").append(
                ex.getClass().getName()).append("\n").append(
                ex.getMessage()).toString();
    }

    /**
     * Sleeps bufferMillis, then keeps asking the buffer for a chunk until one arrives or playback
     * is turned off, showing the buffer fill percentage while it waits. The player is only
     * realized and prefetched; startPlaying or the CLOSED event starts it.
     */
    private void startFirstPlayer() throws Exception {
        Thread.sleep(bufferMillis);
        ByteArrayInputStream chunk = null;
        while (chunk == null && PlaybackController.getState().playing) {
            chunk = bufferStream.nextChunk();
            if (chunk == null) {
                new StringBuffer().append("buffering ")
                        .append(bufferStream.getFillPercent()).append("%")
                        .toString();
                PlaybackController.getState().setStatus(
                        new StringBuffer().append("buffering ").append(
                                bufferStream.getFillPercent()).append("%")
                                .toString());
            }
        }

        // A null chunk here means playback was switched off while waiting, so the stream is shut
        // down.
        if (chunk == null) {
            stop("");
            return;
        }

        player = Manager.createPlayer(chunk, "audio/mpeg");
        player.addPlayerListener(this);
        player.realize();
        volumeControl = (VolumeControl) player
                .getControl("VolumeControl");
        if (volumeControl != null)
            volumeControl.setLevel(volume);
        player.prefetch();
    }

    /**
     * Does the same as startFirstPlayer for secondPlayer, without status updates.
     */
    private void startSecondPlayer() throws Exception {
        Thread.sleep(bufferMillis);
        ByteArrayInputStream chunk = null;
        while (chunk == null && PlaybackController.getState().playing) {
            chunk = bufferStream.nextChunk();
        }

        if (chunk == null) {
            stop("");
            return;
        }

        secondPlayer = Manager.createPlayer(chunk, "audio/mpeg");
        secondPlayer.addPlayerListener(this);
        secondPlayer.realize();
        secondVolumeControl = (VolumeControl) secondPlayer
                .getControl("VolumeControl");
        if (secondVolumeControl != null)
            secondVolumeControl.setLevel(volume);
        secondPlayer.prefetch();

    }

    // The two players take turns: while one plays, the other is prepared
    // with the next chunk and started when the first one closes.
    public final void playerUpdate(Player source, String event,
                                   Object eventData) {

        // CLOSED starts the other player. It is ignored after playback stops, and it is also
        // ignored until both players exist; stop nulls them, so late CLOSED events do nothing.
        if (event.equals(PlayerListener.CLOSED)) {

            if (PlaybackController.getState().playing == false) return;
            if (player == null)
                return;
            if (secondPlayer == null)
                return;
            try {
                if (source == player) {
                    startPlayer(secondPlayer);
                } else {
                    startPlayer(player);
                }

            } catch (Exception e) {
                logError("on close", e);
            }

        } else if (event.equals(PlayerListener.END_OF_MEDIA)) {

            if (PlaybackController.getState().playing == false) {
                stop("");
                return;
            }

            try {
                // Closing the finished player raises its CLOSED event, which starts the other
                // player.
                source.deallocate();
                source.close();
            } catch (Exception e) {
                logError("on end", e);
            }

        } else if (event.equals(PlayerListener.STARTED)) {
            if (PlaybackController.getState().playing == false) {
                stop("");
                return;
            }
            try {
                // While one player is playing, the other field is rebuilt from the next chunk;
                // this includes the bufferMillis sleep inside the listener callback.
                if (source == player) {
                    startSecondPlayer();
                } else {
                    startFirstPlayer();
                }
            } catch (Exception e) {
                logError("on started", e);
            }

        }
    }

    /**
     * The parameter shadows the player field, so the one passed in is the one started; a start
     * failure is rethrown to the caller.
     */
    private void startPlayer(Player player) throws Exception {
        try {
            new StringBuffer().append("rolling ")
                    .append((rollCount++)).toString();
            player.start();
        } catch (Exception e) {
            new StringBuffer().append("bad start : ")
                    .append(e.toString()).toString();
            throw e;
        }
    }

    /**
     * Null players are skipped and close errors are swallowed.
     */
    private static void closePlayer(Player closePlayer) {
        if (closePlayer == null)
            return;
        try {
            closePlayer.close();
        } catch (Exception e) {
            new StringBuffer().append("killing error = ")
                    .append(e.toString()).toString();
        }
    }

    public final void stop(String reason) {

        // Each close step is wrapped separately so that a failure in one does not skip the others;
        // the nulled fields make later player events return early.
        try {
            closePlayer(player);
        } catch (Exception e) {
        }
        try {
            closePlayer(secondPlayer);
        } catch (Exception e) {
        }
        try {
            if (inputStream != null)
                inputStream.close();
            outputStream.close();
            connection.close();
        } catch (Exception e) {
        }
        player = null;
        secondPlayer = null;
        inputStream = null;
        bufferStream = null;

    }

    /**
     * The new level applies to both players that exist now and is stored for players created
     * later.
     */
    public final void setVolume(int value) {

        volume = value;
        if (volumeControl != null)
            volumeControl.setLevel(volume);
        if (secondVolumeControl != null)
            secondVolumeControl.setLevel(volume);

    }
}
