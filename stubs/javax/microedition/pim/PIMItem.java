// Stand-in for the JSR-75 PIM API's javax.microedition.pim.PIMItem, with only the members the app
// calls: the values stored under a field of one entry.
package javax.microedition.pim;

public interface PIMItem {

    /**
     * @param field field id
     * @return number of values stored in the field, 0 for none
     */
    int countValues(int field);

    /**
     * @param field field id
     * @param index value index, 0 .. countValues(field) - 1
     * @return the value
     * @throws IndexOutOfBoundsException for an index out of range
     */
    String getString(int field, int index);
}
