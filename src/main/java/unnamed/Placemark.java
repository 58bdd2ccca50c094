package unnamed;

import javax.microedition.lcdui.Item;

public final class Placemark extends MapPoint {

    public String labelText;
    public String valueText;
    public String extraText;

    public Placemark() {
        super(4, "", 1, true);
        // The order of this array sets the order of the info rows.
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

        labelText = "";
        valueText = "";
        extraText = "";
    }

    public final void refreshInfo() {
        // The three texts are filled in before super.refreshInfo() runs.
        descItem.setText(labelText);
        addressItem.setText(valueText);
        phoneItem.setText(extraText);
        updateDistance();
        super.refreshInfo();
    }
}
