/*
 * A background loop that polls the server every 60 seconds for a news text, compares it with the
 * copy kept in a record store, and on a change saves it and shows it in item "10" of the player
 * canvas. After each 30-second step of the wait, that item is cleared, so a new message shows for
 * at most about 30 seconds. The static running flag keeps the loop going, and the stored news
 * always takes one record.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class NewsService implements Runnable {
    /**
     * Set to true when run starts and checked once per round, so setting it to false ends the loop
     * after the current wait.
     */
    public static boolean running = false;

    public static RecordStore store;
    public static String storeName = "RB_NEWS_STORE";
    public static long elapsedMillis = 0;

    /**
     * Returns the first enumerated record decoded with the platform's default encoding, or an
     * empty string when the store has no records. It shares the class lock with saveNews.
     */
    public static synchronized String loadNews() throws RecordStoreException {
        String news = "";
        store = RecordStore.openRecordStore(storeName, true);
        int count = store.getNumRecords();
        if (count == 0)
            return news;

        RecordEnumeration e = store.enumerateRecords(null, null, false);
        if (e.hasNextElement()) {
            int i = e.nextRecordId();

            byte[] bytes = store.getRecord(i);
            if (bytes != null)
                news = new String(bytes);
        }
        e.destroy();
        store.closeRecordStore();
        return news;
    }


    /**
     * Keeps at most one record: it adds one when the store is empty, otherwise it overwrites the
     * first enumerated record.
     */
    private static synchronized void saveNews(String news) throws RecordStoreException {

        byte[] bytes = news.getBytes();

        store = RecordStore.openRecordStore(storeName, true);
        int count = store.getNumRecords();
        if (count == 0) {
            store.addRecord(bytes, 0, bytes.length);
        } else {
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            if (e.hasNextElement()) {
                int i = e.nextRecordId();
                store.setRecord(i, bytes, 0, bytes.length);
            }
            e.destroy();
        }
        store.closeRecordStore();
    }

    private static String fetchNews() throws IOException {

        String id = PlaybackControl.getUserId();

        // The request is functionsUrl plus getNews.php?id= and the user id; a null reply becomes
        // an empty string.
        String url =
                new StringBuffer().append(PlaybackControl.functionsUrl).append("getNews.php?id=")
                        .append(id).toString();
        new StringBuffer().append("getting news from ")
                .append(url).toString();

        String result = PlaybackControl.fetchText(url);
        if (result == null)
            result = "";
        return result;
    }

    public final void run() {
        running = true;
        String incomingNews = "";
        String storedNews = "";

        while (running) {
            try {
                incomingNews = fetchNews();
                storedNews = loadNews();
            } catch (Exception e) {
                // On failure the error text takes the place of the news and is saved and shown the
                // same way, while storedNews keeps its value from the previous round.
                incomingNews =
                        new StringBuffer().append("     No access to the news server : ")
                                .append(e.getMessage()).append("   ").toString();
            }

            // Only a changed text is saved and shown: if the server sends the same text twice in a
            // row, the second round shows nothing.
            if (!storedNews.equals(incomingNews)) {
                try {
                    saveNews(incomingNews);
                    PlayerCanvas.getInstance().setItemText("10", new StringBuffer()
                            .append("      ").append(incomingNews).append("      ").toString()
                    );

                } catch (Exception e) {

                    e.toString();
                }
            }

            try {
                // Two 30000 ms sleeps make up the 60000 ms wait; an interrupt ends the wait early
                // and the next round begins.
                elapsedMillis = 0;
                while (elapsedMillis < 60000) {
                    Thread.sleep(30 * 1000);
                    PlayerCanvas.getInstance().setItemText("10", "");
                    elapsedMillis += 30 * 1000;
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
