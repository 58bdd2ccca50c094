package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Provides a form window with a title item, a message item and OK/Cancel commands. OK hands the
 * result code to the controller; Cancel returns to the screen the dialog was opened from.
 */
public final class ConfirmDialog implements CommandListener {
    final Form form;
    final StringItem titleItem = new StringItem("", "");
    final StringItem messageItem = new StringItem("", "");

    /**
     * Code of the confirmed action, set by MapController.showConfirm before the form is shown.
     */
    int resultCode;
    /**
     * owner must be assigned before any command arrives, because the constructor leaves it null.
     */
    MapController owner;

    /**
     * The commands are taken from Commands, so createCommands must have run before this.
     */
    public ConfirmDialog(String title) {
        this.form = new Form(title);
        form.append(titleItem);
        form.append(messageItem);
        form.addCommand(Commands.confirmCommand);
        form.addCommand(Commands.dismissCommand);
        form.setCommandListener(this);
        resultCode = 0;
        owner = null;
    }

    /**
     * OK leaves all screen handling to handleDialogResult, which drops the dialog's own stack
     * entry itself where it needs to.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == Commands.confirmCommand) {
            owner.handleDialogResult(resultCode);
        } else if (c == Commands.dismissCommand) {
            owner.popScreen();
        }
    }
}
