/*
 * A singleton form where the user types a stream URL and can play it, stop it, or save it as a
 * favourite; the back command stops playback and returns to the player canvas. Each other command
 * runs on a new worker thread, found through a table keyed by that thread, so playback and storage
 * calls run off the command listener's thread. Every call to getInstance stops playback and clears
 * the URL and status, and the form reports its progress through the StatusListener callbacks.
 */
package unnamed;

import com.obvevia.player.ObveVia;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AddStationForm extends Form
        implements CommandListener, StatusListener, Runnable {
    /**
     * Built once, on the first getInstance call, and reused after that.
     */
    private static AddStationForm instance;
    public TextField urlField;
    public StringItem statusItem;
    public Command backCommand;
    public Command playCommand;
    public Command stopCommand;
    public Command favoriteCommand;
    /**
     * Holds the command most recently handed to a worker and is set back to null when a worker
     * finishes; run reads its command from the commands table, not from this field.
     */
    public Command pendingCommand = null;
    /**
     * Maps each worker Thread to the Command it was started for; the entry goes in before the
     * thread starts and the worker removes it itself.
     */
    public Hashtable commands = new Hashtable();


    /**
     * Items must be created before commands, and reset runs on every call, including the first, so
     * showing the form always stops any playing stream.
     */
    public static AddStationForm getInstance() {
        if (instance == null) {
            instance = new AddStationForm("Добавить новые");
            instance.createItems();
            instance.createCommands();
        }
        instance.reset();
        return instance;
    }

    private void reset() {
        PlaybackController.stop();
        statusItem.setText("");
        pendingCommand = null;
        urlField.setString("");
        statusItem.setText("");
    }

    private AddStationForm(String title) {
        super(title);
    }

    /**
     * Play, stop and favourite are ordered by their priorities 300, 400 and 500, and back is an
     * EXIT command.
     */
    private void createCommands() {
        backCommand = new Command("Вернуться", Command.EXIT, 0);
        playCommand = new Command("Слушать", Command.SCREEN, 300);
        stopCommand = new Command("Стоп", Command.SCREEN, 400);
        favoriteCommand = new Command("Добавить в любимые", Command.SCREEN, 500);
        instance.addCommand(playCommand);
        instance.addCommand(backCommand);
        instance.addCommand(stopCommand);
        instance.addCommand(favoriteCommand);
        instance.setCommandListener(this);
    }

    /**
     * The two empty strings come before the URL field and the status item; this method uses the
     * static instance, so it is valid only after getInstance has assigned it.
     */
    private void createItems() {
        instance.append("");
        instance.append("");
        urlField =
                new TextField("http://", "", 150, TextField.NON_PREDICTIVE);
        statusItem = new StringItem("Статус станции : ", "");
        instance.append(urlField);
        instance.append(statusItem);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(backCommand)) {
            PlaybackController.stop();
            ObveVia.instance
                    .setDisplayable(PlayerCanvas.getInstance());
            return;
        }
        pendingCommand = c;
        Thread thread = new Thread(this);
        // The entry is stored before start so that it is already present when run looks it up by
        // the current thread.
        commands.put(thread, c);
        thread.start();
    }

    public final void setPlaying(boolean playing) {

    }

    /**
     * Called by the playback code with status text, which is shown in the status item.
     */
    public final void setStatus(String status) {
        statusItem.setText(status);
    }

    public final void run() {
        // each worker takes the command it was started for, whatever was pressed since
        Command pendingCommand = (Command) commands.remove(Thread.currentThread());
        if (pendingCommand.equals(playCommand)) {
            // Play is ignored while a stream is already playing, so pressing it twice starts only
            // one stream.
            if (!PlaybackController.getState().playing) {
                PlaybackController.play(urlField.getString(), this);
            }
        } else if (pendingCommand.equals(stopCommand)) {
            if (PlaybackController.getState().playing) {
                PlaybackController.stop();
            }
        } else if (pendingCommand.equals(favoriteCommand)) {
            // Playback stops first, then the typed URL is stored as a new favourite and saved as
            // the selection at index 0; any failure is only printed, and the canvas is shown
            // either way.
            try {
                if (PlaybackController.getState().playing) {
                    PlaybackController.stop();
                }
                Station s = new Station(urlField.getString());
                Bootstrap.addFavorite(s);
                Bootstrap.saveSelection(s, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ObveVia.instance
                    .setDisplayable(PlayerCanvas.getInstance());
        }
        // Clears the shared field when this worker ends.
        this.pendingCommand = null;
    }

}
