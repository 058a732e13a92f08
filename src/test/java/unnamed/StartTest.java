/*
 * Runs the MIDlet with no server to reach and checks, in name order on one session, the startup
 * screens, the About screen, the empty genre and random lists, and exit. The last test ends the
 * MIDlet, so any test sorted after it would find no app.
 */
package unnamed;

import com.obvevia.player.ObveVia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The start job with no station server: splash, main canvas, news error, about, exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
    }

    @Test
    public void a_startsOnTheMainCanvasAndTellsTheNewsServerIsMissing() throws Exception {
        assertEquals("Добро пожаловать!", ObveVia.instance.splashForm.getTitle());
        // With nothing stored, item "6" shows the unavailable-station text and sprite "4", the one
        // StationServerTest expects after Stop, is visible.
        assertEquals("Станция недоступна", Emulator.itemText("6"));
        assertTrue(((ImageSprite) Emulator.canvas.items.get("4")).visible);
        // The news request fails through the dead proxy port set in Emulator.start, and the error
        // text lands in item "10".
        Emulator.waitFor(() -> Emulator.itemText("10").indexOf("No access to the news server") >= 0);
    }

    @Test
    public void b_aboutShowsTheVersionAndGoesBackEvenAfterAnAlert() throws Exception {
        PlayerCanvas canvas = Emulator.canvas;
        // A never-timing-out alert is shown first, so About opens while the alert is current, and
        // Back must still land on a PlayerCanvas.
        Alert alert = new Alert("obveVia");
        alert.setTimeout(Alert.FOREVER);
        ObveVia.instance.setDisplayable(alert, canvas);
        Emulator.waitFor(() -> Emulator.current() == alert);
        canvas.commandAction(canvas.aboutCommand, canvas);
        Emulator.waitFor(() -> Emulator.current() instanceof AboutScreen);
        AboutScreen about = AboutScreen.getInstance();
        // The first item of About holds the name and version string.
        assertEquals("obveVia 1.58", ((StringItem) about.get(0)).getText());
        about.commandAction(about.backCommand, about);
        Emulator.waitFor(() -> Emulator.current() instanceof PlayerCanvas);
    }

    @Test
    public void c_unreachableServerGivesNoGenresAndNoPicks() throws Exception {
        PlayerCanvas canvas = Emulator.canvas;
        canvas.commandAction(canvas.searchCommand, canvas);
        Emulator.waitFor(() -> Emulator.current() instanceof SearchForm);
        SearchForm search = (SearchForm) Emulator.current();
        // Only the fixed first entry, which StationServerTest shows at index 0, is present when
        // genres can't be fetched.
        assertEquals(1, search.genreGroup.size());
        search.commandAction(search.backCommand, search);
        canvas.commandAction(canvas.randomCommand, canvas);
        Emulator.waitFor(() -> Emulator.current() instanceof StationSearchForm);
        StationSearchForm picks = (StationSearchForm) Emulator.current();
        // Random picks come back empty, and with nothing to select the Play command is not
        // offered.
        assertEquals(0, picks.resultGroup.size());
        assertFalse(Emulator.offers(picks, picks.playCommand));
        picks.commandAction(picks.cancelCommand, picks);
        Emulator.waitFor(() -> Emulator.current() instanceof PlayerCanvas);
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception {
        PlayerCanvas canvas = Emulator.canvas;
        canvas.commandAction(canvas.exitCommand, canvas);
        // No wait is needed: Exit ends the MIDlet at once, so MicroEmulator no longer reports it
        // as current.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ObveVia);
    }
}
