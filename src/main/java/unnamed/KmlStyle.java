package unnamed;

/** small structure to hold a KML Style: its id and its icon */
public final class KmlStyle {
  // style id
  public final String id;

  // the style's icon
  public final IconStyle icon;

  /**
   * Both fields are final, so a style never changes after construction.
   */
  public KmlStyle(String id, IconStyle icon) {
    this.id = id;
    this.icon = icon;
  }
}
