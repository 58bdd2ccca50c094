package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts; it hands the application life cycle to MapController.
 */
public final class MapMidlet extends MIDlet {

	private final MapController controller = new MapController(this);

	protected final void startApp() {
		controller.start();
	}

	/**
	 * Marks the controller destroyed, so a later start only returns to the map.
	 */
	protected final void pauseApp() {
		controller.destroy();
	}

	protected final void destroyApp(boolean unconditional) {
		controller.pauseApp();
	}
}
