/*
 * Builds a single form that reports the phone's MIDP, CLDC and MMAPI versions, the protocols
 * offered for MP3 playback and the outcome of opening a test station. getInstance creates the form
 * once, and on every call it stops playback and blanks the fields. startProbe then fills the
 * fields on a separate thread and finally shows the form, so getInstance must run before
 * startProbe.
 */
package unnamed;

import com.obvevia.player.ObveVia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;

public final class PhoneTestForm extends Form implements CommandListener,
        StatusListener, Runnable {
    private static PhoneTestForm instance = null;
    public Command backCommand;
    public StringItem midpItem;
    public StringItem cldcItem;
    public StringItem httpItem;
    public StringItem streamItem;
    public StringItem mmapiItem;
    public StringItem securityItem;
    public StringItem mp3Item;

    public static PhoneTestForm getInstance() {
        if (instance == null) {
            instance = new PhoneTestForm("Test Phone");
            instance.createItems();
            instance.createCommands();
        }
        // Clearing on every call keeps the results of an earlier probe from showing while a new
        // probe runs.
        instance.refreshFields();
        return instance;
    }

    private void refreshFields() {
        if (PlaybackController.getState().playing) {
            PlaybackController.stop();
        }
//clear fields
        midpItem.setText("");
        cldcItem.setText("");
        httpItem.setText("");
        streamItem.setText("");
        mmapiItem.setText("");
        securityItem.setText("");
        mp3Item.setText("");
    }

    /**
     * Uses the static instance, which stays null until getInstance has run once.
     */
    public static void startProbe() {
        new Thread(instance).start();
    }

    private PhoneTestForm(String title) {
        super(title);
    }

    private void createCommands() {
        backCommand = new Command("Back", Command.EXIT, 0);
        instance.addCommand(backCommand);
        instance.setCommandListener(this);
    }

    private void createItems() {

        midpItem = new StringItem("MIDP :", "");
        cldcItem = new StringItem("CLDC :", "");
        httpItem = new StringItem("midlet http access :", "");
        streamItem = new StringItem("Streaming access:", "");
        mmapiItem = new StringItem("MMAPI :", "");
        securityItem = new StringItem("security :", "");
        mp3Item = new StringItem("mp3 support over :", "");
        append(midpItem);
        append(cldcItem);
        append(mmapiItem);
        append(mp3Item);
        append(httpItem);

    }

    public final void commandAction(Command command, Displayable displayable) {
        // Back returns to the player canvas, whose getInstance also resyncs its play and stop
        // commands.
        if (command.equals(backCommand)) {
            ObveVia.instance.setDisplayable(PlayerCanvas.getInstance());
        }
    }

    public final void setPlaying(boolean state) {
    }

    public final void setStatus(String msg) {
    }

    public final void run() {
        // Each property falls back to N/A when the platform does not define it.
        String hw = System.getProperty("microedition.profiles");
        if (hw == null) {
            hw = "N/A";
        }
        this.midpItem.setText(hw);

        hw = System.getProperty("microedition.configuration");
        if (hw == null) {
            hw = "N/A";
        }
        this.cldcItem.setText(hw);
        hw = System.getProperty("microedition.media.version");
        if (hw == null) {
            hw = "N/A";
        }
        this.mmapiItem.setText(hw);
        String mime = "audio/mpeg";
        String supported[] = Manager.getSupportedProtocols(mime);
        // Protocols are joined with trailing commas and then the last character is cut off: for
        // http and rtsp the text becomes " http,rtsp," and then " http,rtsp". An empty array
        // leaves only the single space, which the cut turns into an empty string.
        hw = " ";
        if (supported == null) {
            hw = "N/A";
        } else {
            for (int i = 0; i < supported.length; i++) {
                hw = hw + supported[i] + ",";
            }
            hw = hw.substring(0, hw.length() - 1);
        }
        this.mp3Item.setText(hw);

//atempt to connect
        Station station = null;
        // If constructing the Station fails, the row shows the error message; otherwise it shows
        // the station's name.
        try {
            station = new Station("sc1.abacast.com:8090");
        } catch (Exception fx) {
            hw = "Error : " + fx.getMessage();
        }
        if (station != null) {
            hw = station.name;
        }
        this.httpItem.setText(hw);
        // The form is shown only after every row is filled, replacing the wait screen the canvas
        // put up before queuing the test.
        ObveVia.instance.setDisplayable(PhoneTestForm.instance);
    }
}
