package unnamed;

/** the icon of a KML Style, as given by its IconStyle/Icon/href */
public final class IconStyle {
  // address of the icon image
  public final String url;

  /**
   * The address never changes after construction.
   */
  public IconStyle(String url) {
    this.url = url;
  }
}
