package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Listens for SMS messages, and plots the received location on-screen.
 * This class can either listen explicitly on a specified SMS port, or on the push registry connections.
 */
public class SmsLocationListener implements ScaleDistances, Runnable, MessageListener 
{
  /**
   * Holds the open message connections, and closeConnections empties it.
   */
  private Vector connections = new Vector();
  public boolean autoStart;
  public boolean listening;
  
  /**
   * Closes any open message connections.
   */
  private void closeConnections()
  {
    while (!this.connections.isEmpty())
    {
      MessageConnection con = (MessageConnection)this.connections.firstElement();
      if (con != null)
      {
        try
        {
          con.setMessageListener(null);
          con.close();
        }
        catch (Exception e)
        {
          Logger.log(e, false, "Error closing message connection");
        }
        // Removed only after closing was attempted, even if close failed.
        this.connections.removeElementAt(0);
      }
    }
  }
  
  /**
   * Starts / stops listening for incoming SMS messages.
   */
  public void run()
  {
    // listening decides whether this call opens connections or closes them.
    if (listening)
    {
      // If "auto-starting", then listen on all ports
      if (autoStart)
      {
        try
        {
          // Registered connections with input waiting are tried first. If there are none, every
          // registered connection is opened.
          String[] paths = PushRegistry.listConnections(true);
          if (paths.length == 0) paths = PushRegistry.listConnections(false);
          for (int i=paths.length-1; i>=0; i--)
          {
            try
            {
              MessageConnection con = 
                (MessageConnection)Connector.open(paths[i]);
              con.setMessageListener(this);
              Logger.log("Started receiving SMS messages on " + paths[i]);
              this.connections.addElement(con);
            }
            catch (Exception e)
            {
              Logger.log(e, false, "Error listening for auto-start messages");
            }
          }
        }
        catch (Exception e)
        {
          Logger.log(e, false, "Error listening for auto-start messages");
        }
      }
      
      // The fixed port is used only when autoStart is off or no registry connection could be
      // opened.
      if (this.connections.size() == 0)
      {
        try
        {
          MessageConnection con = 
            (MessageConnection)Connector.open("sms://:4628");
          con.setMessageListener(this);
          Logger.log("Started receiving SMS messages on sms://:4628");
          this.connections.addElement(con);
        }
        catch (Exception e)
        {
          Logger.log(e, false, "Error listening for messages");
        }
      }
    }
    else
    {
      closeConnections();
    }
  }
  
  /**
   * Notifies this listener that a new message has come through.
   */
  public void notifyIncomingMessage(MessageConnection con)
  {
    Message msg = null;
    
    try
    {
      // If receive fails the message is dropped.
      msg = con.receive();
    }
    catch (Exception e)
    {
      Logger.log(e, false, "Error receiving message");
      return;
    }
    
    Logger.log("Received SMS from " + msg.getAddress());
    
    if (msg instanceof TextMessage)
    {
      // Plain-text message
      TextMessage txt = (TextMessage)msg;
      String text = txt.getPayloadText();
      parseLocation(text);
    } 
    else if (msg instanceof BinaryMessage)
    {
      // Binary message
      BinaryMessage bin = (BinaryMessage)msg;
      String text = TextUtils.decodeUtf8(bin.getPayloadData());
      parseLocation(text);
    }
  }
  
  private static void parseLocation(String data)
  {
    String strLat = null;  // in decimal degrees
    String strLon = null;  // in decimal degrees
    String name = null;
    
    // Parse Location payload
    String payload = data.trim();
    // This reads an RMC sentence. Field 2 is the status, fields 3/4 are latitude and hemisphere,
    // and fields 5/6 are longitude and hemisphere. Anything after '*' is ignored.
    if (payload.startsWith("$GPRMC"))
    {
      // Parse the location from NMEA data
      String[] split = TextUtils.split(payload, '*');
      String[] vals = TextUtils.split(split[0], ',');
      // At least 12 fields are required before fields up to 6 are indexed.
      if (vals.length < 12) return;
      if (vals[2].equals("V")) return; // V indicates invalid data
      strLat = TextUtils.formatDecimal(TextUtils.parseLatLon(vals[3], vals[4]), 6);
      strLon = TextUtils.formatDecimal(TextUtils.parseLatLon(vals[5], vals[6]), 6);
    }
    else
    {
      // Handle a plain-text string with an optional quoted name
      // followed by two coordinates
      char[] chars = payload.toCharArray();
      char[] buf = new char[chars.length];
      int m = 0;
      boolean quoted = false;
      // The first quoted text becomes the name. The first two runs of digits, '.', '+' or '-' that
      // pass isValidCoordinate become latitude, then longitude. For example, "\"Home\" 51.5 -0.12"
      // gives name Home, latitude 51.5 and longitude -0.12.
      for (int i=0; i<chars.length; i++)
      {
        char ch = chars[i];
        if (ch == '"')
        {
          quoted = !quoted;
          // Each quote toggles the state. An opening quote, or any quote once a name is set, adds
          // nothing.
          if (quoted || name != null) continue;
          
          // Otherwise, try to parse the name
          name = new String(buf, 0, m);
          m = 0;
        }
        else if ((quoted && name==null) || (ch>='0' && ch<='9') || 
          ch=='.' || ch=='+' || ch=='-')
        {
          buf[m++] = ch;
        }
        else if (m > 0)
        {
          // Try to parse the coordinate
          String val = new String(buf, 0, m);
          m = 0;
          if (TextUtils.isValidCoordinate(val))
          {
            if (strLat == null)
            {
              strLat = val;
            }
            else
            {
              if (strLon == null) strLon = val;
            }
          }
        }
      }
      // A number at the very end has no trailing separator, so it is taken here. It is skipped
      // while inside an unclosed quote with no name yet.
      if (m > 0 && strLon == null && (!quoted || name != null))
      {
        // Try to parse the coordinate
        String val = new String(buf, 0, m);
        if (TextUtils.isValidCoordinate(val))
        {
          strLon = val;
        }
      }
    }
    
    if (strLat != null && strLon != null)
    {
      Logger.log("Location received over SMS, name=\"" +
        (name!=null ? name : "(null)") + '"');
      // GeoPoint takes longitude first, both as fixed-point values with 6 decimals.
      GeoPoint gp = new GeoPoint(
        TextUtils.parseFixed(strLon, 6), 
        TextUtils.parseFixed(strLat, 6));

      // Handle the named location
      if ((MapApp.smsActions & 2) != 0 && name != null)
      {
        // Use the zoom level of the last tile
        TileCoord t = BaseScreen.midlet.mapCanvas.mapPosition;
        MapApp.favoritePlaces.addFavorite(
          new CoordMapPoint(name, gp, t.zoom, t.mapType));
        
        // Refresh the view, if not using live mode
        if ((MapApp.smsActions & 1) == 0)
        {
          BaseScreen.midlet.updateLayers(true, false);
        }
      }
      
      // Add a new point on the map at the new location
      if ((MapApp.smsActions & 1) != 0)
      {
        BaseScreen.midlet.mapCanvas.setMap(gp, true, false);
      }
    }
  }
}
