/*
 * A radio station as name, stream url, genre and bitrate, with recordId set when it comes from or
 * goes into the favourites store. It is built either by probing the stream itself or from a
 * '|'-separated line, and toLine writes the same four fields back so stored favourites can be read
 * in again.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class Station {
    public String name;
    public String url;
    public String genre;
    public int bitrate;
    public int recordId;

    // Asks the stream at url for its icy headers, the way the players connect to it.
    public Station(String url) throws Exception {
        UrlParser urlp = new UrlParser(url);
        SocketConnection connection = (SocketConnection) Connector.open(new StringBuffer()
                .append("socket://").append(urlp.host).append(":").append(urlp.port).toString());
        try {
            OutputStream out = connection.openOutputStream();
            // icy-metadata: 0 asks the server not to interleave metadata; the request text is
            // encoded with the platform default charset.
            out.write(new StringBuffer().append("GET ").append(urlp.path).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(urlp.host).append("\r\n").append("Accept: */*\r\n")
                    .append("icy-metadata: 0\r\n\r\n").toString().getBytes());
            out.flush();
            InputStream in = connection.openInputStream();
            ResponseParser parser = new ResponseParser();
            // The parser stops right after the headers, so only the head of the stream is read
            // before the connection is closed.
            parser.parse(in);
            if (!parser.getStatus().startsWith("OK")) {
                throw new Exception(new StringBuffer().append("station not available :")
                        .append(parser.getStatus()).toString());
            }
            this.url = url;
            // A server without icy-name gives the url as the name.
            name = parser.getStationName() == null ? url : parser.getStationName();
            genre = parser.getGenre();
            bitrate = parser.getBitrate();
            in.close();
            out.close();
        } finally {
            connection.close();
        }
    }

    // A station line, as the server sends it and the favourites keep it: name|url|genre|bitrate
    public Station(String[] fields) {
        name = fields[0];
        url = fields[1];
        genre = fields.length > 2 ? fields[2] : "";
        // A line with only two fields gives genre "" and bitrate 0; a non-numeric bitrate throws
        // NumberFormatException.
        bitrate = fields.length > 3 ? Integer.parseInt(fields[3].trim()) : 0;
    }

    public static Station fromLine(String line) {
        Vector parts = PlaybackControl.split(line, '|');
        String[] fields = new String[parts.size()];
        parts.copyInto(fields);
        return new Station(fields);
    }

    public String toLine() {
        return new StringBuffer().append(name).append('|').append(url).append('|')
                .append(genre).append('|').append(bitrate).toString();
    }
}
