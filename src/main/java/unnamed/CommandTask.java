package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Hands a command to MapController.commandAction on the UI thread (see Display.callSerially),
 * for screens whose commands arrive on another thread.
 */
final class CommandTask implements Runnable {
    private final Command command;

    /**
     * @param screen  the screen the command comes from
     * @param command the command MapController handles
     */
    CommandTask(BaseScreen screen, Command command) {
        this.command = command;
    }

    public final void run() {
        // The controller sees the command as coming from the screen shown now.
        final MapController controller = BaseScreen.midlet;
        controller.commandAction(command, controller.display.getCurrent());
    }
}
