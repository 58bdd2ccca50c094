/*
 * Shows a form with a message line, a detail line and one OK command. Pressing OK clears pending.
 * If the form is still the current screen, it then either returns to the map screen or pops the
 * screen stack, depending on closeOnOk. scheduleAction marks the form pending and, for a positive
 * delay in milliseconds, schedules a CommandTimerTask for this form on the form's own Timer. app
 * must be assigned before a command arrives.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Provides a form window with two text items and an OK command, which can schedule a timed task.
 */
public final class TimedForm implements CommandListener {
    Form form;
    final StringItem messageItem = new StringItem("", "");
    final StringItem detailItem = new StringItem("", "");

    int delay;
    MapController app;
    boolean closeOnOk;
    protected boolean pending;

    final Timer timer = new Timer();
    /**
     * Shared by every instance and created once, with the localized label.
     */
    protected static Command okCommand = null;

    public TimedForm(String title) {
        if (okCommand == null) {
            okCommand = new Command(Localization.getMessage("CMD_OK"), Command.OK, 100);
        }

        this.form = new Form(title);
        form.append(messageItem);
        form.append(detailItem);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        delay = 0;
        pending = false;
        closeOnOk = false;
        app = null;
    }

    public final void commandAction(Command c, Displayable s) {
        pending = false;
        if ((app.screenStack == null) || (app.display.getCurrent() != form)) {
            // Screen has already been closed.
            return;
        }
        if (closeOnOk) {
            app.showMapScreen();
        } else {
            app.popScreen();
        }
    }

    public final void scheduleAction() {
        scheduleAction(delay);
    }

    public final void scheduleAction(int delay) {
        pending = true;
        // A delay of zero or less leaves pending set without scheduling anything.
        if (delay > 0) {
            timer.schedule(new CommandTimerTask(this), delay);
        }
    }
}
