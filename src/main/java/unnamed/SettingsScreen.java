/*
 * A form for the player choice, buffer size, buffering delay and volume. getInstance builds the
 * items and commands once and refills them from Settings and PlaybackControl on every call, so
 * edits left with the back command are gone the next time the form is shown. Saving copies the
 * fields back, applies the volume to a playing stream and stores the settings; both commands
 * return to the player canvas.
 */
package unnamed;

import com.obvevia.player.ObveVia;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

public final class SettingsScreen extends Form implements CommandListener {
    private static SettingsScreen instance = null;
    public Command backCommand;
    public Command saveCommand;
    public ChoiceGroup playerGroup;
    public TextField chunkField;
    public TextField delayField;
    public Gauge volumeGauge;

    public static SettingsScreen getInstance() {
        if (instance == null) {
            instance = new SettingsScreen("Настройки");
            instance.createItems();
            instance.createCommands();
        }
        instance.fillFields();
        return instance;
    }

    private SettingsScreen(String title) {
        super(title);
    }

    private void createItems() {
        playerGroup = new ChoiceGroup("Плеер :", ChoiceGroup.EXCLUSIVE);
        playerGroup.append("StreamPlayer", null);
        playerGroup.append("StationPlayer", null);
        // The numeric fields take at most 7 and 6 digits.
        chunkField = new TextField("Размер буфера (байт) :", "", 7, TextField.NUMERIC);
        delayField = new TextField("Задержка буферизации (мс) :", "", 6, TextField.NUMERIC);
        volumeGauge = new Gauge("Громкость :", true, 100, 0);
        append(playerGroup);
        append(chunkField);
        append(delayField);
        append(volumeGauge);
    }

    private void createCommands() {
        backCommand = new Command("Вернуться", Command.EXIT, 0);
        saveCommand = new Command("Сохранить", Command.SCREEN, 100);
        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    private void fillFields() {
        // Position 1 stands for StationPlayer and 0 for StreamPlayer, matching the order appended
        // in createItems and the test in commandAction.
        playerGroup.setSelectedIndex(Settings.usesStationPlayer() ? 1 : 0, true);
        chunkField.setString(String.valueOf(Settings.bufferCapacity));
        delayField.setString(String.valueOf(Settings.bufferMillis));
        volumeGauge.setValue(PlaybackControl.volume);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(saveCommand)) {
            Settings.stationPlayer = playerGroup.getSelectedIndex() == 1;
            Settings.bufferCapacity = readNumber(chunkField, Settings.bufferCapacity);
            Settings.bufferMillis = readNumber(delayField, (int) Settings.bufferMillis);
            PlaybackControl.volume = volumeGauge.getValue();
            // The new volume reaches the player only while a stream is playing; otherwise it is
            // only stored.
            if (PlaybackController.getState().playing) {
                PlaybackController.setVolume(PlaybackControl.volume);
            }
            // A failed save is ignored; the new values still hold for this run.
            try {
                Settings.save();
            } catch (Exception e) {
                new StringBuffer().append("can not save settings : ").append(e.toString()).toString();
            }
        }
        ObveVia.instance.setDisplayable(PlayerCanvas.getInstance());
    }

    // An empty or bad number keeps the old value.
    private static int readNumber(TextField field, int old) {
        try {
            int value = Integer.parseInt(field.getString().trim());
            // Zero and negative values are refused as well, so "0" or "abc" returns the old value
            // while "4096" returns 4096.
            return value > 0 ? value : old;
        } catch (NumberFormatException e) {
            return old;
        }
    }
}
