/*
 * A singleton form that lists the stored favourite stations in an exclusive choice group and lets
 * the user play, view or delete the selected one. Each getInstance call reloads the list from
 * Bootstrap, and the static stations array stays index-aligned with the group, so a selected index
 * picks the matching Station. Deleting takes two steps: the form is cleared and swapped to a
 * confirmation view with confirm and cancel, and either choice rebuilds the commands, the group
 * and the list. Commands that need a selection are added only when the list is not empty.
 */
package unnamed;

import com.obvevia.player.ObveVia;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStoreException;

public final class FavoritesForm extends Form implements CommandListener {
    private static FavoritesForm instance;
    public Command backCommand;
    public Command playCommand;
    public Command deleteSelectedCommand;
    public Command viewCommand;
    public Command cancelCommand;
    public Command confirmCommand;
    public ChoiceGroup favoritesGroup;
    /**
     * Filled by loadStations in the same order as the group entries, so stations[n] is the station
     * shown at entry n.
     */
    public static Station stations[];

    public static FavoritesForm getInstance() {
        if (instance == null) {
            instance = new FavoritesForm("Любимые");
            instance.createGroup();
            instance.createCommands();
        }
        instance.loadStations();
        return instance;
    }

    private FavoritesForm(String title) {
        super(title);
    }

    /**
     * New Command objects are made on every call, and this method runs again after each
     * confirmation or cancel, so the fields always point at the commands now on the form; confirm
     * and cancel are only created here and are added later, in the delete step.
     */
    private void createCommands() {
        backCommand = new Command("Вернуться", Command.SCREEN, 0);
        playCommand = new Command("Выбрать станцию", Command.SCREEN, 100);
        deleteSelectedCommand =
                new Command("Удалить выбранные", Command.EXIT, 800);

        viewCommand = new Command("Посмотреть", Command.SCREEN, 400);
        cancelCommand = new Command("Отмена", Command.EXIT, 0);
        confirmCommand = new Command("Подтвердить", Command.SCREEN, 100);

        instance.addCommand(backCommand);
        instance.addCommand(playCommand);
        instance.addCommand(deleteSelectedCommand);
        instance.addCommand(viewCommand);
        instance.setCommandListener(this);
    }

    /**
     * A new group is made on every call because deleteAll has already removed the old one from the
     * form.
     */
    private void createGroup() {
        favoritesGroup =
                new ChoiceGroup("Любимые станции:", ChoiceGroup.EXCLUSIVE);
        instance.append(favoritesGroup);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(backCommand)) {
            ObveVia.instance
                    .setDisplayable(PlayerCanvas.getInstance());
            return;
        }
        // The whole form, group included, is replaced by a blank line and the selected name
        // followed by a question mark, with only confirm and cancel available.
        if (c.equals(deleteSelectedCommand)) {
            instance.deleteAll();
            instance.removeCommand(backCommand);
            instance.removeCommand(playCommand);
            instance.removeCommand(deleteSelectedCommand);
            instance.removeCommand(viewCommand);
            instance.addCommand(confirmCommand);
            instance.addCommand(cancelCommand);
            // favoritesGroup still keeps its selection after being removed from the form, so this
            // index is still valid.
            int index = favoritesGroup.getSelectedIndex();
            instance.append("");
            instance.append(new StringBuffer().append(stations[index].name)
                    .append("   ?").toString());
            return;
        }
        if (c.equals(confirmCommand)) {
            int index = favoritesGroup.getSelectedIndex();
            // If the station being deleted is the one selected for playback, playback stops first.
            if (index == Bootstrap.lastSelectedIndex) {
                PlaybackController.stop();
            }
            new StringBuffer().append("удалить").append(stations[index].name)
                    .toString();
            try {
                Bootstrap.deleteFavorite(stations[index]);
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            // The form is rebuilt just as cancel does it, but after the record is gone, so the
            // list is one shorter.
            instance.deleteAll();
            instance.removeCommand(confirmCommand);
            instance.removeCommand(cancelCommand);
            instance.createCommands();
            instance.createGroup();
            instance.loadStations();
            // The selection moves to the previous entry and is clamped to the new length: deleting
            // index 3 of 5 selects index 2, and deleting index 0 keeps index 0, which is now the
            // former second entry. Nothing is saved when the list is empty.
            if (index > 0) index--;
            if (index > stations.length - 1) index = stations.length - 1;
            if (stations.length > 0) {
                Bootstrap.saveSelection(stations[index], index);
            }
            return;
        }
        if (c.equals(cancelCommand)) {
            instance.deleteAll();
            instance.removeCommand(confirmCommand);
            instance.removeCommand(cancelCommand);
            instance.createCommands();
            instance.createGroup();
            instance.loadStations();
            return;
        }
        if (c.equals(viewCommand)) {
            int index = favoritesGroup.getSelectedIndex();
            // The info form receives this form, so it has a screen to come back to.
            ObveVia.instance.setDisplayable(StationInfoForm
                    .show(stations[index], this));
            new StringBuffer().append("view ").append(stations[index].name)
                    .toString();
            return;
        }
        if (c.equals(playCommand)) {
            int index = favoritesGroup.getSelectedIndex();
            // The choice is saved first so that the player canvas's play command picks up this
            // station.
            Bootstrap.saveSelection(stations[index], index);
            boolean playing = PlaybackController.getState().playing;
            // When nothing is playing, the canvas play command is invoked directly; otherwise
            // playback stops and there is a 500 ms pause on this thread before play is invoked.
            if (!playing) {
                PlayerCanvas.getInstance().commandAction(
                        PlayerCanvas.getInstance().playCommand,
                        PlayerCanvas.getInstance());
            } else {
                PlaybackController.stop();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                PlayerCanvas.getInstance().commandAction(
                        PlayerCanvas.getInstance().playCommand,
                        PlayerCanvas.getInstance());
            }
            ObveVia.instance
                    .setDisplayable(PlayerCanvas.getInstance());
        }
    }

    /**
     * The group is emptied and the selection-based commands are removed first, so an empty or
     * unreadable list leaves only back. A read failure is treated as an empty list.
     */
    private void loadStations() {
        favoritesGroup.deleteAll();
        instance.removeCommand(playCommand);
        instance.removeCommand(deleteSelectedCommand);
        instance.removeCommand(viewCommand);
        try {
            stations = Bootstrap.readFavorites();
            new StringBuffer().append("received recs = ")
                    .append(stations.length).toString();
        } catch (Exception e) {
            new StringBuffer().append("не могу прочитать лист :").append(
                    e.toString()).toString();
            stations = new Station[0];
        }
        if (stations.length > 0) {
            instance.addCommand(playCommand);
            instance.addCommand(deleteSelectedCommand);
            instance.addCommand(viewCommand);
            for (int n = 0; n < stations.length; n++) {
                String name = stations[n].name;
                new StringBuffer().append("добавление")
                        .append(name).toString();
                favoritesGroup.append(name, null);
            }
            new StringBuffer().append("lastselected=").append(
                    Bootstrap.lastSelectedIndex).toString();
            // Restores the saved selection, which must be less than stations.length.
            favoritesGroup.setSelectedIndex(Bootstrap.lastSelectedIndex, true);
        }
    }
}
