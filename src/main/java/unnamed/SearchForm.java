/*
 * A singleton search form that takes a query text and a genre, then shows a wait screen with a
 * running gauge and opens the paged station results. The genre list comes from PlaybackControl and
 * is fetched again only while it is empty, with an extra first entry meaning any genre, which maps
 * to an empty genre string. Search runs on a worker thread found through a table keyed by that
 * thread, and the back command returns to the player canvas on the listener thread.
 */
package unnamed;

import com.obvevia.player.ObveVia;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends Form implements CommandListener, Runnable {
    private static SearchForm instance;
    public Command searchCommand;
    public Command backCommand;
    public TextField queryField;
    public ChoiceGroup genreGroup;
    /**
     * Entry n of this list appears at group index n + 1, because the any-genre entry comes first.
     */
    public Vector genres;
    public String query;
    public String genre;
    public Command pendingCommand = null;
    /**
     * Maps each worker Thread to the command it was started for; it is filled before start and
     * emptied by the worker.
     */
    public Hashtable commands = new Hashtable();

    public static SearchForm getInstance() {
        if (instance == null) {
            instance = new SearchForm("Поиск станций");
            instance.createItems();
            instance.createCommands();
        }
        instance.reset();
        return instance;
    }

    /**
     * The genres are fetched again only if the list is still empty, so an empty result is retried
     * the next time the form is shown; the query text is always cleared.
     */
    private void reset() {
        if (genres.size() == 0) {
            loadGenres();
        }
        pendingCommand = null;
        queryField.setString("");
    }

    private SearchForm(String title) {
        super(title);
        // Created here because createItems reads its size before any fetch.
        genres = new Vector();
    }

    /**
     * Replaces the list and rebuilds the group from scratch, with the any-genre entry at index 0.
     */
    private void loadGenres() {
        genres = PlaybackControl.getGenres();
        genreGroup.deleteAll();
        genreGroup.append("любые", null);
        for (int n = 0; n < genres.size(); n++) {
            genreGroup.append((String) genres.elementAt(n), null);
        }
    }

    private void createCommands() {
        backCommand = new Command("Вернуться", Command.EXIT, 0);
        searchCommand = new Command("Поиск", Command.SCREEN, 300);
        instance.addCommand(searchCommand);
        instance.addCommand(backCommand);
        instance.setCommandListener(this);
    }

    /**
     * genreGroup must exist before loadGenres fills it; the group is appended below the spacer and
     * the query field.
     */
    private void createItems() {
        genreGroup = new ChoiceGroup("Жанры :", ChoiceGroup.EXCLUSIVE);
        queryField = new TextField("Поиск : ", "", 50, TextField.ANY);
        instance.append("");
        instance.append(queryField);
        if (genres.size() == 0) {
            loadGenres();
        }
        instance.append(genreGroup);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(backCommand)) {
            ObveVia.instance
                    .setDisplayable(PlayerCanvas.getInstance());
            return;
        }
        pendingCommand = c;
        Thread thread = new Thread(this);
        // Stored before start so the worker can find its command by its own thread.
        commands.put(thread, c);
        thread.start();
    }

    public final void run() {
        // each worker takes the command it was started for, whatever was pressed since
        Command pendingCommand = (Command) commands.remove(Thread.currentThread());
        if (pendingCommand.equals(searchCommand)) {
            Form waitForm = new Form("Секундочку");
            Gauge gauge = new Gauge("подождите", false, Gauge.INDEFINITE,
                    Gauge.CONTINUOUS_RUNNING);
            gauge.setLayout(Item.LAYOUT_CENTER);
            waitForm.append(gauge);
            ObveVia.instance.setDisplayable(waitForm);
            new StringBuffer().append(PlaybackControl.functionsUrl).append("Search.php?id=")
                    .append(PlaybackControl.getUserId()).toString();
            query = queryField.getString();
            // Index 0 is the any-genre entry and gives an empty genre; any other index uses the
            // label shown, which is the genre name itself.
            if (genreGroup.getSelectedIndex() == 0) {
                genre = "";
            } else {
                genre = genreGroup.getString(genreGroup
                        .getSelectedIndex());
            }
            // The results form is built on this worker while the wait screen is showing, and it
            // then replaces that screen.
            ObveVia.instance.setDisplayable(PagedStationSearchForm
                    .open(query, genre));
        }
        this.pendingCommand = null;
    }
}
