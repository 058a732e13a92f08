/*
 * Runs each server-backed feature against the local server on stub.port: news, random picks, paged
 * genre and name search, playing with either player, adding a station by URL and the phone test
 * screen. As in the other emulator tests, methods run in name order on one session and pass state
 * along, notably the favourites that b and f read at index 0 and the Settings.stationPlayer flag
 * that c and e switch on and must switch back off. Many checks poll the server log for stream open
 * and closed lines.
 */
package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.current;
import static unnamed.Emulator.itemText;
import static unnamed.Emulator.offers;
import static unnamed.Emulator.stubLog;
import static unnamed.Emulator.waitFor;

// The jobs that reach the station server, against the StationHub stub.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StationServerTest {
    static final String port = System.getProperty("stub.port");
    static PlayerCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(true);
        canvas = Emulator.canvas;
    }

    @Test
    public void a_newsShowsAndFollowsTheNewsFile() throws Exception {
        waitFor(() -> itemText("10").indexOf("StationHub: новые станции") >= 0);
        // Clearing item "10" and firing the separator command must bring the same news text back
        // with no wait.
        canvas.setItemText("10", "");
        canvas.commandAction(canvas.separatorCommand, canvas);
        assertTrue(itemText("10").indexOf("StationHub: новые станции") >= 0);
        Path news = Paths.get("stubs/news.txt");
        // The original news file is written back in finally, so a failure here leaves
        // stubs/news.txt as it was for later runs.
        byte[] old = Files.readAllBytes(news);
        try {
            Files.write(news, "Срочно: в каталоге джаз".getBytes("UTF-8"));
            // The server rereads news.txt on every request, but the app must notice the change by
            // itself, hence a wait longer than the default 30 s.
            waitFor(75000, () -> itemText("10").indexOf("Срочно: в каталоге джаз") >= 0);
        } finally {
            Files.write(news, old);
        }
    }

    @Test
    public void b_randomTopPlaysGoesBackAndAddsToFavorites() throws Exception {
        canvas.commandAction(canvas.randomCommand, canvas);
        waitFor(() -> current() instanceof StationSearchForm);
        StationSearchForm form = (StationSearchForm) current();
        // Five random stations come back, so the one at index 2 changes between runs; its details
        // are read from form.stations rather than fixed in the test.
        assertEquals(5, form.resultGroup.size());
        form.resultGroup.setSelectedIndex(2, true);
        Station station = (Station) form.stations.elementAt(2);
        form.commandAction(form.playCommand, form);
        // While playing, the same form shows that station's name, URL, bitrate and genre.
        waitFor(() -> "Playing...".equals(form.statusItem.getText()));
        assertEquals(station.name, form.stationItem.getText());
        assertEquals(station.url, form.urlItem.getText());
        assertEquals(String.valueOf(station.bitrate), form.bitrateItem.getText());
        assertEquals(station.genre, form.genreItem.getText());
        form.commandAction(form.backCommand, form);
        // Back must put the result list back as the first item and finish its pending command
        // before the closed stream is checked.
        waitFor(() -> form.get(0) == form.resultGroup && form.pendingCommand == null);
        // The server log names streams by path, so UrlParser cuts the station URL down to it.
        String path = new UrlParser(station.url).path;
        waitFor(() -> stubLog().indexOf("stream " + path + ": closed") >= 0);
        // Adding the stopped pick to favourites switches to the canvas, which plays it, and stores
        // it at index 0.
        form.commandAction(form.favoriteCommand, form);
        waitFor(() -> current() == canvas && "Playing...".equals(itemText("5")));
        assertEquals(station.name, itemText("6"));
        assertEquals(station.url, Bootstrap.readFavorites()[0].url);
        canvas.commandAction(canvas.randomCommand, canvas);
        waitFor(() -> current() instanceof StationSearchForm);
        // Cancel on the reopened random list stops the canvas playback and returns to the canvas.
        form.commandAction(form.cancelCommand, form);
        assertFalse(PlaybackController.getState().playing);
        waitFor(() -> current() == canvas);
    }

    @Test
    public void c_searchPagesThroughStationsOfAGenreAndAddsOneToFavorites() throws Exception {
        // Uses the station player for this test only; it is set back at the end.
        Settings.stationPlayer = true;
        canvas.commandAction(canvas.searchCommand, canvas);
        waitFor(() -> current() instanceof SearchForm);
        SearchForm search = (SearchForm) current();
        // Index 0 is the any-genre entry; the rest follow first appearance in stations.txt, as the
        // server lists genres.
        assertEquals("любые", search.genreGroup.getString(0));
        assertEquals("Rock", search.genreGroup.getString(1));
        search.genreGroup.setSelectedIndex(1, true);
        search.commandAction(search.searchCommand, search);
        waitFor(() -> current() instanceof PagedStationSearchForm);
        PagedStationSearchForm paged = (PagedStationSearchForm) current();
        // The server pages three results at a time, so Rock fills page 1 with 3 and page 2 with 1,
        // and Next is withdrawn on page 3.
        assertEquals(3, paged.resultGroup.size());
        assertFalse(offers(paged, paged.previousCommand));
        paged.commandAction(paged.nextCommand, paged);
        waitFor(() -> paged.page == 2 && paged.pendingCommand == null);
        assertEquals(1, paged.resultGroup.size());
        assertTrue(offers(paged, paged.previousCommand));
        paged.commandAction(paged.nextCommand, paged);
        waitFor(() -> paged.page == 3 && paged.pendingCommand == null);
        assertFalse(offers(paged, paged.nextCommand));
        paged.commandAction(paged.previousCommand, paged);
        waitFor(() -> paged.page == 2 && paged.pendingCommand == null);
        // Plays the single Rock station on page 2.
        paged.commandAction(paged.playCommand, paged);
        waitFor(() -> "Playing...".equals(paged.statusItem.getText()));
        assertEquals("Rock", paged.genreItem.getText());
        // Added to favourites while it plays, it plays on from the canvas: the stopped player's thread leaves it alone.
        paged.commandAction(paged.favoriteCommand, paged);
        waitFor(() -> current() == canvas && "Playing...".equals(itemText("5")));
        // Cancelling the search form afterwards stops the canvas playback too.
        paged.commandAction(paged.cancelCommand, paged);
        assertFalse(PlaybackController.getState().playing);
        Settings.stationPlayer = false;
    }

    @Test
    public void d_searchByCyrillicNameAndNoMatch() throws Exception {
        canvas.commandAction(canvas.searchCommand, canvas);
        waitFor(() -> current() instanceof SearchForm);
        SearchForm search = (SearchForm) current();
        // The server lower-cases both the query and the names, so "джаз" finds the capitalised
        // station.
        search.queryField.setString("джаз");
        search.genreGroup.setSelectedIndex(0, true);
        search.commandAction(search.searchCommand, search);
        waitFor(() -> current() instanceof PagedStationSearchForm);
        PagedStationSearchForm paged = (PagedStationSearchForm) current();
        assertEquals(1, paged.resultGroup.size());
        assertEquals("Джаз Клуб", paged.resultGroup.getString(0));
        // Calls the static open directly with a query that matches nothing; the same form instance
        // must clear its list and drop Play.
        PagedStationSearchForm.open("nothing like it", "");
        assertEquals(0, paged.resultGroup.size());
        assertFalse(offers(paged, paged.playCommand));
    }

    @Test
    public void e_mainCanvasPlaysAndStopsWithEitherPlayer() throws Exception {
        // Pass 0 uses the default player and pass 1 the StationPlayer; each pass searches only the
        // log written after it began, so earlier open or closed lines can't satisfy it.
        Bootstrap.saveSelection(Station.fromLine("Hard Stone|http://localhost:" + port + "/hardstone|Rock|128"), 0);
        for (int player = 0; player < 2; player++) {
            Settings.stationPlayer = player == 1;
            String opened = stubLog();
            canvas.commandAction(canvas.playCommand, canvas);
            // Sprite "3" must show right after Play and sprite "4" right after Stop, before any
            // waiting.
            assertTrue(((ImageSprite) canvas.items.get("3")).visible);
            waitFor(() -> "Playing...".equals(itemText("5")));
            assertTrue(stubLog().substring(opened.length()).indexOf("stream /hardstone: open") >= 0);
            canvas.commandAction(canvas.stopCommand, canvas);
            assertTrue(((ImageSprite) canvas.items.get("4")).visible);
            waitFor(() -> stubLog().substring(opened.length()).indexOf("stream /hardstone: closed") >= 0);
        }
        // Stopped while it buffers, StationPlayer closes its connection at once, not when the 32 KB chunk has come in.
        Bootstrap.saveSelection(Station.fromLine("Jazz Corner|http://localhost:" + port + "/jazzcorner|Jazz|64"), 0);
        String opened = stubLog();
        canvas.commandAction(canvas.playCommand, canvas);
        waitFor(() -> itemText("5").startsWith("buffering"));
        canvas.commandAction(canvas.stopCommand, canvas);
        // 1.5 s separates the two cases: at 64 kbit/s the server sends 64 * 1000 / 8 / 10 = 800
        // bytes every 100 ms, so a 32768-byte chunk would take about 4 s.
        waitFor(1500, () -> stubLog().substring(opened.length()).indexOf("stream /jazzcorner: closed") >= 0);
        Settings.stationPlayer = false;
    }

    @Test
    public void f_addStationPlaysStopsAndStoresItUnderItsIcyName() throws Exception {
        canvas.commandAction(canvas.addStationCommand, canvas);
        waitFor(() -> current() instanceof AddStationForm);
        AddStationForm form = (AddStationForm) current();
        // A path that is not in stations.txt gets a 404 from the server, which the form must
        // report as unavailable.
        form.urlField.setString("localhost:" + port + "/nowhere");
        form.commandAction(form.playCommand, form);
        waitFor(() -> form.statusItem.getText().indexOf("station not available") >= 0);
        form.urlField.setString("localhost:" + port + "/jazzclub");
        form.commandAction(form.playCommand, form);
        waitFor(() -> "Playing...".equals(form.statusItem.getText()));
        form.commandAction(form.stopCommand, form);
        // Favourite is only sent once the stop has finished and no command is pending.
        waitFor(() -> "Stopped".equals(form.statusItem.getText()) && form.pendingCommand == null);
        form.commandAction(form.favoriteCommand, form);
        waitFor(() -> current() == canvas);
        // The favourite takes the name the stream sent in its ICY header, not anything in the URL.
        assertEquals("Джаз Клуб", itemText("6"));
        assertEquals("Джаз Клуб", Bootstrap.readFavorites()[0].name);
        int count = Bootstrap.readFavorites().length;
        waitFor(() -> form.pendingCommand == null);
        // Reopening the same form and adding the same station again must not add a second
        // favourite.
        canvas.commandAction(canvas.addStationCommand, canvas);
        waitFor(() -> current() == form);
        form.commandAction(form.favoriteCommand, form);
        waitFor(() -> current() == canvas);
        assertEquals(count, Bootstrap.readFavorites().length);
    }

    @Test
    public void g_phoneTestFillsTheEmulatorsLines() throws Exception {
        canvas.commandAction(canvas.testCommand, canvas);
        waitFor(() -> current() instanceof PhoneTestForm);
        PhoneTestForm form = (PhoneTestForm) current();
        // The HTTP check is expected to fail in the emulator, while the MIDP, CLDC and MMAPI lines
        // only need to be non-empty.
        waitFor(() -> form.httpItem.getText().startsWith("Error"));
        assertFalse(form.midpItem.getText().isEmpty());
        assertFalse(form.cldcItem.getText().isEmpty());
        assertFalse(form.mmapiItem.getText().isEmpty());
    }
}
