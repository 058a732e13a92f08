/*
 * Plain unit tests with no emulator: UrlParser's host, port and path split, ResponseParser's
 * status and icy- header reading for ICY and HTTP answers, and StreamReader filling a StreamBuffer
 * in fixed-size chunks.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

// The rules that playing a stream rests on: the station URL, the stream's answer, the chunks.
public class RulesTest {
    @Test
    public void urlParserTakesHostPortAndPathWithOrWithoutScheme() {
        // A port after the host overrides 80, and a URL with no slash keeps the "/" path.
        UrlParser full = new UrlParser("http://localhost:8642/rock/wave");
        assertEquals("localhost", full.host);
        assertEquals(8642, full.port);
        assertEquals("/rock/wave", full.path);
        UrlParser bare = new UrlParser("sc1.abacast.com");
        assertEquals("sc1.abacast.com", bare.host);
        assertEquals(80, bare.port);
        assertEquals("/", bare.path);
        assertEquals(8090, new UrlParser("sc1.abacast.com:8090").port);
    }

    @Test
    public void responseParserReadsIcyHeadersAndLeavesTheAudio() throws Exception {
        // The Cyrillic name arrives as UTF-8 bytes, so the header must be decoded as UTF-8 to
        // match.
        InputStream in = new ByteArrayInputStream(("ICY 200 OK\r\nicy-name: Радио Рок\r\nicy-genre: Rock\r\n"
                + "icy-br: 64\r\n\r\nMP3DATA").getBytes("UTF-8"));
        ResponseParser parser = new ResponseParser();
        parser.parse(in);
        assertEquals("OK", parser.getStatus());
        assertEquals("Радио Рок", parser.getStationName());
        assertEquals("Rock", parser.getGenre());
        assertEquals(64, parser.getBitrate());
        // The parser must stop right after the blank line, leaving the first audio byte 'M'
        // unread.
        assertEquals('M', in.read());
        ResponseParser http = new ResponseParser();
        http.parse(new ByteArrayInputStream("HTTP/1.1 200 OK\r\n\r\n".getBytes()));
        assertEquals("OK", http.getStatus());
    }

    @Test
    public void responseParserTellsANon200Answer() throws Exception {
        ResponseParser parser = new ResponseParser();
        parser.parse(new ByteArrayInputStream("HTTP/1.0 404 Not Found\r\n\r\n".getBytes()));
        // For a non-200 answer the whole status line is the status, and an empty stream gives "no
        // answer".
        assertEquals("HTTP/1.0 404 Not Found", parser.getStatus());
        assertNull(parser.getStationName());
        ResponseParser silent = new ResponseParser();
        silent.parse(new ByteArrayInputStream(new byte[0]));
        assertEquals("no answer", silent.getStatus());
    }

    @Test
    public void streamReaderFillsWholeChunksInOrder() throws Exception {
        byte[] data = new byte[25];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        StreamBuffer buffer = new StreamBuffer();
        // 25 bytes with a chunk size of 10 give two full chunks, and the 5 leftover bytes never
        // form a third, so the buffer reports 50 percent.
        new StreamReader(new ByteArrayInputStream(data), buffer, 10).run();
        assertEquals(50, buffer.getFillPercent());
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        for (int chunk = 0; chunk < 2; chunk++) {
            ByteArrayInputStream in = buffer.nextChunk();
            assertEquals(10, in.available());
            // Only each chunk's first byte is kept: 0 then 10 show that chunks come out in arrival
            // order.
            seen.write(in.read());
        }
        assertEquals(0, seen.toByteArray()[0]);
        assertEquals(10, seen.toByteArray()[1]);
        assertNull(buffer.nextChunk());
    }
}
