package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class BluetoothDeviceScreen extends BaseScreen implements DiscoveryListener, CommandListener {
	
	private Vector devices;
	private Vector services;
	private DiscoveryAgent discoveryAgent;
	private boolean inquiring;
	private UUID[] uuids = null; 
	// RFCOMM protocol UUID
	private UUID[] defaultUuids = { new UUID(0x0003) };
	
	final List deviceList = new List(Localization.getMessage("BT_DEVICES"), List.IMPLICIT);
	
	/**
	 * A screen showing nearby Bluetooth devices. The user
	 * can select which device to connect to.
	 */
	public BluetoothDeviceScreen() {
		devices = new Vector();
		services = new Vector();
		if (MapApp.canMidp2) deviceList.setSelectCommand(Commands.selectItemCommand);	
		else deviceList.addCommand(Commands.selectItemCommand);
		deviceList.addCommand(Commands.refreshCommand);
		deviceList.addCommand(Commands.cancelActionCommand);
		deviceList.setCommandListener(this);

		// No inquiry has run yet, so this shows the "no device" row until refresh is called.
		populateList();
	}
	
	public final String getServiceUrl() {
		if (services.size() > 0) {
			ServiceRecord service = (ServiceRecord)services.elementAt(0);
			// Only the first record is used. It requests no authentication or encryption, and
			// false means this side does not require the master role.
			return service.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		} else {
			throw new RuntimeException ("No Bluetooth Service Discovered");
		}
	}
	
	private void populateList () {
		TextUtils.clearList(deviceList);
		int n = devices.size();
		
		if (n == 0) {
			deviceList.append(Localization.getMessage("BT_NO_DEVICE"), null);
		} 
		else 
		{
			for (int i = 0; i < n; ++i) 
			{
				RemoteDevice dev = (RemoteDevice)devices.elementAt(i);
				try {
				deviceList.append(dev.getFriendlyName(false), null);
				} 
				catch (java.io.IOException m) {Logger.log(m, false, "populateList()"); deviceList.append(dev.getBluetoothAddress(), null);}
			}
		}
		// Row 0 always exists here, because an empty vector leaves the placeholder row.
		deviceList.setSelectedIndex(0, true);
	}
	
	public final void refresh()
	{
		  populateList();
		  midlet.showScreen(deviceList);
		  // this.uuids is null until startDiscovery runs, so the first refresh always starts an
		  // inquiry. After that it holds the same defaultUuids array, so later refreshes only
		  // search again when no device was found.
		  if (devices.size() == 0 || uuids != defaultUuids) {
		    startDiscovery(defaultUuids);
		  }
	}
   
  private void startDiscovery (UUID[] uuids) {
    this.uuids = uuids;
    devices.removeAllElements();
    
    try {
      LocalDevice local = LocalDevice.getLocalDevice();
      local.setDiscoverable(DiscoveryAgent.GIAC);
      discoveryAgent = local.getDiscoveryAgent();
      inquiring = true;
      discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
      String wait = Localization.getMessage("BT_WAIT");
      TextUtils.clearList(deviceList);
      deviceList.append(wait, null);
      deviceList.setSelectedIndex(0, true);
      
    }
    catch (Exception m) {Logger.log(m, false, "Error with device discovery");}
  }
  
  /**
   * Check if the given device is already in the list of discovered
   * devices. If not, the device is added to the list.
   */
  public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		// The name is read here only to have it ready for the list. A failure is ignored, and
		// populateList asks again.
		try { btDevice.getFriendlyName(false); } catch (IOException e) {}
    // An inquiry can report the same device more than once, so a device already in the vector gets
    // no second row.
    if (devices.indexOf(btDevice) == -1) { devices.addElement(btDevice); }
  }

  public void inquiryCompleted(int discType) {
	  inquiring = false;
	  populateList();
  }
   
  public void servicesDiscovered (int transID, ServiceRecord [] servRecord) {
	  for (int i = 0; i < servRecord.length; i++) {
		  services.addElement(servRecord[i]);
	  }
  }

  public void serviceSearchCompleted(int transID, int respCode) 
  {
	  	if (services.size() > 0) {
	  		// The connect command is posted through callSerially so it runs on the UI thread after
	  		// this callback returns. getServiceUrl connects to the first record found.
	  		midlet.display.callSerially(new CommandTask(this, Commands.completeCommand));
	  	} else {	  	
	  		midlet.showAlert(Localization.getMessage("ERROR"), Localization.getMessage("BT_NOT_SUP_DEV"), false);
	  	}
  }
  
  public void commandAction(Command cmd, Displayable scr) 
  {
	if (scr == deviceList) 
	{
		if (cmd == Commands.refreshCommand) 
		{
			// Refresh repeats the search with the last UUID set. startDiscovery empties the device
			// vector first.
			startDiscovery(uuids);
		} 
		else if (cmd == Commands.cancelActionCommand) 
		{
			midlet.display.callSerially(new CommandTask(this, Commands.cancelActionCommand));
		}  
		else if ((cmd == Commands.selectItemCommand) || (cmd == List.SELECT_COMMAND)) 
		{
			// Selecting a device

			if (devices.size() == 0 || inquiring) { return; }
			// Row i of deviceList is device i, because populateList appends names in vector
			// order. The check above keeps the "no device" and "wait" placeholder rows from being
			// used as an index.
			RemoteDevice dev = (RemoteDevice)devices.elementAt(deviceList.getSelectedIndex());

			// clear service list
			services.removeAllElements();

			// Search for services on the selected device
			try 
			{
				// Services were cleared just above, so serviceSearchCompleted sees only the
				// records from this device.
				discoveryAgent.searchServices(null, uuids, dev, this);
			}
			catch (Exception m) {Logger.log(m, false, "Error with service discovery");}
		}

	}
  }


}
