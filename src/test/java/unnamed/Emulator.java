/*
 * The test classes share this harness: start boots the MIDlet once per class and publishes its
 * main canvas, and the other static helpers read the current screen, canvas item texts, offered
 * commands and the server log. waitFor polls a condition every 100 ms and treats exceptions as
 * "not yet" until the deadline, so a condition may throw while the app or server is still coming
 * up.
 */
package unnamed;

import com.obvevia.player.ObveVia;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

// Starts obveVia in headless MicroEmulator, in this JVM, and the StationHub stub when asked.
public final class Emulator {
    public static Process stub;
    public static PlayerCanvas canvas;

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void start(boolean withStub) throws Exception {
        if (withStub) {
            startStub();
        } else {
            // With no server, the HTTP proxy port is set to 1 so the app's server requests fail,
            // which StartTest expects.
            System.setProperty("http.proxyPort", "1");
        }
        Headless.main(new String[] {"--usesystemclassloader", "com.obvevia.player.ObveVia",
                "--propertiesjad", "obveVia.jad"});
        waitFor(() -> current() instanceof PlayerCanvas);
        canvas = (PlayerCanvas) current();
    }

    private static void startStub() throws Exception {
        // Needs the stub.port system property; without it parseInt throws and nothing starts.
        final int port = Integer.parseInt(System.getProperty("stub.port"));
        // All server output goes to target/stub.log, which stubLog reads and the tests search for
        // stream open and closed lines.
        stub = new ProcessBuilder("java", "stubs/StationHub.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                stub.destroy();
            }
        });
        // Connecting throws until the server listens and waitFor retries on exceptions, so this
        // returns once the port accepts or fails after 30 s.
        waitFor(() -> {
            new Socket("localhost", port).close();
            return true;
        });
    }

    public static String stubLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get("target/stub.log")), "UTF-8");
    }

    public static String itemText(String n) {
        return ((TextSprite) canvas.items.get(n)).text;
    }

    public static boolean offers(Displayable screen, Command command) throws Exception {
        // Reads the screen's command list through Displayable's declared getCommands method by
        // reflection and expects it to return a Vector.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return ((Vector) getCommands.invoke(screen)).contains(command);
    }

    public static Displayable current() {
        return ObveVia.instance.getDisplay().getCurrent();
    }

    public static void waitFor(Condition condition) throws Exception {
        waitFor(30000, condition);
    }

    public static void waitFor(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // Before the deadline an exception just means "retry"; after it, that exception is
                // rethrown instead of the timeout error.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }
}
