/*
 * Represents a favourite place fixed at coordinates, remembering the zoom and map type it was
 * saved with, and adds edit and delete commands that hand the point to MapApp.favoritePlaces.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

public final class CoordMapPoint extends MapPoint
{
	public int zoom;
	public int mapType;

	public CoordMapPoint(final String name, final GeoPoint location,
						 final int zoom, final int mapType)
	{

		// Type 1, marker index 2, not selectable; the marker picks the icon, which is anchored at
		// its bottom row.
		super(1, name, 2);
		this.location = location;
		this.zoom = zoom;
		this.mapType = mapType;

		this.infoItems = new Item[] {locNameItem, latitudeItem,
											 longitudeItem, distanceItem, directionItem};
		// Reads location, so the assignment above must come first.
		super.updateScreenPoint(zoom, mapType);
		this.commands = new Command[] {backCommand,
												   MapPoint.selectCommand, deleteCommand,
												   editCommand,
												   MapPoint.fromCommand, this.toCommand,
												   this.sendSmsCommand
												  };
	}

	public final void refreshInfo()
	{
		// Sets the distance text before the base class drops empty items from the form.
		this.updateDistance();
		super.refreshInfo();
	}

	public final void commandAction(final Command cmd, final Displayable disp)
	{

		if(cmd == editCommand)
		{
			MapApp.favoritePlaces.showEditForm(this, disp);
		}
		else if(cmd == deleteCommand)
		{
			MapApp.favoritePlaces.confirmDelete(this, disp);
		}
		else if(cmd == selectCommand)
		{
			this.select();
		}
		else
		{
			// Route, SMS and back commands go to the base handler.
			super.commandAction(cmd, disp);
		}
	}

	public final void updateScreenPoint(final int zoom, final int mapType)
	{
		super.updateScreenPoint(zoom, mapType);
	}
}
