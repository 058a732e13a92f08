/*
 * Reads a network stream into a StreamBuffer in whole chunks of chunkBytes, reporting partial fill
 * as each read arrives.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StreamReader implements Runnable {
    public InputStream input;
    public StreamBuffer buffer;
    public int chunkBytes;
    public Playback owner;

    public StreamReader(InputStream input, StreamBuffer buffer, int chunkBytes) {
        this.input = input;
        this.buffer = buffer;
        this.chunkBytes = chunkBytes;
        // The owner is captured at creation, so the reader must be made after its player has
        // become PlaybackController.currentPlayer.
        owner = PlaybackController.currentPlayer;
    }

    // Reads while the player that started it is the current one.
    public final void run() {
        try {
            // The owner is checked only between chunks, so a replaced player's reader may finish
            // one more chunk before it ends.
            while (PlaybackController.currentPlayer == owner) {
                byte[] chunk = new byte[chunkBytes];
                int filled = 0;
                while (filled < chunkBytes) {
                    int n = input.read(chunk, filled, chunkBytes - filled);
                    // End of stream drops the partial chunk and ends the reader; the input is
                    // closed in every case.
                    if (n < 0) {
                        return;
                    }
                    filled += n;
                    buffer.setFill(filled, chunkBytes);
                }
                buffer.addChunk(chunk);
            }
        } catch (IOException e) {
            new StringBuffer().append("stream read error : ").append(e.toString()).toString();
        } finally {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
    }
}
