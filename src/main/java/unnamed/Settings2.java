package unnamed;

import com.obvevia.player.ObveVia;

public final class Settings2 {
    public static String browserUrl = "";

    public Settings2() {
        String url = ObveVia.instance.getAppProperty("MIDlet-Info-URL");
        browserUrl = url == null ? "" : url;
    }
}
