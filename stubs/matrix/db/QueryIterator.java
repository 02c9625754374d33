// Stand-in for the host platform's class: QueryIterator. The host cannot be had here.
package matrix.db;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over the objects a query found.
 */
public class QueryIterator {

    private final Iterator<BusinessObjectWithSelect> objects;

    QueryIterator(List<BusinessObjectWithSelect> objects) {
        this.objects = objects.iterator();
    }

    /**
     * @return whether an object is left
     */
    public boolean hasNext() {
        return objects.hasNext();
    }

    /**
     * @return the next object
     */
    public BusinessObjectWithSelect next() {
        return objects.next();
    }

    /**
     * Closes the iterator.
     */
    public void close() {
    }
}
