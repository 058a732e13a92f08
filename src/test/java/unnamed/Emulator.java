package unnamed;

import com.obvevia.player.ObveVia;

import java.io.File;
import java.net.Socket;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

// Starts obveVia in headless MicroEmulator, in this JVM, and the StationHub stub when asked.
public final class Emulator {
    public static Process stub;

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void start(boolean withStub) throws Exception {
        if (withStub) {
            startStub();
        } else {
            System.setProperty("http.proxyPort", "1");
        }
        Headless.main(new String[] {"--usesystemclassloader", "com.obvevia.player.ObveVia",
                "--propertiesjad", "obveVia.jad"});
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof PlayerCanvas;
            }
        });
    }

    private static void startStub() throws Exception {
        final int port = Integer.parseInt(System.getProperty("stub.port"));
        stub = new ProcessBuilder("java", "stubs/StationHub.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                stub.destroy();
            }
        });
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                new Socket("localhost", port).close();
                return true;
            }
        });
    }

    public static Displayable current() {
        return ObveVia.instance.getDisplay().getCurrent();
    }

    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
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
