package unnamed;

/** small structure to hold a location and a label for use with the latest destinations list */
public final class Destination {
  // display label
  public final String label;

  // target location
  public final IconStyle target;

  /**
   * Both fields are final, so a destination never changes after construction.
   */
  public Destination(String label, IconStyle target) {
    this.label = label;
    this.target = target;
  }
}
