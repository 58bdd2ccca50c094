package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends an invitation or a place as a text message, in the form SmsLocationListener reads:
 * an optional quoted name followed by latitude and longitude in decimal degrees, for example
 * "Home" 59.437000 24.745000. It runs on a worker thread (see WorkerThread).
 */
public final class SmsSender implements Runnable {

	/** SMS port the receiving application listens on */
	private static final String APP_PORT = "4628";

	private MapController controller;
	private String address;
	private String text;
	private Form form;

	/**
	 * Prepares an invitation that carries the sender's name and position.
	 *
	 * @param controller the controller that shows the result
	 * @param mode -1, an invitation to the phone's inbox
	 * @param number phone number of the friend
	 * @param ownName sender's name
	 * @param field number field of the form
	 * @param form form shown again when sending fails
	 */
	public final void send(MapController controller, int mode, String number, String ownName,
			TextField field, Form form) {
		// The own position when known, otherwise the map centre.
		GeoPoint point = controller.getCurrentLocation();
		if (point == null) {
			point = GeoPoint.tileToPoint(controller.mapCanvas.mapPosition);
		}
		prepare(controller, false, number, new String[] {
				TextUtils.formatDecimal(point.lat, 6),
				TextUtils.formatDecimal(point.lon, 6),
				ownName }, form);
		text = Localization.getMessage("INVITE") + ": " + text;
	}

	/**
	 * Prepares a place message.
	 *
	 * @param controller the controller that shows the result
	 * @param sendMode 0 to the application's SMS port, 1 to the phone's inbox
	 * @param number phone number to send to
	 * @param locTable latitude, longitude and an optional name
	 * @param field number field of the form
	 * @param form form shown again when sending fails
	 */
	public final void send(MapController controller, int sendMode, String number,
			String[] locTable, TextField field, Form form) {
		prepare(controller, sendMode == 0, number, locTable, form);
	}

	private void prepare(MapController controller, boolean toApp, String number,
			String[] locTable, Form form) {
		this.controller = controller;
		this.form = form;
		this.address = "sms://" + number.trim() + (toApp ? ":" + APP_PORT : "");
		final StringBuffer sb = new StringBuffer();
		if (locTable.length > 2 && locTable[2] != null && locTable[2].length() > 0) {
			// A quote inside the name would end it early for the reader.
			sb.append('"').append(locTable[2].replace('"', '\'')).append("\" ");
		}
		sb.append(locTable[0]).append(' ').append(locTable[1]);
		this.text = sb.toString();
	}

	public final void run() {
		MessageConnection connection = null;
		String error = null;
		try {
			connection = (MessageConnection) Connector.open(address);
			final TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			Logger.log("SMS sent to " + address);
		} catch (IllegalArgumentException e) {
			Logger.log(e, false, "Invalid SMS address " + address);
			error = Localization.getMessage("INV_NR");
		} catch (Exception e) {
			Logger.log(e, false, "Error sending SMS to " + address);
			error = Localization.getMessage("T_NOCON");
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					// nothing more to send
				}
			}
		}
		if (error == null) {
			controller.showAlert(Localization.getMessage("SMS"), Localization.getMessage("T_OK"), true);
		} else {
			controller.showAlertThen(Localization.getMessage("ERROR"), error, form);
		}
	}
}
