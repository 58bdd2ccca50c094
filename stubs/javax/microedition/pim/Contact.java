// Stand-in for the JSR-75 PIM API's javax.microedition.pim.Contact, with only the field ids the app
// reads: the display name and the phone numbers of one phone-book entry.
package javax.microedition.pim;

public interface Contact extends PIMItem {

    /** display name of the contact (one String value) */
    int FORMATTED_NAME = 105;

    /** phone numbers of the contact (any number of String values) */
    int TEL = 115;
}
