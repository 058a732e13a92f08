/*
 * Static helpers for the player screen: moving through the saved favourites, and fetching genres,
 * random picks and search results as UTF-8 text over HTTP, one entry per line. Each catalogue
 * request carries a user id made once and saved through Settings, and station lines are split on
 * '|' into Station objects. volume holds the level the settings screen edits.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class PlaybackControl {
    public static final String functionsUrl = "http://www.stationhub.example/search_links/app-functions/";
    public static int volume = 80;
    public static String userId = null;

    public static void release() {
        PlaybackController.stop();
    }

    public static void previousStation() {
        stepStation(-1);
    }

    public static void nextStation() {
        stepStation(1);
    }

    // Makes the favourite step places away current, wrapping at the ends; a playing station is switched to it.
    private static void stepStation(int step) {
        Station[] stations;
        try {
            stations = Bootstrap.readFavorites();
        } catch (Exception e) {
            return;
        }
        if (stations.length == 0) {
            return;
        }
        // The double modulo keeps the result non-negative when stepping back: with selection 0 and
        // 3 favourites, (-1 % 3 + 3) % 3 = 2, the last one.
        int index = ((Bootstrap.lastSelectedIndex + step) % stations.length + stations.length) % stations.length;
        Bootstrap.saveSelection(stations[index], index);
        PlayerCanvas canvas = PlayerCanvas.getInstance();
        // A playing stream is stopped, given half a second, then restarted through the play
        // command so the new selection plays; when idle only the selection changes.
        if (PlaybackController.getState().playing) {
            PlaybackController.stop();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            canvas.commandAction(canvas.playCommand, canvas);
        }
    }

    public static String getUserId() {
        if (userId == null) {
            // A random number written in base 36, made on first use and saved at once; a failed
            // save is ignored and the id still serves this run.
            userId = Long.toString(Math.abs(new Random().nextLong()), 36);
            try {
                Settings.save();
            } catch (Exception e) {
                new StringBuffer().append("can not save id : ").append(e.toString()).toString();
            }
        }
        return userId;
    }

    public static String fetchText(String url) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            // Any status other than 200 becomes an IOException carrying the code; the finally
            // block closes the connection in every case.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(new StringBuffer().append("HTTP ")
                        .append(connection.getResponseCode()).toString());
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) != -1) {
                text.write(buffer, 0, n);
            }
            in.close();
            return new String(text.toByteArray(), "UTF-8");
        } finally {
            connection.close();
        }
    }

    public static Vector getGenres() {
        Vector genres = new Vector();
        try {
            // A failed request gives an empty list instead of an exception, unlike getPicks and
            // searchStations.
            genres = split(fetchText(new StringBuffer().append(functionsUrl).append("getGenres.php?id=")
                    .append(getUserId()).toString()), '\n');
        } catch (IOException e) {
            new StringBuffer().append("Can not get genres : ").append(e.toString()).toString();
        }
        return genres;
    }

    public static Vector getPicks() throws IOException {
        return readStations(new StringBuffer().append(functionsUrl).append("getRandom.php?id=")
                .append(getUserId()).toString());
    }

    public static Vector searchStations(String name, String tag, int page) throws IOException {
        return readStations(new StringBuffer().append(functionsUrl).append("Search.php?id=")
                .append(getUserId()).append("&name=").append(encode(name)).append("&genre=")
                .append(encode(tag)).append("&page=").append(page).toString());
    }

    private static Vector readStations(String url) throws IOException {
        Vector lines = split(fetchText(url), '\n');
        Vector stations = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            // Each non-empty line becomes a station; a line with fewer than two fields or a
            // non-numeric bitrate throws from the Station constructor and ends the whole read.
            stations.addElement(Station.fromLine((String) lines.elementAt(i)));
        }
        return stations;
    }

    // The parts of text between separators, trimmed; empty lines are left out.
    public static Vector split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // Running while start <= length makes text ending in a separator yield a final empty part;
        // for '|' empty parts are kept so field positions hold, e.g. "a||b" gives "a", "", "b",
        // while for '\n' they are dropped.
        while (start <= text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            String part = text.substring(start, end).trim();
            if (part.length() > 0 || separator != '\n') {
                parts.addElement(part);
            }
            start = end + 1;
        }
        return parts;
    }

    private static String encode(String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
                encoded.append((char) b);
            } else {
                // Each byte other than an ASCII letter or digit is escaped as two hex digits;
                // OR-ing in 0x100 and dropping the first digit pads to two, so a space (0x20)
                // gives "120" and then %20.
                encoded.append('%').append(Integer.toHexString(0x100 | b).substring(1));
            }
        }
        return encoded.toString();
    }
}
