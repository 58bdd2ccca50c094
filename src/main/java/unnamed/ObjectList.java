/*
 * A synchronized, growable list backed by an array. add first drops an existing equal element and
 * then appends, doubling the array when it is full. Removals shift the later elements left, so
 * insertion order is kept and removeFirst returns the oldest element. Lookups scan from index 0
 * using each stored element's equals.
 */
package unnamed;

public class ObjectList
{
    /**
     * Slots 0 to count − 1 hold the elements; every slot from count up to capacity − 1 is null.
     */
    protected Object[] elements;
    protected int count;
    /**
     * Always equal to elements.length.
     */
    protected int capacity;

    public ObjectList(int initialCapacity)
    {
        capacity = initialCapacity;
        elements = new Object[capacity];
        count = 0;
    }

    public ObjectList()
    {
        this(10); // Default initial capacity.
    }

    public final synchronized void clear()
    {
        for (int i = 0; i < count; i++)
        {
            // Facilitate garbage collecting...
            elements[i] = null;
        }
        count = 0;
    }

    public synchronized void add(Object _object)
    {
        // Ensure the same object is not in the list twice
        this.remove(_object);

        // Because of the remove call just above, re-adding an element moves it to the end instead
        // of storing it twice.
        if (capacity == count) // Is increase needed?
        {
            Object[] temp = elements;
            // E.g. a full list of capacity 10 grows to 20 before its eleventh element is stored.
            capacity = capacity << 1; // Double the capacity.
            elements = new Object[capacity];
            System.arraycopy(temp, 0, elements, 0, count);
        }
        elements[count++] = _object;
    }

    private synchronized void removeAt(int index)
    {
        // An index at or past count is ignored.
        if (index >= count)
        {
            return;
        }

        for (int i = index; i < count - 1; i++)
        {
            elements[i] = elements[i + 1];
        }
        // Nulls the vacated last slot so the array keeps no stale reference.
        elements[--count] = null;
    }

    public final synchronized void remove(Object _object)
    {
        for (int i = 0; i < count; i++)
        {
            // Only the first equal element is removed.
            if(elements[i].equals(_object) == true)
            {
                this.removeAt(i);
                return;
            }
        }
        // If the item is not in the list we must fail silently.
    }

    public final synchronized boolean isEmpty()
    {
        return (count == 0) ? true : false;
    }

    public final synchronized int size()
    {
        return count;
    }

    private synchronized Object peekFirst()
    {
        if (count == 0) return null;
        return elements[0];
    }

    /**
     * On an empty list this returns null, and removeAt(0) does nothing.
     */
    public final synchronized Object removeFirst()
    {
        Object first = this.peekFirst();
        this.removeAt(0);
        return first;
    }

    public final synchronized Object find(Object _value)
    {
        for (int i = 0; i < count; i++)
        {
            if (elements[i].equals(_value) == true)
            {
                return elements[i];
            }
        }
        return null;
    }

    public final synchronized int indexOf(Object _value)
    {
        for (int i = 0; i < count; i++)
        {
            if (elements[i].equals(_value) == true)
            {
                return i;
            }
        }
        return -1;
    }

    public final synchronized Object get(int _index)
    {
        // Only the array bounds check _index, so an index from count up to capacity − 1 returns
        // null.
        return elements[_index];
    }
}
