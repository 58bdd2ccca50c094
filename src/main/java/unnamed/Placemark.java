/*
 * A map point adding description, address and phone texts to its info form, each empty by default
 * so the items never get null from these defaults.
 */
package unnamed;

import javax.microedition.lcdui.Item;

public final class Placemark extends MapPoint {

    public String description;
    public String address;
    public String phone;

    public Placemark() {
        super(4, "", 1, true);
        infoItems = new Item[]{
            locNameItem,
            descItem,
            addressItem,
            phoneItem,
            latitudeItem,
            longitudeItem,
            nacItem,
            distanceItem,
            directionItem};

        description = "";
        address = "";
        phone = "";
    }

    public final void refreshInfo() {
        descItem.setText(description);
        addressItem.setText(address);
        phoneItem.setText(phone);
        // Distance is updated before super.refreshInfo fills the remaining items.
        updateDistance();
        super.refreshInfo();
    }
}
