package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

/**
 * Reads the phone's contacts for a ListPicker and shows them as a list, one row per phone number.
 * Runs on the UI thread through Display.callSerially, after the loading screen is shown.
 */
public final class ListLoadTask implements Runnable {

	private final ListPicker picker;

	private final CommandListener listener;

	/**
	 * @param picker
	 *            picker whose rows, numbers and list are filled
	 * @param listener
	 *            listener of the contact list's commands
	 */
	public ListLoadTask(final ListPicker picker, final CommandListener listener) {
		this.picker = picker;
		this.listener = listener;
	}

	public void run() {
		// Back on the loading screen cancels the wait; the editor is already shown again.
		if (picker.dismissed) {
			return;
		}
		Vector rows = new Vector();
		Vector numbers = new Vector();
		PIMList contacts = null;
		try {
			contacts = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			boolean hasName = contacts.isSupportedField(Contact.FORMATTED_NAME);
			Enumeration items = contacts.items();
			while (items.hasMoreElements()) {
				Contact contact = (Contact) items.nextElement();
				String name = null;
				if (hasName && contact.countValues(Contact.FORMATTED_NAME) > 0) {
					name = contact.getString(Contact.FORMATTED_NAME, 0);
				}
				int count = contact.countValues(Contact.TEL);
				for (int i = 0; i < count; i++) {
					String number = contact.getString(Contact.TEL, i);
					rows.addElement(name == null ? number : name + ": " + number);
					numbers.addElement(number);
				}
			}
		} catch (Exception e) {
			// PIMException, or SecurityException when the user denies access
			Logger.log(e, false, "Error reading contacts");
			picker.owner.popScreen();
			picker.owner.showError(Localization.getMessage("ERR_LOADING"));
			return;
		} finally {
			if (contacts != null) {
				try {
					contacts.close();
				} catch (Exception e) {
					Logger.log(e, false, "Error closing contacts");
				}
			}
		}

		// rows holds the row texts and numbers the phone numbers, both in row order
		picker.rows = new String[rows.size()];
		rows.copyInto(picker.rows);
		picker.numbers = new String[numbers.size()];
		numbers.copyInto(picker.numbers);

		List list = new List(picker.label, List.IMPLICIT);
		for (int i = 0; i < picker.rows.length; i++) {
			list.append(picker.rows[i], null);
		}
		if (MapApp.canMidp2) {
			list.setSelectCommand(Commands.selectCommand);
		} else {
			list.addCommand(Commands.selectCommand);
		}
		list.addCommand(Commands.backCommand);
		list.setCommandListener(listener);
		picker.list = list;

		// ListPicker.open already pushed the editor, so the list replaces the loading screen.
		picker.owner.display.setCurrent(list);
	}
}
