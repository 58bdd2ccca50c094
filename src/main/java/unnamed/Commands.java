package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Command objects shared between screens as static fields. Handlers compare commands by identity,
 * so a screen has to add the same instance it later checks against.
 */
public class Commands {

    public static Command backCommand;
    public static Command closeCommand;
    public static Command command2;
    public static Command openCommand;
    public static Command command4;
    public static Command command5;
    public static Command command6;
    public static Command command7;
    public static Command defaultCommand;
    public static Command secondaryCommand;
    public static Command command10;
    public static Command command11;
    public static Command command12;
    public static Command command13;
    public static Command saveCommand;
    public static Command command15;
    public static Command command16;
    public static Command command17;
    public static Command command18;
    public static Command command19;
    public static Command command20;
    public static Command command21;
    public static Command command22;
    public static Command command23;
    public static Command command24;
    public static Command command25;
    public static Command command26;
    public static Command command27;
    public static Command command28;
    public static Command okCommand;
    public static Command cancelCommand;
    public static Command command31;
    public static Command command32;
    public static Command command33;
    public static Command command34;
    public static Command command35;
    /**
     * FriendListScreen replaces this instance each time it builds its no-friends form, and its
     * handler compares against the latest one.
     */
    public static Command wapSetCommand;
    public static Command command37;
    public static Command command38;
    public static Command friendSetupCommand;
    public static Command[] commandArray;
}
