/*
 * A single form showing the application's full name, with one command that returns to the player
 * canvas; it is built on the first getInstance call and the same form is reused afterwards.
 */
package unnamed;

import com.obvevia.player.ObveVia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class AboutScreen extends Form implements CommandListener {
    private static AboutScreen instance = null;
    public Command backCommand;

    /**
     * Creation and wiring happen only on the first call, so the name text is read once and later
     * changes to it are not shown.
     */
    public static AboutScreen getInstance() {
        if (instance == null) {
            instance = new AboutScreen("О проге");
            instance.append(ObveVia.appFullName);
            instance.backCommand = new Command("Вернуться", Command.EXIT, 0);
            instance.addCommand(instance.backCommand);
            instance.setCommandListener(instance);
        }
        return instance;
    }

    private AboutScreen(String title) {
        super(title);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(backCommand)) {
            ObveVia.instance.setDisplayable(PlayerCanvas.getInstance());
        }
    }
}
