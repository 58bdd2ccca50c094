/*
 * Keeps up to capacity distinct keys, newest last, dropping the oldest when full.
 */
package unnamed;

public final class HistoryList extends ObjectList
{
  public HistoryList(int capacity)
  {
    super(capacity);
  }

  public final synchronized void add(Object key)
  {
    remove(key);
    if (this.capacity == this.count) {
      removeFirst();
    }
    this.elements[(this.count++)] = key;
  }
}
