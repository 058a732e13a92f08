/*
 * Lists picked stations from `PlaybackControl.getPicks` under a Russian-language interface. The
 * user can play one, go back to the list, or save it as a favourite and hand over to the player
 * canvas. `getInstance` creates the shared form once and reloads the list on every call, blocking
 * while it loads. Each press except Cancel runs on its own thread, which takes its command from
 * the `commands` table keyed by thread. During playback the form shows the station details and the
 * status text it receives.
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

public final class StationSearchForm extends Form implements CommandListener, StatusListener, Runnable
{

	/**
	 * Shared form, reused by every getInstance call.
	 */
	private static StationSearchForm instance;

	public Command cancelCommand, playCommand, backCommand, favoriteCommand;

	public StringItem urlItem, statusItem, bitrateItem, stationItem, genreItem;
	public ChoiceGroup resultGroup;

	public Command pendingCommand = null;
	public Hashtable commands = new Hashtable();
	/**
	 * Stations in resultGroup order, so the selected index picks the matching Station.
	 */
	public Vector stations = new Vector();


	/**
	 * Every call reloads the picks, so showing the form always refreshes it; only the first call
	 * builds items and commands.
	 */
	public static StationSearchForm getInstance()
	{
		if (instance == null)
		{
			instance = new StationSearchForm("Поиск станций");
			instance.createItems();
			instance.createCommands();
		}
		instance.refresh();
		return instance;
	}

	/**
	 * Blocks the caller while loading under a progress gauge. An empty result drops Play and
	 * Favourite, leaving only Cancel on the list.
	 */
	private void refresh()
	{
		stations.removeAllElements();
		instance.deleteAll();
		instance.removeCommands();
		instance.addCommands();

		Gauge progress = new Gauge("Соединение с сервером", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		progress.setLayout(Item.LAYOUT_CENTER);
		int progressIndex = instance.append(progress);
		loadStations();
		instance.delete(progressIndex);
		if (stations.size() == 0)
		{
			instance.removeCommand(this.playCommand);
		}
		if (stations.size() == 0)
		{
			removeCommand(this.favoriteCommand);
		}

		instance.append(resultGroup);

		statusItem.setText("");
		pendingCommand = null;

		urlItem.setText("");
		statusItem.setText("");
		stationItem.setText("");
		genreItem.setText("");
		bitrateItem.setText("");
	}

	private StationSearchForm(String title)
	{
		super(title);
	}

	/**
	 * Any exception yields an empty list, which refresh treats as no picks.
	 */
	private void loadStations()
	{
		try
		{
			stations = PlaybackControl.getPicks();
			resultGroup.deleteAll();
			for (int i = 0; i < stations.size(); i++)
			{
				Station station = (Station) stations.elementAt(i);
				resultGroup.append(station.name, null);
			}
		}
		catch (Exception ex)
		{
			new StringBuffer().append("Can not get picks : ").append(ex.toString()).toString();
			stations = new Vector();
		}
	}

	/**
	 * In MIDP a lower priority value means higher importance: Cancel (EXIT, 0), then Play, Back
	 * and Favourite.
	 */
	private void createCommands()
	{
		cancelCommand = new Command("Отмена", Command.EXIT, 0);
		playCommand = new Command("Слушать", Command.SCREEN, 300);
		backCommand = new Command("Вернуться", Command.SCREEN, 400);
		favoriteCommand = new Command("Добавить в любимые", Command.SCREEN, 500);
	}

	/**
	 * Back is added only on the playing screen.
	 */
	private void addCommands()
	{
		instance.addCommand(playCommand);
		instance.addCommand(cancelCommand);
		instance.addCommand(favoriteCommand);
		instance.setCommandListener(this);
	}

	private void removeCommands()
	{
		instance.removeCommand(playCommand);
		instance.removeCommand(cancelCommand);
		instance.removeCommand(backCommand);
		instance.removeCommand(favoriteCommand);
	}

	private void createItems()
	{
		resultGroup = new ChoiceGroup("Выберите из списка:", Choice.EXCLUSIVE);
		urlItem = new StringItem("URL:", "");
		stationItem = new StringItem("Станция :", "");
		statusItem = new StringItem("статус станции :", "");
		bitrateItem = new StringItem("битрейт :", "");
		genreItem = new StringItem("Жанр :", "");
	}

	/**
	 * Cancel stops playback and returns to the player canvas at once. Other commands may block, so
	 * each is stored under a new thread before that thread starts.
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

	public void setPlaying(boolean playing)
	{
	}

	public void setStatus(String status)
	{
		statusItem.setText(status);
	}

	/**
	 * Play stops playback, shows the selected station's bitrate and URL, and starts it only once
	 * playback is off. Back always returns to the list and stops playback first if it is on.
	 * Favourite saves the station, has the player canvas play it, and shows that canvas even after
	 * a failure.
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
			if (PlaybackController.getState().playing)
				PlaybackController.stop();
				showStationList();
		}
		else if (pendingCommand.equals(favoriteCommand))	{
			try	{
				if (PlaybackController.getState().playing)
					PlaybackController.stop();
				Station station = (Station) stations.elementAt(resultGroup.getSelectedIndex());
				if (station != null)	{
					Bootstrap.addFavorite(station);
					Bootstrap.saveSelection(station, 0);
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
	 * Replaces the list with the station details and leaves only Back and Favourite.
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
	 * Restores the list and its commands, keeping the loaded picks and their selection.
	 */
	private void showStationList()	{
		instance.deleteAll();
		instance.removeCommands();
		instance.addCommands();
		instance.append(resultGroup);
	}
}
