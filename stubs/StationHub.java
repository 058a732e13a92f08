// Stand-in for www.stationhub.example, the station directory obveVia talks to, which can't be had here.
// Run: java stubs/StationHub.java [port]   (default 8642). The app reaches it as its HTTP proxy
// (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT) for the news, genres, random picks and search,
// and directly on localhost:PORT for the radio streams. Everything is computed from stations.txt,
// news.txt and loop.mp3 beside this file.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class StationHub {
    static final int PAGE_SIZE = 3;
    static final int PICKS = 5;
    static Path dir;
    static int port;

    public static void main(String[] args) throws IOException {
        dir = Paths.get("stubs");
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("StationHub on localhost:" + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String request = readLine(in);
            while (readLine(in).length() > 0) { }
            String[] parts = request.split(" ");
            if (parts.length < 2) return;
            URI uri = URI.create(parts[1]);
            String path = uri.getRawPath();
            OutputStream out = s.getOutputStream();
            if (path.startsWith("/search_links/app-functions/")) {
                answer(out, function(path.substring(path.lastIndexOf('/') + 1), query(uri.getRawQuery())));
            } else {
                stream(out, path);
            }
        } catch (Exception e) {
            System.out.println("request failed: " + e);
        }
    }

    static String function(String name, Map<String, String> query) throws IOException {
        System.out.println(name + " " + query);
        List<String[]> stations = stations();
        StringBuilder text = new StringBuilder();
        if (name.equals("getNews.php")) {
            return new String(Files.readAllBytes(dir.resolve("news.txt")), StandardCharsets.UTF_8).trim();
        } else if (name.equals("getGenres.php")) {
            stations.stream().map(s -> s[2]).distinct().forEach(g -> text.append(g).append('\n'));
        } else if (name.equals("getRandom.php")) {
            Collections.shuffle(stations);
            stations.stream().limit(PICKS).forEach(s -> text.append(line(s)));
        } else if (name.equals("Search.php")) {
            String part = query.getOrDefault("name", "").toLowerCase();
            String genre = query.getOrDefault("genre", "");
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            stations.stream()
                    .filter(s -> s[0].toLowerCase().contains(part) && (genre.isEmpty() || s[2].equalsIgnoreCase(genre)))
                    .skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE).forEach(s -> text.append(line(s)));
        } else {
            return null;
        }
        return text.toString();
    }

    static void answer(OutputStream out, String body) throws IOException {
        byte[] bytes = (body == null ? "no such function" : body).getBytes(StandardCharsets.UTF_8);
        out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    // The station's ICY answer, then loop.mp3 over and over, paced at the station's bitrate.
    static void stream(OutputStream out, String path) throws IOException, InterruptedException {
        String[] station = stations().stream().filter(s -> s[1].equals(path)).findFirst().orElse(null);
        if (station == null) {
            System.out.println("stream " + path + ": no such station");
            out.write("HTTP/1.0 404 Not Found\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            return;
        }
        System.out.println("stream " + path + ": open");
        out.write(("ICY 200 OK\r\nicy-name: " + station[0] + "\r\nicy-genre: " + station[2] + "\r\nicy-br: "
                + station[3] + "\r\ncontent-type: audio/mpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        byte[] mp3 = Files.readAllBytes(dir.resolve("loop.mp3"));
        byte[] slice = new byte[Integer.parseInt(station[3]) * 1000 / 8 / 10];
        long sent = 0;
        try {
            while (true) {
                for (int i = 0; i < slice.length; i++) {
                    slice[i] = mp3[(int) (sent++ % mp3.length)];
                }
                out.write(slice);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException e) {
            System.out.println("stream " + path + ": closed after " + sent + " bytes");
        }
    }

    static String line(String[] s) {
        return s[0] + "|http://localhost:" + port + s[1] + "|" + s[2] + "|" + s[3] + "\n";
    }

    static List<String[]> stations() throws IOException {
        List<String[]> stations = new ArrayList<>();
        for (String l : Files.readAllLines(dir.resolve("stations.txt"), StandardCharsets.UTF_8)) {
            if (!l.startsWith("#") && !l.trim().isEmpty()) stations.add(l.split("\\|"));
        }
        return stations;
    }

    static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
