package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class ListPicker implements CommandListener {

	/** field where the number is stored */
	private TextField field;

	String label;

	boolean dismissed;

	List list;

	public MapController owner;

	String[] rows, numbers;

	/**
	 * Called once by the controller that shows the picker.
	 * 
	 * @param c
	 *            controller owning the screens
	 */
	public final void initialize(final MapController c) {
		owner = c;
	}

	/**
	 * Obtains list of phone numbers and opens a list for the user to select one of them,
	 * providing feedback while the user is waiting.
	 * 
	 * @param editor
	 *            screen holding the field, shown again afterwards
	 * @param f
	 *            field storing the number
	 * @param heading
	 *            heading to show
	 */
	public final void open(final Displayable editor, final TextField f, final String heading) {

		field = f;
		label = heading;
		// Reset so a cancel during an earlier open does not carry over.
		dismissed = false;

		// Not the current screen: the emulator's command menu may still be current here.
		owner.pushScreen(editor, null);

		BaseScreen.showInfo(this, Localization
				.getMessage("SEL_CON"),
				Localization.getMessage("LOADING_C"));

		// delay number list loading a little to ensure form gets shown fully
		owner.display.callSerially(new ListLoadTask(this, this));
	}

	/**
	 * Listener for search result selection events.
	 * 
	 * @param command
	 *            menu command selected
	 * @param screen
	 *            screen displayed
	 * @see ListPicker
	 */
	public void commandAction(final Command command, final Displayable screen) {
		if (command == Commands.cancelCommand
				|| command == Commands.backCommand) {
			// dismissed is set only when the cancel comes from the loading info screen, marking
			// that the wait was abandoned.
			if (screen == BaseScreen.messageForm) {
				dismissed = true;
			}
			owner.popScreen();
		} else if (command == List.SELECT_COMMAND
				|| command == Commands.selectCommand) {
			// numbers must run parallel to the list rows, since the row index picks the number.
			final int index = list.getSelectedIndex();

			// getSelectedIndex is -1 when the list is empty.
			if (index < 0) {
				// ignore empty selection
				return;
			}

			// set the field value
			field.setString(numbers[index]);

			// switch back to editor
			owner.popScreen();
		}
	}

}
