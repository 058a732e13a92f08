/*
 * Shared playing flag and status text; each status change also reaches the controller's status
 * listener when one is set.
 */
package unnamed;

public final class PlayerState {
    public boolean playing;
    public String status = "";

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setStatus(String status) {
        this.status = status;
        if (PlaybackController.statusListener != null) {
            PlaybackController.statusListener.setStatus(status);
        }
    }
}
