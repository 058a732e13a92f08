/*
 * Drives the phone-side features by calling commandAction and keyPressed directly, then checks
 * screens, canvas item texts, static state and the server log. The methods run in name order on
 * one emulator session, and each starts from the favourites, selection, settings and playback the
 * previous one left, so renaming or reordering them breaks the later tests.
 */
package unnamed;

import com.obvevia.player.ObveVia;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.current;
import static unnamed.Emulator.itemText;
import static unnamed.Emulator.offers;
import static unnamed.Emulator.stubLog;
import static unnamed.Emulator.waitFor;

// The jobs that live on the phone: favourites, station keys, settings, browser link, pause.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneJobsTest {
    static final String port = System.getProperty("stub.port");
    static PlayerCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(true);
        canvas = Emulator.canvas;
    }

    private static void addFavorites(String... paths) throws Exception {
        for (int i = 0; i < paths.length; i++) {
            Station station = new Station("localhost:" + port + "/" + paths[i]);
            Bootstrap.addFavorite(station);
            Bootstrap.saveSelection(station, 0);
        }
    }

    /**
     * The screen switch is not immediate, so this waits until the display shows the favourites
     * form.
     */
    private static FavoritesForm openFavorites() throws Exception {
        canvas.commandAction(canvas.favoritesCommand, canvas);
        waitFor(() -> current() instanceof FavoritesForm);
        return (FavoritesForm) current();
    }

    @Test
    public void a_favoritesSelectViewDeleteAndCancel() throws Exception {
        FavoritesForm form = openFavorites();
        // With no favourites yet, the form offers Back but no Play.
        assertFalse(offers(form, form.playCommand));
        assertTrue(offers(form, form.backCommand));
        form.commandAction(form.backCommand, form);
        addFavorites("jazzcorner", "pophits", "ambientsky");
        form = openFavorites();
        // The three stations are listed newest first: Ambient Sky at 0, Pop Hits FM at 1, Jazz
        // Corner at 2.
        assertEquals("Ambient Sky", form.favoritesGroup.getString(0));
        assertEquals("Jazz Corner", form.favoritesGroup.getString(2));
        form.favoritesGroup.setSelectedIndex(1, true);
        form.commandAction(form.playCommand, form);
        // Item "5" is expected to carry the play status and item "6" the station name.
        waitFor(() -> current() == canvas && "Playing...".equals(itemText("5")));
        assertEquals("Pop Hits FM", itemText("6"));
        form = openFavorites();
        // Reopening keeps the entry that was played selected.
        assertEquals(1, form.favoritesGroup.getSelectedIndex());
        form.commandAction(form.viewCommand, form);
        waitFor(() -> current() instanceof StationInfoForm);
        assertEquals("Pop Hits FM", StationInfoForm.nameItem.getText());
        assertEquals("128", StationInfoForm.bitrateItem.getText());
        assertEquals("Pop", StationInfoForm.genreItem.getText());
        StationInfoForm info = (StationInfoForm) current();
        info.commandAction(info.backCommand, info);
        waitFor(() -> current() instanceof FavoritesForm);
        form.commandAction(form.deleteSelectedCommand, form);
        // Delete first asks for confirmation: the selected line gains a trailing question mark,
        // and Cancel keeps all three entries.
        assertEquals("Pop Hits FM   ?", ((javax.microedition.lcdui.StringItem) form.get(1)).getText());
        form.commandAction(form.cancelCommand, form);
        assertEquals(3, form.favoritesGroup.size());
        form.commandAction(form.deleteSelectedCommand, form);
        // Confirming deletes the station that is playing, so playback stops, two entries remain,
        // the current station moves to Ambient Sky and the server logs the stream as closed.
        form.commandAction(form.confirmCommand, form);
        assertFalse(PlaybackController.getState().playing);
        assertEquals(2, form.favoritesGroup.size());
        assertEquals("Ambient Sky", Settings.getStation().name);
        waitFor(() -> stubLog().indexOf("stream /pophits: closed") >= 0);
    }

    @Test
    public void b_keysStepThroughFavoritesWithWrapAround() throws Exception {
        // The list is now Ambient Sky at 0 and Jazz Corner at 1; LEFT from 0 wraps to index 1 and
        // RIGHT from 1 wraps back to 0.
        Bootstrap.saveSelection(Bootstrap.readFavorites()[0], 0);
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        assertEquals("Jazz Corner", itemText("6"));
        assertEquals(1, Bootstrap.lastSelectedIndex);
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals("Ambient Sky", itemText("6"));
        canvas.commandAction(canvas.playCommand, canvas);
        waitFor(() -> stubLog().indexOf("stream /ambientsky: open") >= 0);
        // Switching station while playing must close the old stream, open the new one and end with
        // playback on.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals("Jazz Corner", itemText("6"));
        waitFor(() -> stubLog().indexOf("stream /ambientsky: closed") >= 0);
        waitFor(() -> stubLog().indexOf("stream /jazzcorner: open") >= 0 && PlaybackController.getState().playing);
    }

    @Test
    public void c_pauseStopsPlayback() throws Exception {
        assertTrue(PlaybackController.getState().playing);
        // Jazz Corner is still playing from test b; pausing the MIDlet must clear both the
        // controller's and the canvas's playing flag.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse(PlaybackController.getState().playing);
        assertFalse(canvas.playing);
    }

    @Test
    public void d_settingsAreSavedAndKeepOldValuesForBadNumbers() throws Exception {
        canvas.commandAction(canvas.settingsCommand, canvas);
        waitFor(() -> current() instanceof SettingsScreen);
        SettingsScreen screen = (SettingsScreen) current();
        // Index 1 picks the station player; the empty delay field is not a number, so bufferMillis
        // keeps 300 while the other values take the new input.
        screen.playerGroup.setSelectedIndex(1, true);
        screen.chunkField.setString("16000");
        screen.delayField.setString("");
        screen.volumeGauge.setValue(40);
        screen.commandAction(screen.saveCommand, screen);
        assertTrue(Settings.usesStationPlayer());
        assertEquals(16000, Settings.bufferCapacity);
        assertEquals(300, Settings.bufferMillis);
        assertEquals(40, PlaybackControl.volume);
        canvas.commandAction(canvas.playCommand, canvas);
        waitFor(() -> PlaybackController.currentPlayer instanceof StationPlayer);
        // The test expects gauge value 40 to reach the StationPlayer as level 30.
        assertEquals(30, ((StationPlayer) PlaybackController.currentPlayer).volumeLevel);
        // Stops playback so the next test starts with nothing playing.
        PlaybackController.stop();
    }

    @Test
    public void e_settingsAndFavoritesReadBackAfterARestart() throws Exception {
        // Overwrites the in-memory values, then reloads them from the record store to show that
        // test d's save and this selection, Jazz Corner at index 1, survived.
        Bootstrap.saveSelection(Bootstrap.readFavorites()[1], 1);
        Settings.stationPlayer = false;
        Settings.bufferCapacity = 1;
        Settings.station = null;
        Bootstrap.lastSelectedIndex = 0;
        Settings.load();
        Bootstrap.init();
        assertTrue(Settings.usesStationPlayer());
        assertEquals(16000, Settings.bufferCapacity);
        assertEquals("Jazz Corner", Settings.getStation().name);
        assertEquals(1, Bootstrap.lastSelectedIndex);
    }

    @Test
    public void f_fireOpensTheInfoUrl() throws Exception {
        // The value comes from the JAD's MIDlet-Info-URL through the Settings constructor.
        assertEquals("http://www.stationhub.example/", Settings.browserUrl);
        // The key press is repeated inside waitFor until item "10" reports the browser, or 30 s
        // pass.
        waitFor(() -> {
            canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
            Thread.sleep(500);
            return itemText("10").indexOf("browser should be open") >= 0;
        });
    }

    @Test
    public void g_deletingKeepsTheSelectionInsideTheList() throws Exception {
        // Four favourites with the selection on index 2: deleting an entry above it moves it to 1,
        // deleting the selected entry leaves 0, and emptying the list clears the current station.
        addFavorites("chart", "deepspace");
        Station[] stations = Bootstrap.readFavorites();
        Bootstrap.saveSelection(stations[2], 2);
        Bootstrap.deleteFavorite(stations[0]);
        assertEquals(1, Bootstrap.lastSelectedIndex);
        Bootstrap.deleteFavorite(stations[2]);
        assertEquals(0, Bootstrap.lastSelectedIndex);
        Bootstrap.deleteFavorite(stations[1]);
        assertEquals(0, Bootstrap.lastSelectedIndex);
        Bootstrap.deleteFavorite(stations[3]);
        assertEquals(0, Bootstrap.readFavorites().length);
        assertNull(Settings.getStation());
    }
}
