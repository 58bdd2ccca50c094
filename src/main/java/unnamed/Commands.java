/*
 * Holds Command objects as public static fields that screens share and compare by reference in
 * their commandAction methods, for example FriendListScreen testing command == Commands.okCommand.
 * No field gets a value here, so each stays null until other code assigns it, and comparing
 * against an unassigned field matches only a null command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class Commands {

    /**
     * Because comparisons are by identity, each field must hold the same instance that was added
     * to the displayable; if a field is replaced after that, later comparisons no longer match the
     * instance already on screen.
     */
    public static Command backCommand;
    public static Command dismissCommand;
    public static Command confirmCommand;
    public static Command selectCommand;
    public static Command menuCommand;
    public static Command searchCommand;
    public static Command inviteCommand;
    public static Command exitCommand;
    public static Command callCommand;
    public static Command highlightCommand;
    public static Command centerMapCommand;
    public static Command detailsCommand;
    public static Command browseCommand;
    public static Command contactsCommand;
    public static Command saveCommand;
    public static Command addFavoriteCommand;
    public static Command addMapTypeCommand;
    public static Command editCommand;
    public static Command removeCommand;
    public static Command startupCommand;
    public static Command saveGpsCommand;
    public static Command sendSmsCommand;
    public static Command fromCommand;
    public static Command toCommand;
    public static Command directionsCommand;
    public static Command sendCommand;
    public static Command loadKmlCommand;
    public static Command clearLogCommand;
    public static Command addPoiCommand;
    public static Command newCommand;
    public static Command deleteCommand;
    public static Command okCommand;
    public static Command cancelCommand;
    public static Command selectItemCommand;
    public static Command refreshCommand;
    public static Command cancelActionCommand;
    public static Command completeCommand;
    public static Command changeWebTrackUrlCommand;
    public static Command wapSetCommand;
    public static Command selectAllCommand;
    public static Command deselectAllCommand;
    public static Command friendSetupCommand;
    public static Command[] saveCancelCommands;
}
