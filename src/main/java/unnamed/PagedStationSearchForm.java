/*
 * Runs a paged station search. `open` stores a name and tag, resets to page 1 and runs a blocking
 * search. That search fetches one page of stations, lists their names in an exclusive choice group
 * and shows only the commands that fit the result. Every press except Cancel is handed to a new
 * worker thread through the `commands` table, which is keyed by thread. The worker's `run` then
 * does one of four things: plays the selected station, goes back to the list, moves one page
 * forward or back, or saves a favourite and hands over to the player canvas. One shared form is
 * reused, so its items and commands are built once, and `search`, `showPlaying` and
 * `showStationList` rebuild its contents each time.
 */
package unnamed;

import com.obvevia.player.ObveVia;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class PagedStationSearchForm extends Form implements CommandListener, StatusListener, Runnable
{


	/**
	 * Single shared form, created lazily by open and reused for every later search.
	 */
	private static PagedStationSearchForm instance;

	public Command cancelCommand, playCommand, backCommand, favoriteCommand, nextCommand, previousCommand;

	public StringItem urlItem, statusItem, bitrateItem, stationItem, genreItem;
	public ChoiceGroup resultGroup;
	/**
	 * Page number passed to the search, starting at 1; Next and Previous change it by one and then
	 * search again.
	 */
	public int page = 1;
	public String searchTag;
	public String searchName;

	/**
	 * Last command handed to a worker; it is cleared when a search finishes or a worker ends,
	 * while workers read their own command from commands.
	 */
	public Command pendingCommand = null;
	/**
	 * Maps each worker thread to the command it was started for, so a later press cannot change
	 * what an earlier worker does.
	 */
	public Hashtable commands = new Hashtable();
	/**
	 * Stations of the current page, in the same order as the resultGroup entries, so a selected
	 * index maps straight to its Station.
	 */
	public Vector stations = new Vector();


	/**
	 * Items and commands are built only on first use; every call then replaces the criteria and
	 * searches from page 1.
	 */
	public static PagedStationSearchForm open(String name, String tag)
	{
		if (instance == null)
		{
			instance = new PagedStationSearchForm("Search stations");
			instance.createItems();
			instance.createCommands();
		}
		instance.searchName = name;
		instance.searchTag = tag;

		instance.page = 1;
	    	instance.search();

		return instance;
	}

	/**
	 * Runs on the calling thread and blocks until the page has loaded, with an indefinite gauge
	 * shown meanwhile. Commands are removed and re-added so each appears once. Afterwards Play,
	 * Next and Favourite are dropped for an empty page, and Previous on page 1; for example, page
	 * 1 with ten results leaves Play, Cancel, Favourite and Next.
	 */
	private void search()
	{
		stations.removeAllElements();
		instance.deleteAll();
		instance.removeCommands();
		instance.addCommands();

		Gauge progress = new Gauge("Connecting to server...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		progress.setLayout(Item.LAYOUT_CENTER);
		// The index returned here removes exactly the gauge after loading; resultGroup is appended
		// only after that, so it ends up alone on the form.
		int progressIndex = instance.append(progress);
		loadPage();
		instance.delete(progressIndex);
		if (stations.size() == 0)
		{
			instance.removeCommand(playCommand);
			instance.removeCommand(nextCommand);
		}
		if (page == 1)
		{
			instance.removeCommand(previousCommand);
		}
		if (stations.size() == 0)
		{
			removeCommand(this.favoriteCommand);
		}
		instance.append(resultGroup);

		// The title carries the page, e.g. page 3 gives "Search stations ,Page=3".
		instance.setTitle((new StringBuffer()).append("Search stations ,Page=").append(page).append("   ").toString());

		statusItem.setText("");
		pendingCommand = null;

		// Clears the detail fields left by a previously played station, since the playing screen
		// reuses them.
		urlItem.setText("");
		statusItem.setText("");
		stationItem.setText("");
		genreItem.setText("");
		bitrateItem.setText("");
	}

	private PagedStationSearchForm(String title)
	{
		super(title);
	}

	/**
	 * Replaces stations with the page returned for name, tag and page, and rebuilds the
	 * resultGroup names in the same order. Any exception leaves an empty list, which search treats
	 * as no results.
	 */
	private void loadPage()
	{
		try
		{
			stations = PlaybackControl.searchStations(searchName, searchTag, page);
			resultGroup.deleteAll();
			for (int i = 0; i < stations.size(); i++)
			{
				Station station = (Station) stations.elementAt(i);
				resultGroup.append(station.name, null);
			}
			resultGroup.setFitPolicy(Choice.TEXT_WRAP_ON);
		}
		catch (Exception ex)
		{
			new StringBuffer().append("Can not get stations : ").append(ex.toString()).toString();
			stations = new Vector();
		}
	}

	/**
	 * In MIDP a lower priority value means higher importance, so the order is Cancel (EXIT, 0),
	 * then Play, Back, Next and Previous, and Favourite.
	 */
	private void createCommands()
	{
		cancelCommand = new Command("Cancel", Command.EXIT, 0);
		playCommand = new Command("Play", Command.SCREEN, 300);
		backCommand = new Command("Back", Command.SCREEN, 400);
		favoriteCommand = new Command("Add to favorites", Command.SCREEN, 500);
		nextCommand = new Command("Next", Command.SCREEN, 450);
		previousCommand = new Command("Previous", Command.SCREEN, 450);

	}

	/**
	 * Back is left out because it belongs only to the playing screen. Setting the listener here
	 * routes every press to commandAction.
	 */
	private void addCommands()
	{
		instance.addCommand(playCommand);
		instance.addCommand(cancelCommand);
		instance.addCommand(favoriteCommand);
		instance.addCommand(nextCommand);
		instance.addCommand(previousCommand);

		instance.setCommandListener(this);

	}

	/**
	 * Removes every command, Back included, so the form can switch between the list and playing
	 * screens without duplicates.
	 */
	private void removeCommands()
	{
		instance.removeCommand(playCommand);
		instance.removeCommand(cancelCommand);
		instance.removeCommand(backCommand);
		instance.removeCommand(favoriteCommand);
		instance.removeCommand(nextCommand);
		instance.removeCommand(previousCommand);
	}

	private void createItems()
	{
		resultGroup = new ChoiceGroup("Please choose from results:", Choice.EXCLUSIVE);
		urlItem = new StringItem("URL:", "");
		stationItem = new StringItem("Station :", "");
		statusItem = new StringItem("station status : ", "");
		bitrateItem = new StringItem("bitrate :", "");
		genreItem = new StringItem("Genre :", "");
	}

	/**
	 * Cancel is handled at once on the event thread: it stops playback and returns to the player
	 * canvas. Other commands may block on the network or on playback, so each gets its own thread.
	 * The command is stored under that thread before start, so run can find it.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c.equals(cancelCommand))
		{
			PlaybackController.stop();
			ObveVia.instance.setDisplayable(PlayerCanvas.getInstance());
			return;
		}
		pendingCommand = c;
		Thread thread = new Thread(this);
		commands.put(thread, c);
		thread.start();
	}

	/**
	 * Left empty: changes in playing state need no update on this form.
	 */
	public void setPlaying(boolean playing)
	{
	}

	public void setStatus(String status)
	{
		statusItem.setText(status);
	}

	/**
	 * Play stops playback, shows the selected station's bitrate and URL, and starts the station
	 * only once playback is really off, switching to the details screen first. Next is taken only
	 * when the page had results, and Previous only above page 1; both rerun search on this worker.
	 * Favourite stops playback and saves the station. It then has the player canvas play it and
	 * shows that canvas even if saving failed.
	 */
	public void run()
	{
		// each worker takes the command it was started for, whatever was pressed since
		Command pendingCommand = (Command) commands.remove(Thread.currentThread());
		if (pendingCommand.equals(playCommand))	{
			PlaybackController.stop();
			Station station = (Station) stations.elementAt(resultGroup.getSelectedIndex());
			bitrateItem.setText(String.valueOf(station.bitrate));
			urlItem.setText(station.url);
			if (!PlaybackController.getState().playing)	{
				stationItem.setText(station.name);
				genreItem.setText(station.genre);
				showPlaying();
				PlaybackController.play(station.url, this);
			}
		}
		else if (pendingCommand.equals(backCommand))	{
			PlaybackController.stop();
			showStationList();
		}
		else if (pendingCommand.equals(nextCommand) && stations.size() > 0)	{
			new StringBuffer().append("NEXT -> size=").append(stations.size()).toString();
			page++;
			stations.removeAllElements();
			search();
		}
		else if (pendingCommand.equals(previousCommand) && page > 1)	{
			page--;
			stations.removeAllElements();
			search();
		}
		else if (pendingCommand.equals(favoriteCommand))	{
			try	{
				if (PlaybackController.getState().playing)
					PlaybackController.stop();
				Station station = (Station) stations.elementAt(resultGroup.getSelectedIndex());
				if (station != null)	{
					Bootstrap.addFavorite(station);
					Bootstrap.saveSelection(station, 0);
					// Sends the canvas its own Play command, so it plays the selection just saved.
					PlayerCanvas.getInstance().commandAction(PlayerCanvas.getInstance().playCommand, PlayerCanvas.getInstance());
				}
			}
			catch (Exception e)	{
				e.printStackTrace();
			}
			ObveVia.instance.setDisplayable(PlayerCanvas.getInstance());
		}
		this.pendingCommand = null;
	}


	/**
	 * Swaps the list for the station details and keeps only Back and Favourite.
	 */
	private void showPlaying()	{
		instance.deleteAll();
		instance.removeCommands();

		instance.addCommand(backCommand);
		instance.addCommand(favoriteCommand);
		instance.append(stationItem);
		instance.append(urlItem);
		instance.append(bitrateItem);
		instance.append(genreItem);
		instance.append(statusItem);

	}

	/**
	 * Restores the list screen with its full command set, keeping the last results and their
	 * selection.
	 */
	private void showStationList()	{
		instance.deleteAll();
		instance.removeCommands();
		instance.addCommands();
		instance.append(resultGroup);
	}

}
