/*
 * Marker interface: a Runnable with no additional methods.
 */
package unnamed;

public interface ParseTask extends Runnable {

}
