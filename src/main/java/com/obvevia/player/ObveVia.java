/*
 * Runs the MIDlet lifecycle. The constructor publishes the single instance and shows a splash
 * form. startApp loads settings and startup data, starts a news thread and switches to the player
 * canvas; pause or an unconditional destroy releases playback. Other screens change what is shown
 * through setDisplayable, which stores the target in shared fields and lets a fresh thread apply
 * it in run.
 */
package com.obvevia.player;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

import unnamed.PlayerCanvas;
import unnamed.Bootstrap;
import unnamed.PlaybackControl;
import unnamed.Settings;
import unnamed.PlaybackController;
import unnamed.NewsService;

public class ObveVia extends MIDlet implements CommandListener, Runnable {
    /**
     * Set in the constructor, so it is null until the MIDlet exists; other classes reach the
     * display and exit through it.
     */
    public static ObveVia instance = null;
    public static final String appVersion = "1.58";
    public static final String appFullName = "obveVia " + appVersion;
    public Alert alert;
    public Displayable nextDisplayable;
    public Form splashForm;

    public ObveVia() {
        instance = this;
        splashForm = new Form("Добро пожаловать!");
        Gauge indicator = new Gauge("Перевёл Demo Translator", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        indicator.setLayout(Item.LAYOUT_CENTER);
        splashForm.append(indicator);
        splashForm.append("Инициализация...подождите");

        Display.getDisplay(this).setCurrent(splashForm);
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public void exitMIDlet() {
        getDisplay().setCurrent(null);
        // Playback is released before notifyDestroyed tells the platform the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }

    public void startApp() {
        // Settings and bootstrap failures are swallowed so the canvas is still shown; startup goes
        // on with whatever state those calls left.
        try {
            Settings.load();
        } catch (Exception e) {
            e.toString();
        }
        PlaybackController.reset();
        try {
            Bootstrap.init();
        } catch (Exception e) {
            e.toString();
        }
        // Getting the canvas also starts its render thread, so that thread is running before the
        // canvas becomes current.
        PlayerCanvas playerCanvas = PlayerCanvas.getInstance();
        new Thread(new NewsService()).start();
        new Settings();
        Display.getDisplay(this).setCurrent(playerCanvas);
    }

    public void pauseApp() {
        PlaybackControl.release();
    }

    public void destroyApp(boolean unconditional) {
        if (unconditional) {
            PlaybackControl.release();
        }
    }

    public void exit() {
        exitMIDlet();
    }

    public void setDisplayable(Alert a, Displayable d) {
        alert = a;
        nextDisplayable = d;
        (new Thread(this)).start();
    }

    /**
     * Applies the alert and target stored by the latest setDisplayable call; with an alert, the
     * alert shows first and the target follows when it is dismissed.
     */
    public void run() {
        if (alert == null) {
            Display.getDisplay(this).setCurrent(nextDisplayable);
        } else {
            Display.getDisplay(this).setCurrent(alert, nextDisplayable);
        }
    }

    public void setDisplayable(Displayable d) {
        alert = null;
        nextDisplayable = d;
        (new Thread(this)).start();
    }
}
