/*
 * Hands fixed-size audio chunks from the reader to the player, and reports how far the chunk being
 * read has filled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public final class StreamBuffer {
    public Vector chunks = new Vector();
    public int filled;
    /**
     * Starts at 1 so getFillPercent cannot divide by zero before the first setFill.
     */
    public int capacity = 1;

    public synchronized void addChunk(byte[] chunk) {
        chunks.addElement(chunk);
        filled = 0;
        notifyAll();
    }

    public synchronized void setFill(int filled, int capacity) {
        this.filled = filled;
        this.capacity = capacity;
    }

    // The oldest whole chunk, or null when none is complete within a moment.
    public synchronized ByteArrayInputStream nextChunk() {
        // Waits at most 100 ms, once; addChunk's notifyAll ends the wait early.
        if (chunks.isEmpty()) {
            try {
                wait(100);
            } catch (InterruptedException e) {
            }
        }
        if (chunks.isEmpty()) {
            return null;
        }
        byte[] chunk = (byte[]) chunks.elementAt(0);
        chunks.removeElementAt(0);
        return new ByteArrayInputStream(chunk);
    }

    public synchronized int getFillPercent() {
        // Fill of the chunk being read, e.g. 2048 of 8192 bytes gives 25.
        return filled * 100 / capacity;
    }
}
