/*
 * Runs one playback session at a time through shared static fields: reset creates the state, play
 * stores the URL and listener, stops any playing session, then starts a thread whose run builds a
 * StationPlayer or StreamPlayer per Settings and starts it on its own thread. stop tears the
 * player down and tells the listener. reset must come first, since play, stop and run read state.
 */
package unnamed;

public final class PlaybackController implements Runnable {

    public static PlayerState state;
    public static Playback currentPlayer;
    public static String currentUrl;
    public static StatusListener statusListener;

    public static void reset() {
        state = new PlayerState();
        currentPlayer = null;
        currentUrl = "";
        state.setPlaying(false);
        statusListener = null;
    }

    public static void play(String url, StatusListener statusListener) {

        PlaybackController.statusListener = statusListener;
        new StringBuffer().append("trying to play").append(url).toString();
        currentUrl = url;
        if (getState().playing) stop();

        PlaybackController player = new PlaybackController();
        new Thread(player).start();

    }

    public static synchronized void stop() {
        if (currentPlayer != null) currentPlayer.stop("");
        currentPlayer = null;
        state.setStatus("Stopped");
        state.setPlaying(false);
        if (statusListener != null) statusListener.setPlaying(false);
        System.gc();
    }

    public static PlayerState getState() {
        return state;
    }

    public final void run() {
        // Skips starting a second player if one was marked playing after play's own stop check.
        if (getState().playing) return;
        if (Settings.usesStationPlayer()) {
            currentPlayer = new StationPlayer(currentUrl);
        } else {
            currentPlayer = new StreamPlayer(currentUrl);
        }
        state.setPlaying(true);
        new Thread(currentPlayer).start();
    }

    /**
     * Needs an active player, since currentPlayer is null after reset or stop.
     */
    public static synchronized void setVolume(int volume) {
        currentPlayer.setVolume(volume);
    }
}
