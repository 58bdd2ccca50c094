package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class OkCancelListener implements CommandListener {

    OkCancelListener(final MapController controller) {
        this.controller = controller;
    }

    /**
     * OK opens the update page through MapController.openUpdatePage, Cancel returns to the main
     * UI, and other commands are ignored.
     */
    public final void commandAction(final Command c, final Displayable d) {
        if (c == Commands.okCommand) {
            MapController.openUpdatePage(controller, true);
        } else if (c == Commands.cancelCommand) {
            controller.showMainUi();
        }
    }

    private final MapController controller;
}
