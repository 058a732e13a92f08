/*
 * Shows one reusable form with a station's name, URL, genre and bitrate, and returns to the form
 * that opened it when its back command is chosen. show builds the form, its items and command on
 * first use, then stores the station and caller in static fields and refills the items, so
 * commandAction returns to the latest caller.
 */
package unnamed;

import com.obvevia.player.ObveVia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class StationInfoForm extends Form
        implements CommandListener {
    /**
     * Created lazily by the first call to show and reused by later calls.
     */
    private static StationInfoForm instance = null;
    public static Station station;
    public static Form callerForm;
    public Command backCommand;
    public static StringItem nameItem;
    public static StringItem genreItem;
    public static StringItem urlItem;
    public static StringItem bitrateItem;

    /**
     * Items are created before fillFields writes to them; the form is returned without being
     * displayed.
     */
    public static StationInfoForm show(Station s, Form caller) {
        if (instance == null) {
            instance = new StationInfoForm("Инфо о станции");
            instance.createItems();
            instance.createCommands();
        }
        callerForm = caller;
        station = s;
        fillFields();
        return instance;
    }

    private static void fillFields() {
        nameItem.setText(station.name);
        urlItem.setText(station.url);
        genreItem.setText(station.genre);
        // The numeric bitrate is shown as text, e.g. 128 becomes "128".
        bitrateItem.setText(String.valueOf(station.bitrate));
    }

    private StationInfoForm(String title) {
        super(title);
    }

    private void createCommands() {
        backCommand = new Command("Вернуться", Command.EXIT, 0);
        instance.addCommand(backCommand);
        instance.setCommandListener(this);
    }

    private void createItems() {
        nameItem = new StringItem("Название :", "");
        genreItem = new StringItem("Жанр :", "");
        urlItem = new StringItem("URL :", "");
        bitrateItem = new StringItem("Битрейт :", "");
        instance.append(nameItem);
        instance.append(urlItem);
        instance.append(genreItem);
        instance.append(bitrateItem);
        instance.setCommandListener(this);
    }

    /**
     * Only the back command is handled; it switches the display back to callerForm.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(backCommand)) {
            ObveVia.instance.setDisplayable(callerForm);
        }
    }
}
