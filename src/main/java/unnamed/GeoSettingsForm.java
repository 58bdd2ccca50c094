/*
 * Builds a settings form from the current MapApp values each time refresh runs, and writes the
 * edited values back only when Save passes validation. Back pops the screen without saving, and
 * unsaved edits are replaced when refresh next rebuilds the fields.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Form that edits two global settings: the enabled checkbox stored in MapApp.nacEnabled and the
 * numeric level stored in MapApp.nacLevel.
 */
public final class GeoSettingsForm extends BaseScreen implements ScaleDistances {

    private ChoiceGroup enableGroup;
    private TextField levelField;

    public final String getServiceUrl() {
        return Localization.getMessage("NAC_GEO");
    }

    public final MapPoint[] getPlaces() {
        return EMPTY_PLACES;
    }

    public final Image getIcon() {
        return MapPoint.getMarkerImage(35);
    }

    public final void refresh() {
        enableGroup = new ChoiceGroup(Localization.getMessage("NAC_GEO"),
                Choice.MULTIPLE,
                new String[]{
                    Localization.getMessage("ENABLED")
                },
                new Image[]{
                    null
                });
        // The single checkbox at index 0 shows MapApp.nacEnabled.
        enableGroup.setSelectedIndex(0, MapApp.nacEnabled);


        // The numeric field takes at most 2 characters and starts from the current
        // MapApp.nacLevel.
        levelField = new TextField(Localization.getMessage("NAC_DEF_LEVEL"),
                Integer.toString(MapApp.nacLevel), 2, TextField.NUMERIC);
        // The previous infoForm is passed in together with Save and Back, and this object becomes
        // the form's command listener.
        infoForm = TextUtils.createForm(infoForm,
                Localization.getMessage("NAC_GEO"),
                new Item[]{enableGroup,
                    levelField
                },
                new Command[]{saveCommand, backCommand},
                this);
        midlet.showScreen(infoForm);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            // The level must pass TextUtils.isFieldInRange with bounds 1 and 7; otherwise an error
            // is shown and neither setting changes, so Integer.parseInt runs only after this
            // check.
            if (!TextUtils.isFieldInRange(levelField, 1, 7, false)) {
                midlet.showError(Localization.getMessage("NAC_INV_LEVEL"));
            } else {
                MapApp.nacEnabled = enableGroup.isSelected(0);
                MapApp.nacLevel = Integer.parseInt(levelField.getString());

                midlet.showAlert(Localization.getMessage("SAVED_T"),
                        Localization.getMessage("SAVED"), true);
                midlet.postAction(1);
            }
        } else if (command == backCommand) {
            midlet.popScreen();
        }
    }
}
