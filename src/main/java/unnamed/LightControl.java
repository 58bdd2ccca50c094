/*
 * Switches the backlight on or off through one of three device-specific APIs selected by mode;
 * modes other than 1, 3 and 4 do nothing.
 */
package unnamed;

import com.motorola.multimedia.Lighting;
import com.nokia.mid.ui.DeviceControl;
import com.samsung.util.LCDLight;

public class LightControl {

	public final void turnOnLight(int mode) {
		switch (mode) {
		case 1:
			DeviceControl.setLights(0, MapApp.backlightLevel);
			break;
		case 3:
			LCDLight.on(10000);
			break;        
		case 4:
			Lighting.backlightOn();
			break;
		}
	}

	public final void turnOffLight(int mode) {
		switch (mode) {
		case 1:
			// Level 0 switches the light off.
			DeviceControl.setLights(0, 0);
			break;
		case 3:
			LCDLight.off();
			break;        
		case 4:
			Lighting.backlightOff();
			break;
		}
	}
}
