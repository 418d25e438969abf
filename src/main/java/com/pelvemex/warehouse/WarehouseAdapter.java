/*
 * Creates result items of type T and copies source items of type E into them.
 */
package com.pelvemex.warehouse;

import java.util.List;

public interface WarehouseAdapter<T, E> {

    T instantiate();

    List<T> instantiateList();

    List<T> cloneList(List<E> sourceList, boolean deepCopy);

    T clone(E source);
}
