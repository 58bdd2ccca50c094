package unnamed;

/**
 * Simple container for key-value pairs
 */
public final class KeyValue {

  /**
   * The fields are package-visible and not final, so both can be reassigned after construction.
   */
  String name;
  Object value;

  public KeyValue(String name, Object value) {
    this.name = name;
    this.value = value;
  }
}
