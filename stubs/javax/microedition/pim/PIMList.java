// Stand-in for the JSR-75 PIM API's javax.microedition.pim.PIMList, with only the members the app
// calls: the entries of an opened list.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    /**
     * @return every entry of the list, as PIMItem objects (Contact for a contact list)
     */
    Enumeration items() throws PIMException;

    /**
     * @param field field id
     * @return true if entries of this list can carry the field
     */
    boolean isSupportedField(int field);

    /**
     * Closes the list; items() then throws PIMException.
     */
    void close() throws PIMException;
}
