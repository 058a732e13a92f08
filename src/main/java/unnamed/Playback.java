/*
 * Runnable player that can be stopped with a reason and take a volume.
 */
package unnamed;

public interface Playback extends Runnable {
    void stop(String reason);

    void setVolume(int volume);
}
