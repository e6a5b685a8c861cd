// Stand-in for the com.simsilica.mphys dynamic arrays, which no registry serves.
package com.simsilica.mphys;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 *  An array that grows and shrinks.  getArray() returns a snapshot, so
 *  items may be added or removed while iterating it.
 */
public class DynArray<T> {

    private T[] array;

    @SuppressWarnings("unchecked")
    public DynArray( Class<T> type ) {
        this.array = (T[])Array.newInstance(type, 0);
    }

    public void add( T item ) {
        array = Arrays.copyOf(array, array.length + 1);
        array[array.length - 1] = item;
    }

    public void remove( T item ) {
        array = Arrays.stream(array).filter(t -> t != item).toArray(n -> Arrays.copyOf(array, n));
    }

    public T[] getArray() {
        return array;
    }
}
