/*
 * Receives the playing flag and status text for display.
 */
package unnamed;

public interface StatusListener {
    void setPlaying(boolean playing);

    void setStatus(String status);
}
