// Stand-in for the JSR-75 PIM API's javax.microedition.pim.PIMException, with only what the app
// uses: thrown when the contact list cannot be opened or read.
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException() {
        super();
    }

    public PIMException(String message) {
        super(message);
    }
}
