/*
 * Draws the main player screen as a set of numbered sprites and turns menu commands and keys into
 * playback actions and screen changes. getInstance builds the canvas once. On every call it then
 * syncs the play/stop command and icons with the playing flag and makes sure one render thread is
 * running. That thread loops about every 200 ms: it runs any command queued in pendingCommand,
 * advances every sprite and requests a repaint, while paint draws the sprites in key order.
 * Playback reports back through setPlaying and setStatus, which update the icons and the status
 * text.
 */
package unnamed;

import com.obvevia.player.ObveVia;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStoreException;

public final class PlayerCanvas extends Canvas implements Runnable, CommandListener,
        StatusListener {
    /**
     * Mirrors whether a stream is playing and decides which of the play or stop command and icon
     * is shown.
     */
    public boolean playing;
    private static PlayerCanvas instance = null;
    public Station station;
    public int width;
    public int height;
    public Command playCommand;
    public Command stopCommand;
    public Command favoritesCommand;
    public Command randomCommand;
    public Command searchCommand;
    public Command addStationCommand;
    public Command aboutCommand;
    public Command exitCommand;
    public Command testCommand;
    public Command settingsCommand;
    public Command separatorCommand;
    public Command browserCommand;
    /**
     * Command handed from commandAction to the render thread; it is cleared after the thread
     * handles it and by every refreshCommands.
     */
    public Command pendingCommand;

    /**
     * Synchronized so two callers cannot both create the canvas.
     */
    public static synchronized PlayerCanvas getInstance() {
        if (instance == null) {
            instance = new PlayerCanvas();
            instance.initLayers();
            instance.createCommands();
        }
        instance.refreshCommands();
        instance.startRenderThread();
        return instance;
    }

    private PlayerCanvas() {
        playing = false;
    }

    private void createCommands() {
        // Lower priority values mark more important commands in MIDP menus. Both play and stop are
        // added here, and refreshCommands leaves only the one that matches the playing state.
        playCommand = new Command("♪Слушать♫", Command.SCREEN, 0);
        stopCommand = new Command("Стоп", Command.SCREEN, 0);
        favoritesCommand = new Command("♥Любимые♥", Command.SCREEN, 200);
        randomCommand = new Command("Случайный топ", Command.SCREEN, 100);
        searchCommand = new Command("Поиск станций", Command.SCREEN, 250);
        addStationCommand = new Command("Добавить новую станцию", Command.SCREEN, 600);
        testCommand = new Command("Тест телефона", Command.SCREEN, 400);
        aboutCommand = new Command("О проге", Command.SCREEN, 700);
        exitCommand = new Command("Выход", Command.EXIT, 900);
        settingsCommand = new Command("Настройки", Command.EXIT, 800);
        separatorCommand = new Command("---", Command.SCREEN, 650);
        browserCommand = new Command("----", Command.SCREEN, 100);
        instance.addCommand(playCommand);
        instance.addCommand(stopCommand);
        instance.addCommand(favoritesCommand);
        instance.addCommand(favoritesCommand);
        instance.addCommand(randomCommand);
        instance.addCommand(searchCommand);
        instance.addCommand(addStationCommand);
        instance.addCommand(testCommand);
        instance.addCommand(aboutCommand);
        instance.addCommand(exitCommand);
        instance.addCommand(settingsCommand);
        instance.addCommand(separatorCommand);
        instance.addCommand(browserCommand);
        instance.setCommandListener(this);
        playing = false;
    }
//scaling
    private double hScale;
    private double wScale;
    public boolean running;
    /**
     * Sprites keyed by the strings "0" to "11". paint relies on these consecutive keys to draw
     * them in order, so the background under "0" is drawn first and any new sprite needs the next
     * free number.
     */
    public Hashtable items;

    private void initLayers() {
        width = getWidth();
        height = getHeight();
        running = false;
        items = new Hashtable();
        StringBuffer t = new StringBuffer();
        t.append("Screen width= ").append(this.width).append(", height=").append(this.height);

        items.put("0", new ImageSprite("/background.png", 0, 0, true));
// logo : 
        items.put("1", new ImageSprite("/rblogo.png", 10, 25, true));
        items.put("2", new ImageSprite("/rblogo.png", 10, 25, false));
        // Stop icon "3" and play icon "4" share one position; refreshCommands keeps exactly one of
        // them visible.
        items.put("3", new ImageSprite("/stop.png", 20, 184, false));
        items.put("4", new ImageSprite("/play.png", 20, 184, true));
        items.put("5", new TextSprite("Статус", 90, 182, true, 0xffffff));
        items.put("6", new TextSprite("Станция", 100, 210, true, 0xffffff));
        items.put("7", new TextSprite("Предыдущая", 100, 195, false, 0));
        items.put("8", new TextSprite("Следующая", 100, 225, false, 0));
        items.put("9", new TextSprite("Жанр", 200, 184, false, 0));
        items.put("10", new TextSprite(" ", 10, 152, true, 0xff0000));

        String header = " ";
        // Centres the header around x = 150, assuming about 11 pixels per character: the single
        // space gives 150 - 1*11/2 = 145. Headers longer than 27 characters would go negative and
        // are clamped to 0.
        int headerX = (150 - (header.length() * 11 / 2));
        if (headerX < 0) {
            headerX = 0;
        }
        items.put("11", new TextSprite(header, headerX, 0, true, 0xffffff));
//scale to fit
        ImageSprite background = (ImageSprite) items.get("0");

        // The double cast avoids integer division; for example, a 240-pixel-tall background on a
        // 320-pixel screen gives hScale 0.75.
        hScale = (double) background.imageHeight / this.height;
        wScale = (double) background.imageWidth / this.width;
        StringBuffer scaleText = new StringBuffer();
        scaleText.append("hscale = ").append(hScale).append(", wScale = ").append(wScale);

        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            Drawable spr = (Drawable) e.nextElement();
            spr.scale(hScale, wScale);
        }


    }

    private void refreshCommands() {
        // Drops any queued command, so a getInstance call discards a command the render thread has
        // not yet handled.
        pendingCommand = null;

        // Both commands are removed before one is re-added, so repeated calls never leave both in
        // the menu.
        instance.removeCommand(playCommand);
        instance.removeCommand(stopCommand);
        if (playing) {
            instance.addCommand(stopCommand);
            PlayerCanvas.this.setItemVisible("4", false);
            PlayerCanvas.this.setItemVisible("3", true);
        } else {
            instance.addCommand(playCommand);
            PlayerCanvas.this.setItemVisible("4", true);
            PlayerCanvas.this.setItemVisible("3", false);
        }
//repaint here
        if (PlayerCanvas.this.isShown()) {
            this.repaint();
            this.serviceRepaints();
        }
        // The station is read from Settings on every refresh. Without one, the label says the
        // station is unavailable and the play command does nothing.
        this.station = Settings.getStation();
        if (this.station != null) {
            setItemText("6", this.station.name);
        } else {
            setItemText("6", "Станция недоступна");
        }
    }

    private void startRenderThread() {
        // The running flag keeps repeated getInstance calls from starting a second render thread.
        if (running) {
            return;
        }
        running = true;
        new Thread(instance).start();
    }

    public final void setItemText(String n, String t) {
        Drawable o = (Drawable) items.get(n);
        if (o != null) {
            o.setText(t);
        }
    }

    /**
     * Returns -1 when no sprite has that key.
     */
    public final int getItemWidth(String n) {
        int i = -1;
        Drawable o = (Drawable) items.get(n);
        if (o != null) {
            i = o.getWidth();
        }
        return i;
    }

    public final int getItemHeight(String n) {
        int i = -1;
        Drawable o = (Drawable) items.get(n);
        if (o != null) {
            i = o.getHeight();
        }
        return i;
    }

    public final void setItemVisible(String n, boolean s) {
        Drawable o = (Drawable) items.get(n);
        if (o != null) {
            o.setVisible(s);
        }
    }

    /**
     * The white fill clears the previous frame before the sprites are drawn; the loop stops at
     * items.size(), so only keys 0 to size-1 are looked up.
     */
    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(0);
        for (int i = 0; i < items.size(); i++) {
            Drawable o = (Drawable) items.get(String.valueOf(i));
            if (o != null) {
                o.paint(g);
            }
        }
    }

    public final void run() {
        while (running) {
            // Commands that need slow work (phone test, random top, station search, browser
            // launch) run here rather than in commandAction, which only shows a wait form and
            // queues them.
            if (pendingCommand != null) {
                if (pendingCommand.equals(testCommand)) {
                    PhoneTestForm.getInstance();
                    PhoneTestForm.startProbe();
                } else if (pendingCommand.equals(randomCommand)) {
                    ObveVia.instance.setDisplayable(StationSearchForm.getInstance());
                } else if (pendingCommand.equals(browserCommand)) {
                    // An empty browser URL makes the command do nothing; otherwise platformRequest
                    // is tried, and its result or error message is shown in the red ticker sprite
                    // "10".
                    if (Settings.browserUrl.length() > 0) {
                        try {
                            ObveVia.instance.platformRequest(Settings.browserUrl);
                            setItemText("10", "     browser should be open   ");
                        } catch (Exception fx) {
                            StringBuffer t = new StringBuffer();
                            t.append("browser error = ").append(fx.toString());
                            setItemText("10", "     " + fx.toString() + "   ");
                        }
                    }
                } else if (pendingCommand.equals(this.searchCommand)) {
                    ObveVia.instance.setDisplayable(SearchForm.getInstance());

                }
                pendingCommand = null;
            }

            // The 200 ms sleep gives roughly five sprite updates a second, plus processing time.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                Drawable spr = (Drawable) e.nextElement();
                spr.update();
            }
            this.repaint();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(aboutCommand)) {
            ObveVia.instance.setDisplayable(AboutScreen.getInstance());
        } else if (command.equals(playCommand)) {

            // Starts only when stopped and a station exists. play() switches the UI to the playing
            // state before the controller is asked to stream station.url, and this canvas is
            // passed to receive status and playing changes.
            if (!playing && station != null) {
                System.gc();
                play();
                PlaybackController.play(station.url, this);
            }

        } else if (command.equals(stopCommand)) {
            stop();
            PlaybackController.stop();
        } else if (command.equals(settingsCommand)) {
            ObveVia.instance.setDisplayable(SettingsScreen.getInstance());
        } else if (command.equals(separatorCommand)) {
            // The separator command shows stored news in sprite "10"; a record-store failure only
            // prints a stack trace.
            try {
                setItemText("10", "     " + NewsService.loadNews() + "   ");
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        } else if (command.equals(addStationCommand)) {
            ObveVia.instance.setDisplayable(AddStationForm.getInstance());
        } else if (command.equals(favoritesCommand)) {
            ObveVia.instance.setDisplayable(FavoritesForm.getInstance());
        } else if (command.equals(testCommand)) {
            // Shows a spinning wait form right away and leaves the real work to the render thread,
            // which later switches the display again.
            Form f = new Form("Подождите");
            Gauge indicator = new Gauge("Секундочку", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            indicator.setLayout(Item.LAYOUT_CENTER);
            f.append(indicator);
            ObveVia.instance.setDisplayable(f);
            this.pendingCommand = testCommand;
        } else if (command.equals(randomCommand)) {
            Form f = new Form("Подождите");
            Gauge indicator = new Gauge("Секундочку", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            indicator.setLayout(Item.LAYOUT_CENTER);
            f.append(indicator);
            ObveVia.instance.setDisplayable(f);
            this.pendingCommand = randomCommand;
        } else if (command.equals(this.searchCommand)) {
            Form f = new Form("Подождите");
            Gauge indicator = new Gauge("Секундочку", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            indicator.setLayout(Item.LAYOUT_CENTER);
            f.append(indicator);
            ObveVia.instance.setDisplayable(f);
            this.pendingCommand = this.searchCommand;
        } else if (command.equals(browserCommand)) {
            this.pendingCommand = browserCommand;
        } else if (command.equals(exitCommand)) {
            ObveVia.instance.exit();
        }
    }

    private void play() {
        playing = true;
        refreshCommands();
    }

    private void stop() {
        playing = false;
        refreshCommands();
    }

    public final void setPlaying(boolean state) {
        if (state) {
            play();
        } else {
            stop();
        }
    }

    public final void setStatus(String s) {
        setItemText("5", s);
    }

    /**
     * Left and right step to the previous or next station, fire acts like the browser command, and
     * game keys A and B act like play and stop.
     */
    public final void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case LEFT:
                PlaybackControl.previousStation();
                break;
            case RIGHT:
                PlaybackControl.nextStation();
                break;
            case FIRE:
                commandAction(browserCommand, instance);
                break;
            case GAME_A:
                commandAction(playCommand, instance);
                break;
            case GAME_B:
                commandAction(stopCommand, instance);
                break;
            default:

        }

    }
}
