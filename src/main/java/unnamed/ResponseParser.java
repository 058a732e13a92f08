/*
 * Reads the head of an HTTP or icy stream response and offers its status and the icy station
 * headers.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResponseParser {
    public String statusLine = "";
    public Hashtable headers = new Hashtable();

    // Reads the status line and the headers up to the empty line, and not a byte more:
    // the audio that follows stays in the stream.
    public void parse(InputStream in) throws IOException {
        statusLine = readLine(in);
        String line;
        // An empty line ends the headers; at end of stream readLine also returns an empty string,
        // so a cut-off response ends the loop too.
        while ((line = readLine(in)).length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                // Names are trimmed and lower-cased so lookups such as icy-name ignore case; a
                // repeated header keeps its last value, and lines with nothing before the colon
                // are ignored.
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), "UTF-8");
    }

    public String getStatus() {
        int space = statusLine.indexOf(' ');
        // Only the code after the first space counts, so both "HTTP/1.1 200 OK" and "ICY 200 OK"
        // give OK.
        if (space > 0 && statusLine.startsWith("200", space + 1)) {
            return "OK";
        }
        return statusLine.length() == 0 ? "no answer" : statusLine;
    }

    public String getStationName() {
        return (String) headers.get("icy-name");
    }

    public String getGenre() {
        String genre = (String) headers.get("icy-genre");
        return genre == null ? "" : genre;
    }

    public int getBitrate() {
        try {
            return Integer.parseInt((String) headers.get("icy-br"));
        } catch (Exception e) {
            return 0;
        }
    }
}
